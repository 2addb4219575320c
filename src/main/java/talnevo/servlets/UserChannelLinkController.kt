/*
 * Subscribes and unsubscribes the current user to a channel given by id in the path after
 * /channel/subscribe. Both handlers take the User from the request attribute user. They change the
 * link in both the channel's users collection and the user's channels collection, then commit
 * through the EntityManager from ServiceContainer. Replies are JSON with error 0 on success, or
 * error 1 with a message.
 */
package talnevo.servlets

import javax.persistence.EntityManager
import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.json.JSONObject

import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.User
import talnevo.services.ServiceContainer

@MultipartConfig
@WebServlet(name = "UserChannelLink", value = ["/channel/subscribe/*"])
class UserChannelLinkController: HttpServlet() {

    override fun doPost(req: HttpServletRequest, res: HttpServletResponse) {
        val json = JSONObject()
        val em = ServiceContainer.get("EntityManager") as EntityManager
        if (req.pathInfo == null) {
            json.put("error", 1)
            json.put("message", "Missing URL parameter")
            res.writer.write(json.toString())
            return
        }
        // For /channel/subscribe/5 the path info is /5, which trims to 5.
        val chanId = req.pathInfo.trimStart('/').toInt()
        val chan = em.find(Channel::class.java, chanId)
        if (chan == null) {
            json.put("error", 1)
            json.put("message", "Unknown channel")
            res.writer.write(json.toString())
            return
        }

        // Create a link between user and channel
        chan.users.add(req.getAttribute("user") as User)

        // The same request attribute is cast again; adding the channel on the user's side keeps
        // both collections consistent in memory.
        val user = req.getAttribute("user") as User
        user.channels.add(chan)

        // Only the channel is passed to persist; the user object changed above is not persisted
        // separately here.
        em.transaction.begin()
        em.persist(chan)
        em.transaction.commit()

        json.put("error", 0)
        res.writer.write(json.toString())
    }

    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse) {
        val json = JSONObject()
        val em = ServiceContainer.get("EntityManager") as EntityManager
        if (req.pathInfo == null) {
            json.put("error", 1)
            json.put("message", "Missing URL parameter")
            res.writer.write(json.toString())
            return
        }
        val chanId = req.pathInfo.trimStart('/').toInt()

        // Only links in this user's channel set are touched, so a channel id the user is not
        // linked to changes nothing and still gets error 0.
        val user = req.getAttribute("user") as User

        // Iterate over a copy, entries are removed from the set inside the loop
        user.channels.toList().forEach {
            if (it.id == chanId) {
                it.users.remove(user)
                user.channels.remove(it)
            }
        }

        // The user rather than a channel is persisted, since no channel is loaded by id here; each
        // matched channel was reached only through the user's set.
        em.transaction.begin()
        em.persist(user)
        em.transaction.commit()

        json.put("error", 0)
        res.writer.write(json.toString())
    }

}
