/*
 * Exposes a JSON REST resource for channels under "/channel". GET with no path lists all channels,
 * and GET "/channel/{id}" returns one channel with its users, rooms, room members and messages.
 * POST creates a channel from multipart fields "link" and "name", PUT updates them and DELETE
 * removes the channel. Every handler uses the shared EntityManager from ServiceContainer. Errors
 * are reported in the JSON body as "error": 1 with a message, and success as "error": 0.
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
import talnevo.services.PartDecoderService
import talnevo.services.ServiceContainer

@MultipartConfig
@WebServlet(name = "Channel", value = ["/channel", "/channel/*"])
class ChannelController : HttpServlet() {
    /**
     * Short form used by the list: the channel name is sent as "label", and each room comes from
     * the room's own toJSON.
     */
    fun chanToJSON(chan: Channel): JSONObject {
        val json = JSONObject()
        json.put("id", chan.id)
        json.put("link", chan.link)
        json.put("label", chan.name)
        val roomArr = JSONArray()
        for (room in chan.rooms) roomArr.put(room.toJSON())
        json.put("room", roomArr)
        return json
    }

    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        val em = ServiceContainer.get("EntityManager") as EntityManager

        // No path suffix means the whole collection is wanted.
        if (req.pathInfo == null)
        {
            val query = em.criteriaBuilder.createQuery()
            query.from(Channel::class.java)
            val results = em.createQuery(query).resultList
            val json = JSONArray()
            for (result in results) json.put(chanToJSON(result as Channel))
            res.writer.write(json.toString())
            return
        }

        // The id is the path with its leading slash removed, so "/channel/5" looks up channel 5. A
        // path that is not a number, such as "/abc", makes toInt throw.
        val chanId = req.pathInfo.trimStart('/').toInt()
        val chan = em.find(Channel::class.java, chanId)
        val json = JSONObject()

        if (chan != null) {
            json.put("cid", chan.id)
            // Echoes the caller's id, as set by AuthenticationFilter.
            json.put("uid", req.getAttribute("user_id"))
            json.put("name", chan.name)

            val users = JSONArray()
            for (user in chan.users) users.put(user.toJSON(false))
            json.put("users", users)

            val rooms = JSONArray()
            for (room in chan.rooms) {
                val j = JSONObject()
                j.put("rid", room.id)
                val uArr = JSONArray()
                // Members are listed only by user id, not as full user objects.
                for (cu in room.connectedusers) uArr.put(cu.id)
                j.put("members", uArr)
                val msgs = JSONArray()
                for (message in room.messages)
                {
                    val j2 = JSONObject()
                    j2.put("mid", message.id)
                    j2.put("uid", message.user.id)
                    j2.put("ts", message.timestamp)
                    j2.put("msg", message.content)
                    msgs.put(j2)
                }
                j.put("messages", msgs)
                rooms.put(j)
            }
            json.put("room", rooms)

            res.writer.write(json.toString())
            return
        }

        // No status is set here, so a missing channel is signalled only through the JSON body.
        json.put("error", 1)
        json.put("message", "Channel not found")
        res.writer.write(json.toString())
    }

    override fun doPost(req: HttpServletRequest, res: HttpServletResponse) {
        val json = JSONObject()
        val em = ServiceContainer.get("EntityManager") as EntityManager
        // Creation works only on "/channel" itself; an id in the path is refused.
        if (req.pathInfo != null) {
            json.put("error", 1)
            json.put("message", "URL must not contain any parameter")
            res.writer.write(json.toString())
            return
        }

        // Both fields are required; getPart gives null for a field that was not sent.
        if (req.getPart("link") == null || req.getPart("name") == null)
        {
            json.put("error", 1)
            json.put("message", "Missing parameter")
            res.writer.write(json.toString())
            return
        }

        val link = PartDecoderService.toString(req.getPart("link"))
        val name = PartDecoderService.toString(req.getPart("name"))

        // The channel is built with id 0, and the "cid" in the reply is read from it after the
        // commit.
        val chan = Channel(0, link, name)

        em.transaction.begin()
        em.persist(chan)
        em.transaction.commit()

        json.put("error", 0)
        json.put("cid", chan.id)
        res.writer.write(json.toString())
    }

    /**
     * Partial update: only the fields that are sent and not blank replace the stored values.
     */
    override fun doPut(req: HttpServletRequest, res: HttpServletResponse) {
        val json = JSONObject()
        val em = ServiceContainer.get("EntityManager") as EntityManager
        if (req.pathInfo == null) {
            json.put("error", 1)
            json.put("message", "Missing URL parameter")
            res.writer.write(json.toString())
            return
        }
        val chanId = req.pathInfo.trimStart('/').toInt()
        var link: String? = null
        var name: String? = null
        // Both parts are read before the lookup, so the fields are decoded even when the channel
        // turns out not to exist.
        if (req.getPart("link") != null) link = PartDecoderService.toString(req.getPart("link"))
        if (req.getPart("name") != null) name = PartDecoderService.toString(req.getPart("name"))

        val chan = em.find(Channel::class.java, chanId)
        if (chan == null) {
            json.put("error", 1)
            json.put("message", "Channel not found")
            res.writer.write(json.toString())
            return
        }

        // A blank or missing value leaves that column as it was, so a channel's link or name can't
        // be set to blank through this route.
        if (link?.isNotBlank() == true) chan.link = link
        if (name?.isNotBlank() == true) chan.name = name

        // The channel came from find and so is already managed; the commit is what writes the
        // changed fields.
        em.transaction.begin()
        em.persist(chan)
        em.transaction.commit()

        json.put("error", 0)
        res.writer.write(json.toString())
    }

    /**
     * Deletes the channel whose id follows "/channel/"; it uses the same id parsing and not-found
     * reply as GET.
     */
    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse) {
        val json = JSONObject()
        val em = ServiceContainer.get("EntityManager") as EntityManager
        if (req.pathInfo == null)
        {
            json.put("error", 1)
            json.put("message", "Missing URL parameter")
            res.writer.write(json.toString())
            return
        }

        val chanId = req.pathInfo.trimStart('/').toInt()
        val chan = em.find(Channel::class.java, chanId)
        if (chan == null) {
            json.put("error", 1)
            json.put("message", "Channel not found")
            res.writer.write(json.toString())
            return
        }

        em.transaction.begin()
        em.remove(chan)
        em.transaction.commit()

        json.put("error", 0)
        res.writer.write(json.toString())
    }
}
