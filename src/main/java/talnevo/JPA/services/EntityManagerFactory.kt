package talnevo.JPA.services

import javax.persistence.EntityManager
import javax.persistence.Persistence

object EntityManagerFactory {
    fun create(): EntityManager = Persistence.createEntityManagerFactory("talnevo").createEntityManager()
}
