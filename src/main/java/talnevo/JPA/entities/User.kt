/*
 * Maps an account to the database and renders it and its memberships as JSON. Channel.users and
 * Room.connectedusers own both many-to-many links, so the two sets here are the inverse sides read
 * from those joins. Before the row is removed, the remove callback clears this user from the
 * owning sides. toJSON gives the public view, with the API key under token only on request.
 */
package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.PreRemove

import org.json.JSONArray
import org.json.JSONObject

@Entity
open class User(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Int = 0,
    var username: String = "",
    var password: String = "",
    var apikey: String = ""
) {
    @ManyToMany(mappedBy = "users")
    var channels: MutableSet<Channel> = HashSet()

    @ManyToMany(mappedBy = "connectedusers")
    var rooms: MutableSet<Room> = HashSet()

    // Callbacks must not be final. Channel and Room own the links: drop the user from their sides
    @PreRemove
    open fun unsubscribe() {
        for (chan in channels) chan.users.remove(this)
        for (room in rooms) room.connectedusers.remove(this)
    }

    fun toJSON(withApiKey: Boolean): JSONObject {
        val json = JSONObject()
        json.put("uid", id)
        json.put("username", username)
        if (withApiKey) json.put("token", apikey)
        return json
    }

    /**
     * Each channel is written inline as cid, link and name, without its rooms or users.
     */
    fun getChannelsJSON(): JSONArray {
        val json = JSONArray()
        for (chan in channels) {
            val j = JSONObject()
            j.put("cid", chan.id)
            j.put("link", chan.link)
            j.put("name", chan.name)
            json.put(j)
        }
        return json
    }

    fun getRoomsJSON(): JSONArray {
        val json = JSONArray()
        // Rooms go through Room.toJSON, so each carries rid, type and name.
        for (room in rooms) json.put(room.toJSON())
        return json
    }
}
