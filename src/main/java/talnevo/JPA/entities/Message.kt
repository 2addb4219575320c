package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToOne

// Read through Room.messages; nothing in the API writes messages
@Entity
class Message {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    /**
     * Must be set before persisting. Reading it while unset throws.
     */
    @ManyToOne
    lateinit var user: User

    // milliseconds since the epoch
    var timestamp: Long = 0

    var content: String = ""
}
