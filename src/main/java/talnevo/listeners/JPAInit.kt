/*
 * Manages the single EntityManager shared by the whole application: it is built at startup, stored
 * in ServiceContainer under "EntityManager", cleared after each request and closed at shutdown.
 * The filters and controllers all fetch this same instance by that name.
 */
package talnevo.listeners

import javax.persistence.EntityManager
import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener
import javax.servlet.ServletRequestEvent
import javax.servlet.ServletRequestListener
import javax.servlet.annotation.WebListener

import talnevo.JPA.services.EntityManagerFactory
import talnevo.services.ServiceContainer

@WebListener
class JPAInit : ServletContextListener, ServletRequestListener {
    override fun contextInitialized(sce: ServletContextEvent?) {
        // Must run before any request, since the filter and controllers cast the stored value
        // straight to EntityManager.
        ServiceContainer.set("EntityManager", EntityManagerFactory.create())
    }

    override fun contextDestroyed(sce: ServletContextEvent?) {
        (ServiceContainer.get("EntityManager") as EntityManager).close()
    }

    // The next request on this thread loads its entities afresh, not as this one left them
    override fun requestDestroyed(sre: ServletRequestEvent?) {
        (ServiceContainer.get("EntityManager") as EntityManager).clear()
    }
}
