/*
 * Drives the REST API over HTTP against the server on localhost:8080 and checks the JSON bodies,
 * status codes and headers it returns. Every request goes through call, which builds a multipart
 * body with the fixed boundary part and adds optional Basic credentials. obj parses the reply as a
 * JSON object. An API key travels as the Basic user with an empty password, while login sends
 * username:password. Accounts get random UUID names, so repeated runs do not collide on usernames.
 */
package talnevo

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import javax.persistence.EntityManager

import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import talnevo.listeners.JPAInit
import talnevo.services.ServiceContainer

// Calls the webapp that jetty-maven-plugin starts on port 8080 before the integration tests
class ApiIT {
    private val client = HttpClient.newHttpClient()

    // Sends the parts as multipart/form-data and the credentials as Basic, the way a client does
    private fun call(method: String, path: String, credentials: String?, vararg parts: Pair<String, String>): HttpResponse<String> {
        // Each pair becomes one part named after its first element; with no parts the body is only
        // the closing delimiter --part--.
        val body = parts.joinToString("") { "--part\r\nContent-Disposition: form-data; name=\"${it.first}\"\r\n\r\n${it.second}\r\n" }
        val rq = HttpRequest.newBuilder(URI("http://localhost:8080$path"))
            .method(method, HttpRequest.BodyPublishers.ofString("$body--part--\r\n"))
            .header("Content-Type", "multipart/form-data; boundary=part")
        // Credentials go out Base64-encoded as given; null sends no Authorization header, which
        // the anonymous cases rely on.
        if (credentials != null) rq.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray()))
        return client.send(rq.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * A key becomes the Basic user with an empty password, so key abc is sent as abc: and null
     * stays anonymous. A body that is not a JSON object makes the constructor throw.
     */
    private fun obj(method: String, path: String, key: String?, vararg parts: Pair<String, String>) =
        JSONObject(call(method, path, key?.let { "$it:" }, *parts).body())

    private fun newName() = "user" + UUID.randomUUID()

    // A new account: its uid and API key
    private fun newUser(name: String = newName()): Pair<Int, String> {
        val json = obj("POST", "/user", null, "username" to name, "password" to "pw")
        return json.getInt("uid") to json.getString("token")
    }

    private fun newChannel(key: String) = obj("POST", "/channel", key, "link" to "link", "name" to "chan").getInt("cid")

    // The channel as GET /channel lists it
    private fun listedChannel(key: String, cid: Int) =
        JSONArray(call("GET", "/channel", "$key:").body()).map { it as JSONObject }.single { it.getInt("id") == cid }

    private fun ids(json: JSONArray, field: String) = json.map { (it as JSONObject).getInt(field) }

    @Test
    fun `login replaces the API key that account creation gave`() {
        val name = newName()
        val (_, firstKey) = newUser(name)
        // Login with username and password returns a fresh key in the token field.
        val login = call("GET", "/user/token", "$name:pw")
        val key = JSONObject(login.body()).getString("token")
        assertNotEquals(firstKey, key)
        // The new key reaches the root route, and the key from sign-up is now rejected with 401.
        assertEquals("wesh!", call("GET", "/", "$key:").body())
        assertEquals(401, call("GET", "/", "$firstKey:").statusCode())

        // accounts created at the same time, on as many container threads
        val pool = Executors.newFixedThreadPool(20)
        // invokeAll waits for all 20 sign-ups, and get rethrows any failure. 20 distinct uid and
        // key pairs show that no two concurrent sign-ups returned the same account.
        val created = pool.invokeAll(List(20) { Callable { newUser() } }).map { it.get() }
        pool.shutdown()
        assertEquals(20, created.distinct().size)
    }

    @Test
    fun `refused account fields and credentials`() {
        val name = newName()
        // Only name plus x is registered, so name itself is unknown to the server.
        newUser(name + "x")
        assertEquals(1, obj("POST", "/user", null, "username" to name).getInt("error"))
        assertEquals(1, obj("POST", "/user", null, "username" to "", "password" to "pw").getInt("error"))
        // A wrong password for a real user and a login for a missing user both get the same 401
        // and message.
        for (credentials in listOf("${name}x:bad", "$name:xpw")) {
            val login = call("GET", "/user/token", credentials)
            assertEquals(401, login.statusCode())
            assertEquals("Invalid credentials", JSONObject(login.body()).getString("message"))
        }
        // With no header at all, the login route and a protected route answer with different
        // messages, and an unknown key gets 401 Authentication failed.
        assertEquals("No credentials found", obj("GET", "/user/token", null).getString("message"))
        assertEquals("Missing Authorization header", obj("GET", "/channel", null).getString("message"))
        val unknown = call("GET", "/channel", "unknown:")
        assertEquals(401, unknown.statusCode())
        assertEquals("Authentication failed", JSONObject(unknown.body()).getString("message"))
    }

    @Test
    fun `CORS preflight needs no credentials`() {
        val preflight = call("OPTIONS", "/channel", null)
        assertEquals(200, preflight.statusCode())
        assertEquals("*", preflight.headers().firstValue("Access-Control-Allow-Origin").get())
        assertTrue(preflight.headers().firstValue("Access-Control-Allow-Methods").get().contains("DELETE"))
        assertEquals("Authorization", preflight.headers().firstValue("Access-Control-Allow-Headers").get())
        // Even a request that fails authentication carries Access-Control-Allow-Origin *.
        assertEquals("*", call("GET", "/channel", "unknown:").headers().firstValue("Access-Control-Allow-Origin").get())
    }

    @Test
    fun `view, update and delete users`() {
        val name = newName()
        val (uid, key) = newUser(name)
        val (other, otherKey) = newUser()
        val view = obj("GET", "/user/$uid", key)
        assertEquals(name, view.getJSONObject("data").getString("username"))
        assertEquals(0, view.getJSONArray("channels").length() + view.getJSONArray("rooms").length())
        // Id 0 is used throughout as an id that matches no record.
        assertEquals("Unknown user", obj("GET", "/user/0", key).getString("message"))

        // A key may change or delete only its own user; a foreign uid is refused with a message.
        assertEquals("You can not update a user that is not you", obj("PUT", "/user/$other", key, "username" to "x").getString("message"))
        assertEquals(0, obj("PUT", "/user/$uid", key, "password" to "new").getInt("error"))
        // Logging in with the new password proves the change, and the key from that login is used
        // from here on, since login replaced the old one.
        val newKey = JSONObject(call("GET", "/user/token", "$name:new").body()).getString("token")

        assertEquals("You can not delete a user that is not you", obj("DELETE", "/user/$uid", otherKey).getString("message"))
        val cid = newChannel(otherKey)
        // The other user subscribes before deleting itself, so its deletion must also empty the
        // channel's user list, read afterwards with the surviving key.
        obj("POST", "/channel/subscribe/$cid", otherKey)
        assertEquals(0, obj("DELETE", "/user/$other", otherKey).getInt("error"))
        assertEquals("Unknown user", obj("GET", "/user/$other", newKey).getString("message"))
        assertEquals(0, obj("GET", "/channel/$cid", newKey).getJSONArray("users").length())
    }

    @Test
    fun `create, list, view, update and delete channels`() {
        val (uid, key) = newUser()
        // A channel needs both link and name; link alone gives Missing parameter.
        assertEquals("Missing parameter", obj("POST", "/channel", key, "link" to "link").getString("message"))
        val cid = newChannel(key)
        assertEquals(0, obj("PUT", "/channel/$cid", key, "name" to "renamed").getInt("error"))
        val listed = listedChannel(key, cid)
        assertEquals("renamed", listed.getString("label"))
        assertEquals("link", listed.getString("link"))

        obj("POST", "/channel/subscribe/$cid", key)
        obj("POST", "/channel/room/$cid", key, "name" to "room", "type" to "text")
        val view = obj("GET", "/channel/$cid", key)
        assertEquals(listOf(uid), ids(view.getJSONArray("users"), "uid"))
        // The view lists subscribers by uid and rooms under room, each with a messages array,
        // empty for a new room.
        assertEquals(0, view.getJSONArray("room").getJSONObject(0).getJSONArray("messages").length())
        assertEquals("Channel not found", obj("GET", "/channel/0", key).getString("message"))

        assertEquals("Channel not found", obj("DELETE", "/channel/0", key).getString("message"))
        assertEquals(0, obj("DELETE", "/channel/$cid", key).getInt("error"))
        assertEquals("Channel not found", obj("GET", "/channel/$cid", key).getString("message"))
        assertEquals(0, obj("GET", "/user/$uid", key).getJSONArray("channels").length())
    }

    @Test
    fun `subscribe and unsubscribe`() {
        val (uid, key) = newUser()
        val cid = newChannel(key)
        assertEquals("Unknown channel", obj("POST", "/channel/subscribe/0", key).getString("message"))
        assertEquals(0, obj("POST", "/channel/subscribe/$cid", key).getInt("error"))
        assertEquals(listOf(cid), ids(obj("GET", "/user/$uid", key).getJSONArray("channels"), "cid"))
        // Unsubscribing clears both sides: the user's channel list and the channel's user list.
        assertEquals(0, obj("DELETE", "/channel/subscribe/$cid", key).getInt("error"))
        assertEquals(0, obj("GET", "/user/$uid", key).getJSONArray("channels").length())
        assertEquals(0, obj("GET", "/channel/$cid", key).getJSONArray("users").length())
    }

    @Test
    fun `create, list, view, rename and delete rooms`() {
        val (_, key) = newUser()
        val cid = newChannel(key)
        // A room needs both name and type; name alone gives Missing URL or POST parameters.
        assertEquals("Missing URL or POST parameters", obj("POST", "/channel/room/$cid", key, "name" to "r").getString("message"))
        val text = obj("POST", "/channel/room/$cid", key, "name" to "talk", "type" to "text").getInt("rid")
        val voice = obj("POST", "/channel/room/$cid", key, "name" to "vox", "type" to "voice").getInt("rid")
        assertEquals(0, obj("PUT", "/channel/room/$cid/$voice", key, "name" to "voice").getInt("error"))
        // The voice room was renamed to voice, so its name and type both read voice here.
        val room = obj("GET", "/channel/room/$cid/$voice", key)
        assertEquals("voice", room.getString("name"))
        assertEquals("voice", room.getString("type"))
        assertEquals("Room not found", obj("GET", "/channel/room/$cid/0", key).getString("message"))

        assertEquals(0, obj("DELETE", "/channel/room/$cid/$voice", key).getInt("error"))
        // With the voice room deleted, the room list, the channel view and the channel listing all
        // show only the text room.
        assertEquals(listOf(text), ids(JSONArray(call("GET", "/channel/room/$cid", "$key:").body()), "rid"))
        assertEquals(listOf(text), ids(obj("GET", "/channel/$cid", key).getJSONArray("room"), "rid"))
        val listed = listedChannel(key, cid)
        assertEquals(listOf("text"), listed.getJSONArray("room").map { (it as JSONObject).getString("type") })
    }

    @Test
    fun `shutdown closes the EntityManager`() {
        // Runs the context listener in the test JVM with a null context. Initialization must put
        // an open EntityManager into ServiceContainer, and destruction must close it.
        val listener = JPAInit()
        listener.contextInitialized(null)
        val em = ServiceContainer["EntityManager"] as EntityManager
        assertTrue(em.isOpen)
        listener.contextDestroyed(null)
        assertFalse(em.isOpen)
    }
}
