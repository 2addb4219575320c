package talnevo.JPA.services

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import javax.persistence.EntityManager
import javax.persistence.Persistence

object EntityManagerFactory {
    // An EntityManager is not thread-safe: the shared one hands each call to its thread's own.
    // Closing it closes the factory, and with it the EntityManager of every thread
    fun create(): EntityManager {
        val factory = Persistence.createEntityManagerFactory("talnevo")
        // Each thread creates its own manager on first use, from the one shared factory.
        val managers = ThreadLocal.withInitial { factory.createEntityManager() }
        return Proxy.newProxyInstance(EntityManager::class.java.classLoader, arrayOf(EntityManager::class.java)) { _, method, args ->
            if (method.name == "close") return@newProxyInstance factory.close()
            try {
                method.invoke(managers.get(), *(args ?: arrayOf()))
            } catch (e: InvocationTargetException) {
                // Rethrow the real exception so callers see the EntityManager's own errors, not a
                // reflection wrapper.
                throw e.targetException
            }
        } as EntityManager
    }
}
