/*
 * Maps a room of a channel to the database and renders it as JSON. The room owns the join to its
 * connected users, which User.rooms mirrors. Its messages are linked by a ROOM_ID column on the
 * message rows and are deleted with the room.
 */
package talnevo.JPA.entities

import javax.persistence.CascadeType
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import javax.persistence.OneToMany

import org.json.JSONObject

// type: 0 = text, 1 = voice
@Entity
class Room(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Int = 0,
    var name: String = "",
    var type: Int = 0
) {
    @ManyToOne
    lateinit var channel: Channel

    @ManyToMany
    var connectedusers: MutableSet<User> = HashSet()

    @OneToMany(cascade = [CascadeType.REMOVE])
    @JoinColumn(name = "ROOM_ID")
    var messages: MutableList<Message> = ArrayList()

    /**
     * A type other than 0 or 1 puts no type key in the result, so type 2 yields only rid and name.
     */
    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put("rid", id)
        if (type == 0) json.put("type", "text")
        else if (type == 1) json.put("type", "voice")
        json.put("name", name)
        return json
    }
}
