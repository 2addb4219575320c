package talnevo.JPA.entities

import javax.persistence.CascadeType
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.OneToMany
import javax.persistence.PreRemove

/**
 * Lifecycle callbacks need an open class: the method below is open and cannot be overridden in a
 * final class.
 */
@Entity
open class Channel(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Int = 0,
    var link: String = "",
    var name: String = ""
) {
    /**
     * Deleting a channel deletes its rooms, and through Room's own cascade their messages.
     */
    @OneToMany(mappedBy = "channel", cascade = [CascadeType.REMOVE])
    var rooms: MutableList<Room> = ArrayList()

    /**
     * Channel owns the subscription join table. User.channels only mirrors it.
     */
    @ManyToMany
    var users: MutableSet<User> = HashSet()

    // Callbacks must not be final. EclipseLink's shared cache keeps the subscribers in memory: drop the channel from them
    @PreRemove
    open fun unlinkUsers() {
        for (user in users) user.channels.remove(this)
    }
}
