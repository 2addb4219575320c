/*
 * Serves a JSON user resource over HTTP, with one servlet method per verb. GET returns a user with
 * their channels and rooms, POST registers a user, PUT changes the username or password, and
 * DELETE removes the user. Each method gets the shared EntityManager from ServiceContainer, and
 * the changing verbs wrap their writes in a transaction. PUT and DELETE take the id from the path
 * and act only when it equals the request attribute user_id. Failures come back as error 1 in the
 * body, not as an HTTP status.
 */
package talnevo.servlets

import java.security.MessageDigest
import java.util.Base64

import javax.persistence.EntityManager
import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.json.JSONObject

import talnevo.JPA.entities.User
import talnevo.services.PartDecoderService
import talnevo.services.ServiceContainer

@WebServlet(name = "User", value = arrayOf("/user", "/user/*"))
@MultipartConfig
class UserController : HttpServlet() {

    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        if (req.pathInfo == null) {
            res.writer.write("{\"error\":1}")
            return
        }
        // For /user/42, trimStart gives "42" and toInt gives 42. A segment that is not a number
        // throws NumberFormatException instead of producing a JSON reply.
        val userId = req.pathInfo.trimStart('/').toInt()
        val em = ServiceContainer.get("EntityManager") as EntityManager
        val user = em.find(User::class.java, userId)
        val json: JSONObject = JSONObject()
        if (user != null) {
            json.put("data", user.toJSON(false))
            json.put("channels", user.getChannelsJSON())
            json.put("rooms", user.getRoomsJSON())
        } else {
            json.put("error", 1)
            json.put("message", "Unknown user")
        }
        res.writer.write(json.toString())
    }

    override fun doPost(req: HttpServletRequest, res: HttpServletResponse) {
        // Registration accepts only the bare /user URL, so a path with an id is refused, the same
        // as a missing username or password.
        if (req.pathInfo != null || req.getPart("username") == null || req.getPart("password") == null) {
            val json = JSONObject()
            json.put("error", 1)
            res.writer.write(json.toString())
            return
        }
        val username = PartDecoderService.toString(req.getPart("username"))
        val password = PartDecoderService.toString(req.getPart("password"))
        if (username.isBlank() || password.isBlank()) {
            val json = JSONObject()
            json.put("error", 1)
            res.writer.write(json.toString())
            return
        }
        // the username is fed to the digest first and acts as the salt
        val m = MessageDigest.getInstance("SHA-512")
        m.update(username.toByteArray())
        val em = ServiceContainer.get("EntityManager") as EntityManager
        // The password is stored as the Base64 text of the SHA-512 digest. The constructor gets id
        // 0 and a key from AuthenticationController.generateApiKey, and the reply sends user.id
        // and apikey read after the commit.
        val user = User(0, username, String(Base64.getEncoder().encode(m.digest(password.toByteArray()))),
                AuthenticationController.generateApiKey())
        em.transaction.begin()
        em.persist(user)
        em.transaction.commit()
        val json = JSONObject()
        json.put("error", 0)
        json.put("uid", user.id)
        json.put("token", user.apikey)
        res.writer.write(json.toString())
    }

    override fun doPut(req: HttpServletRequest, res: HttpServletResponse) {
        // PUT needs an id in the path and at least one of the two fields. Either field alone is
        // enough.
        if (req.pathInfo == null || (req.getPart("username") == null && req.getPart("password") == null)) {
            val json = JSONObject()
            json.put("error", 1)
            res.writer.write(json.toString())
            return
        }
        val userId = req.pathInfo.trimStart('/').toInt()
        // The request attribute user_id is cast to Int and compared with the path id, so a user
        // can change only their own record.
        if ((req.getAttribute("user_id") as Int) != userId) {
            val json = JSONObject()
            json.put("error", 1)
            json.put("message", "You can not update a user that is not you")
            res.writer.write(json.toString())
            return
        }
        var username: String? = null
        var password: String? = null
        if (req.getPart("username") != null)
            username = PartDecoderService.toString(req.getPart("username"))
        if (req.getPart("password") != null)
            password = PartDecoderService.toString(req.getPart("password"))
        val em = ServiceContainer.get("EntityManager") as EntityManager
        val user = em.find(User::class.java, userId)
        // A blank or absent field leaves the stored value unchanged. The username is assigned
        // before the password is hashed, so a name changed in the same request becomes the salt.
        if (username != null && !username.isBlank())
            user.username = username
        if (password != null && !password.isBlank()) {
            val m = MessageDigest.getInstance("SHA-512")
            m.update(user.username.toByteArray())
            user.password = String(Base64.getEncoder().encode(m.digest(password.toByteArray())))
        }
        em.transaction.begin()
        em.persist(user)
        em.transaction.commit()
        val json = JSONObject()
        json.put("error", 0)
        json.put("uid", user.id)
        res.writer.write(json.toString())
    }

    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse) {
        if (req.pathInfo == null) {
            val json = JSONObject()
            json.put("error", 1)
            res.writer.write(json.toString())
            return
        }
        val userId = req.pathInfo.trimStart('/').toInt()
        if ((req.getAttribute("user_id") as Int) != userId) {
            val json = JSONObject()
            json.put("error", 1)
            json.put("message", "You can not delete a user that is not you")
            res.writer.write(json.toString())
            return
        }
        val em = ServiceContainer.get("EntityManager") as EntityManager
        em.transaction.begin()
        // The lookup and the removal run inside the same transaction.
        em.remove(em.find(User::class.java, userId))
        em.transaction.commit()
        val json = JSONObject()
        json.put("error", 0)
        res.writer.write(json.toString())
    }

}
