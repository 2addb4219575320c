/*
 * Serves the rooms of a channel through the HTTP methods. GET lists a channel's rooms or fetches a
 * single room. POST creates a room in a channel, PUT renames a room and DELETE removes it. Each
 * handler takes the EntityManager from ServiceContainer and reads ids from the path after
 * /channel/room. Writes are wrapped in a begin/commit pair. Every reply is a JSON body: failures
 * carry error 1 and a message, and the HTTP status is never set, so clients must check the error
 * field.
 */
package talnevo.servlets

import javax.persistence.EntityManager
import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.json.JSONArray
import org.json.JSONObject

import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Room
import talnevo.services.PartDecoderService
import talnevo.services.ServiceContainer

/**
 * Needed so that getPart can read the name and type form fields in POST and PUT.
 */
@MultipartConfig
@WebServlet(name = "Room", value = ["/channel/room/*", "/channel/room"])
class RoomController: HttpServlet()
{

    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        val em = ServiceContainer.get("EntityManager") as EntityManager
        if (req.pathInfo == null) {
            val json = JSONObject()
            json.put("error", 1)
            json.put("message", "Missing URL parameters")
            res.writer.write(json.toString())
            return
        }
        // Each match is a slash followed by any run of digits, so /4 gives one match with group 4
        // and /4/9 gives two, 4 and 9; the digits may be empty, so a bare slash still counts as
        // one match.
        val regex = Regex("/([0-9]*)")
        regex.findAll(req.pathInfo).toList().apply {
            // Zero or more than two segments are rejected; one segment is read as a channel id,
            // two as a channel id followed by a room id.
            if (this.isEmpty() || this.size > 2) {
                val json = JSONObject()
                json.put("error", 1)
                json.put("message", "Invalid number of URL parameters")
                res.writer.write(json.toString())
                return
            }
            else if (this.size == 1) {
                // Find all rooms for given channel
                val query = em.criteriaBuilder.createQuery()
                val qRoot = query.from(Room::class.java)
                // Compares the room's channel relation with the Channel entity loaded by id, so
                // the query matches on the entity rather than on a raw id column.
                val chanCriteria = qRoot.get<Any>("channel")
                query.where(
                    em.criteriaBuilder.equal(
                        chanCriteria,
                        em.find(
                            Channel::class.java,
                            this[0].groupValues[1].toInt()
                        )
                    )
                )
                val q = em.createQuery(query)
                val result = q.resultList
                val json = JSONArray()
                // The query was built without a result class, so resultList is untyped and each
                // row is cast back to Room before serialising.
                result.forEach {
                    json.put((it as Room).toJSON())
                }
                res.writer.write(json.toString())
                return
            }
            else {
                // Only the second segment is used here; the room is found by its own id and the
                // first segment is not compared with its channel.
                val room = em.find(Room::class.java, this[1].groupValues[1].toInt())
                // The return inside apply leaves doGet when the room exists, so the error reply
                // below is reached only when find returns null.
                room?.apply {
                    res.writer.write(this.toJSON().toString())
                    return
                }
                val json = JSONObject()
                json.put("error", 1)
                json.put("message", "Room not found")
                res.writer.write(json.toString())
                return
            }
        }
    }

    override fun doPost(req: HttpServletRequest, res: HttpServletResponse) {
        val em = ServiceContainer.get("EntityManager") as EntityManager
        val json = JSONObject()
        // Requires a path after /channel/room and both the name and type form parts before
        // anything is parsed.
        if (req.pathInfo == null || req.getPart("name") == null || req.getPart("type") == null) {
            json.put("error", 1)
            json.put("message", "Missing URL or POST parameters")
            res.writer.write(json.toString())
            return
        }
        // Path /12 trims to 12; a longer path such as /12/3 leaves 12/3, which fails toInt and
        // produces the incorrect-parameter reply.
        val chanid: Int = try {
            req.pathInfo.trimStart('/').toInt()
        } catch (e: Exception) {
            json.put("error", 1)
            json.put("message", "Incorrect URL parameter")
            res.writer.write(json.toString())
            return
        }

        val name = PartDecoderService.toString(req.getPart("name"))
        val tmpType = PartDecoderService.toString(req.getPart("type"))
        // Maps the type field to a number: text gives 0, voice gives 1, and any other value keeps
        // the default 0.
        var type: Int = 0
        if (tmpType == "text")
            type = 0
        else if (tmpType == "voice")
            type = 1

        val chan = em.find(Channel::class.java, chanid)
        if (chan == null) {
            json.put("error", 1)
            json.put("message", "Channel not found")
            res.writer.write(json.toString())
            return
        }

        // Both sides of the room-channel relation are set, so the channel's rooms collection and
        // the new room agree in memory before they are persisted.
        val room = Room(0, name, type)
        chan.rooms.add(room)
        room.channel = chan

        // Channel and room are persisted in one transaction. The room id is read only after
        // commit, so the reply carries whatever id the room holds by then.
        em.transaction.begin()
        em.persist(chan)
        em.persist(room)
        em.transaction.commit()

        json.put("error", 0)
        json.put("rid", room.id)
        res.writer.write(json.toString())
    }

    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse) {
        val em = ServiceContainer.get("EntityManager") as EntityManager
        val json = JSONObject()
        if (req.pathInfo == null) {
            json.put("error", 1)
            json.put("message", "Missing URL parameters")
            res.writer.write(json.toString())
            return
        }
        val regex = Regex("/([0-9]*)")
        regex.findAll(req.pathInfo).toList().apply {
            // DELETE needs exactly two segments, channel then room, and only the room id from the
            // second is used.
            if (this.size != 2) {
                json.put("error", 1)
                json.put("message", "Invalid number of URL parameters")
                res.writer.write(json.toString())
                return
            }
            else {
                val room = em.find(Room::class.java, this[1].groupValues[1].toInt())
                if (room == null) {
                    json.put("error", 1)
                    json.put("message", "Room not found")
                    res.writer.write(json.toString())
                    return
                }
                // Dropping the room from its channel's collection first stops the loaded channel
                // from still listing a room that the commit removes.
                room.channel.rooms.remove(room)
                em.transaction.begin()
                em.remove(room)
                em.transaction.commit()
                json.put("error", 0)
                res.writer.write(json.toString())
            }
        }
    }

    override fun doPut(req: HttpServletRequest, res: HttpServletResponse) {
        val em = ServiceContainer.get("EntityManager") as EntityManager
        val json = JSONObject()
        if (req.pathInfo == null || req.getPart("name") == null) {
            json.put("error", 1)
            json.put("message", "Missing URL or POST parameters")
            res.writer.write(json.toString())
            return
        }
        val regex = Regex("/([0-9]*)")
        regex.findAll(req.pathInfo).toList().apply {
            if (this.size != 2) {
                json.put("error", 1)
                json.put("message", "Invalid number of URL parameters")
                res.writer.write(json.toString())
                return
            }
            else {
                val name = PartDecoderService.toString(req.getPart("name"))
                val room = em.find(Room::class.java, this[1].groupValues[1].toInt())
                if (room == null) {
                    json.put("error", 1)
                    json.put("message", "Room not found")
                    res.writer.write(json.toString())
                    return
                }
                // The room is already managed after find, so setting the name and committing
                // writes it; persist leaves an already managed entity as it is.
                room.name = name
                em.transaction.begin()
                em.persist(room)
                em.transaction.commit()
                json.put("error", 0)
                res.writer.write(json.toString())
            }
        }
    }

}
