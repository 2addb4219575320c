package talnevo.listeners

import javax.persistence.EntityManager
import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener
import javax.servlet.annotation.WebListener

import talnevo.JPA.services.EntityManagerFactory
import talnevo.services.ServiceContainer

@WebListener
class JPAInit : ServletContextListener {
    override fun contextInitialized(sce: ServletContextEvent?) {
        ServiceContainer.set("EntityManager", EntityManagerFactory.create())
    }

    override fun contextDestroyed(sce: ServletContextEvent?) {
        (ServiceContainer.get("EntityManager") as EntityManager).close()
    }
}
