/*
 * Issues an API token to a user who presents HTTP Basic credentials on GET /user/token. The
 * handler decodes and splits the Authorization header, then hashes the password salted with the
 * username. It looks up a User with that username and stored hash through the EntityManager from
 * ServiceContainer. A match gets a fresh key from generateApiKey, saved in a transaction. Replies
 * are JSON with error 0 and the token; failures carry error 1 and a message.
 */
package talnevo.servlets

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.persistence.EntityManager
import javax.persistence.criteria.CriteriaBuilder
import javax.persistence.criteria.CriteriaQuery
import javax.persistence.criteria.Root
import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.json.JSONObject
import talnevo.JPA.entities.User
import talnevo.services.ServiceContainer

@WebServlet(name = "Authentication", value = ["/user/token"])
@MultipartConfig
class AuthenticationController : HttpServlet() {

    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        // A missing or blank header gets the error JSON but keeps the default status, unlike the
        // 401 replies below.
        if(req.getHeader("Authorization").isNullOrBlank()) {
            var json = JSONObject()
            json.put("error", 1)
            json.put("message", "No credentials found")
            res.writer.write(json.toString())
            return
        }
        var basicRegEx = Regex("Basic (.*)")
        // a header that is not Basic, or not base64, carries no credentials
        val decodedToken = try {
            // With no "Basic " match, decode receives null and throws; that case and malformed
            // base64 both fall to the empty string.
            String(
                Base64.getDecoder().decode(basicRegEx.find(req.getHeader("Authorization"))?.groupValues?.get(1)),
                Charsets.UTF_8
            )
        } catch (_: Exception) { "" }
        // The greedy first group splits at the last colon: "a:b:c" gives uname "a:b" and pword
        // "c".
        var credentialsRegEx = Regex("(.*):(.*)")
        // [0] -> decodedToken
        // [1] -> uname
        // [2] -> pword
        var credentials = credentialsRegEx.find(decodedToken)?.groupValues
        val uname = credentials?.get(1)
        val pword = credentials?.get(2)
        if(pword.isNullOrBlank() || uname.isNullOrBlank()) {
            var json = JSONObject()
            json.put("error", 1)
            json.put("message", "Invalid credentials")
            res.writer.write(json.toString())
            res.status = HttpServletResponse.SC_UNAUTHORIZED
            return
        }
        val em = ServiceContainer["EntityManager"] as EntityManager

        // hashes the password, salted with the username, into hashedPword
        val digest = MessageDigest.getInstance("SHA-512")
        digest.update(uname.toByteArray())
        // The digest covers the username bytes and then the password bytes, so "bob"/"pw" hashes
        // "bobpw". Stored passwords must use the same Base64 of SHA-512 to match.
        val hashedPword: String = Base64.getEncoder().encode(digest.digest(pword.toByteArray())).toString(charset = Charsets.UTF_8)

        // CriteriaBuilder
        val cb: CriteriaBuilder = em.criteriaBuilder
        val query: CriteriaQuery<Any> = cb.createQuery()
        val userRoot: Root<User> = query.from(User::class.java)
        var unameCriteria = userRoot.get<String>("username")
        var passCriteria = userRoot.get<String>("password")
        query.where(cb.equal(unameCriteria, uname), cb.equal(passCriteria, hashedPword))

        try {
            // singleResult throws when no row matches, or when more than one does, and the catch
            // turns either case into the 401 reply.
            val user = em.createQuery(query).singleResult as User
            // Each successful login replaces any previous key.
            user.apikey = generateApiKey()
            em.transaction.begin()
            em.persist(user)
            em.transaction.commit()

            var json = JSONObject()
            json.put("error", 0)
            json.put("token", user.apikey)
            res.writer.write(json.toString())
        } catch (e: Exception) {
            var json = JSONObject()
            json.put("error", 1)
            json.put("message", "Invalid credentials")
            res.writer.write(json.toString())
            res.status = HttpServletResponse.SC_UNAUTHORIZED
        }
    }

    companion object {
        fun generateApiKey(): String {
            val rnd = SecureRandom()
            val s = ByteArray(16)
            rnd.nextBytes(s)
            // Signum 1 keeps the value non-negative. Leading zero bytes are dropped, so the hex
            // key is at most 32 characters and may be shorter.
            return BigInteger(1, s).toString(16)
        }
    }
}
