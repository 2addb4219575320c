/*
 * Authenticates every request by an API key sent in HTTP Basic credentials, except the account
 * creation and login routes, which pass straight on. The key is taken from the Authorization
 * header and looked up as the User apikey column, using the shared EntityManager from
 * ServiceContainer. On success the matched User and its id are stored as request attributes "user"
 * and "user_id" for later servlets, and the chain continues. Every failure ends the request with a
 * JSON error body and status 401.
 */
package talnevo.filters

import java.util.Base64

import javax.persistence.EntityManager
import javax.servlet.FilterChain
import javax.servlet.annotation.WebFilter
import javax.servlet.http.HttpFilter
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.json.JSONObject

import talnevo.JPA.entities.User
import talnevo.services.ServiceContainer

@WebFilter(urlPatterns = ["*"], filterName = "AuthenticationFilter")
class AuthenticationFilter : HttpFilter() {
    override fun doFilter(req: HttpServletRequest, res: HttpServletResponse, chain: FilterChain) {
        // Set before any branch, so even the open routes and the error replies are typed as JSON.
        res.contentType = "application/json"
        // Account creation and login are reachable without credentials
        val isCreateUser = req.method.uppercase() == "POST" && req.requestURI.lowercase().trimEnd('/') == "/user"
        // Trimming the trailing slash makes "/user/token/" match as well; the method and path
        // comparisons ignore case.
        val isLogin = req.method.uppercase() == "GET" && req.requestURI.lowercase().trimEnd('/') == "/user/token"

        if (isCreateUser || isLogin)
        {
            chain.doFilter(req, res)
            return
        }

        if (req.getHeader("Authorization") == null)
        {
            val json = JSONObject()
            json.put("error", 1)
            json.put("message", "Missing Authorization header")
            res.writer.write(json.toString())
            res.status = HttpServletResponse.SC_UNAUTHORIZED
            return
        }

        // The pattern is not anchored, so it captures everything after the first "Basic " in the
        // header; a header without it yields null.
        val base64 = Regex("Basic (.*)").find(req.getHeader("Authorization"))?.groupValues?.get(1)
        val errorRes = JSONObject()
        errorRes.put("error", 1)
        errorRes.put("message", "Authentication failed")
        if (base64 == null)
        {
            res.writer.write(errorRes.toString())
            res.status = HttpServletResponse.SC_UNAUTHORIZED
            return
        }

        val em = ServiceContainer.get("EntityManager") as EntityManager
        val criteriaBuilder = em.criteriaBuilder
        val query = criteriaBuilder.createQuery()
        val userRoot = query.from(User::class.java)
        val apikeyCriteria = userRoot.get<String>(User::apikey.name)
        // The Basic credentials carry the API key as the user name with an empty password ("key:")
        val apiKey = try {
            // A value that decodes to "abc:" gives the key "abc"; trimEnd strips every trailing
            // colon, not just one. Bad Base64 is caught and turned into an empty key instead of
            // failing the request.
            Base64.getDecoder().decode(base64.toByteArray()).toString(Charsets.UTF_8).trimEnd(':')
        } catch (_: Exception) { "" }
        query.where(criteriaBuilder.equal(apikeyCriteria, apiKey))

        try
        {
            // singleResult throws when no user, or more than one, has this key, and the catch
            // below turns either case into a 401.
            val dbUser = em.createQuery(query).singleResult as User
            req.setAttribute("user", dbUser)
            // ChannelController reads "user_id" back when it describes a single channel.
            req.setAttribute("user_id", dbUser.id)
        }
        catch (_: Exception)
        {
            res.writer.write(errorRes.toString())
            res.status = HttpServletResponse.SC_UNAUTHORIZED
            return
        }
        chain.doFilter(req, res)
    }
}
