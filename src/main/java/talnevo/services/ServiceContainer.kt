/*
 * Process-wide registry mapping a name to a shared object, such as "EntityManager".
 */
package talnevo.services

import java.util.HashMap

object ServiceContainer {
    private val services: HashMap<String, Any> = HashMap()

    fun set(name: String, service: Any) {
        services[name] = service
    }

    operator fun get(name: String): Any? {
        return services[name]
    }
}
