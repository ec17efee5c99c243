// Stand-in for the app's backend API, which can't be had here: a small HTTP server on loopback
// that keeps its data in memory, seeded from seed.json beside this file, and serves only the paths
// and fields that the app's Api calls read. Logins are checked against the seed, tokens issued and
// looked up, and every record that the app sends is stored. Tests and the start command run it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class BackendStub(seed: JSONObject = JSONObject(File(SEED).readText())) {
    /** Thrown by a handler to answer [status] with {"error": message}. */
    class Fail(val status: Int, message: String) : Exception(message)

    class Req(val ex: HttpExchange, val user: JSONObject?, val params: Map<String, String>) {
        val body: JSONObject by lazy { ex.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) } }
    }

    /** Everything the server holds, as loaded from the seed and changed by requests since. */
    val data = seed
    private val companies = seed.getJSONArray("companies").objs()
    val users = seed.getJSONArray("users").objs().toMutableList()
    /** The users of [u]'s company. */
    fun team(u: JSONObject) = users.filter { it.getString("company") == u.getString("company") }
    private val sip = seed.getJSONObject("sip")
    private val tokens = mutableMapOf<String, JSONObject>()
    /** Push tokens that the app posted, by user id. */
    val pushTokens = mutableMapOf<Int, String>()

    private val routes = mutableListOf<Triple<String, Regex, (Req) -> Any>>()
    private lateinit var server: HttpServer

    init {
        route("POST", "/app/login", auth = false) { r ->
            val b = r.body
            val u = users.firstOrNull {
                it.getString("company").equals(b.optString("company_code"), ignoreCase = true) &&
                    it.getString("username") == b.optString("username")
            }
            if (u == null || u.getString("password") != b.optString("password"))
                throw Fail(401, "Wrong company code, username or password")
            val token = UUID.randomUUID().toString()
            tokens[token] = u
            profile(u).put("token", token)
        }
        route("GET", "/app/config") { r -> profile(r.user!!) }
        route("POST", "/app/push-token") { r ->
            pushTokens[r.user!!.getInt("id")] = r.body.getString("token")
            JSONObject().put("ok", true)
        }
        // Each area's paths, from the files beside this one.
        leadsRoutes()
        homeRoutes()
        campaignRoutes()
        aiBillingRoutes()
        adminRoutes()
    }

    /** The login answer's profile for [u]: user, sip credentials and ICE servers. */
    private fun profile(u: JSONObject): JSONObject {
        val c = companies.first { it.getString("code") == u.getString("company") }
        return JSONObject()
            .put("user", JSONObject().put("name", u.getString("name")).put("extension", u.getString("extension"))
                .put("role", u.getString("role")).put("company", JSONObject().put("name", c.getString("name")).put("code", c.getString("code"))))
            .put("sip", JSONObject().put("wss", sip.getString("wss")).put("domain", sip.getString("domain"))
                .put("user", u.getString("extension")).put("password", u.getString("sip_password"))
                .put("displayName", u.getString("name")))
            .put("ice", JSONArray())
    }

    /** Adds a handler for [method] and [path]; "{name}" segments become params. */
    fun route(method: String, path: String, auth: Boolean = true, handler: (Req) -> Any) {
        val rx = Regex("^" + path.replace(Regex("\\{(\\w+)\\}")) { "(?<${it.groupValues[1]}>[^/]+)" } + "$")
        routes += Triple(method, rx, { r: Req -> if (auth && r.user == null) throw Fail(401, "Session expired. Sign in again."); handler(r) })
    }

    /** Forgets every issued token, as a server restart or a revoked login would. */
    fun revokeTokens() = tokens.clear()

    /** Starts on a free loopback port (or [port]) and returns the base address for Api. */
    fun start(port: Int = 0): String {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val (status, answer) = try {
            synchronized(this) {
                val (_, rx, h) = routes.firstOrNull { it.first == ex.requestMethod && it.second.matches(path) }
                    ?: throw Fail(404, "Not found")
                val m = rx.matchEntire(path)!!
                val names = Regex("\\?<(\\w+)>").findAll(rx.pattern).map { it.groupValues[1] }
                200 to h(Req(ex, user, query + names.associateWith { m.groups[it]!!.value }))
            }
        } catch (e: Fail) {
            e.status to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.message ?: "Bad request")
        }
        val bytes = if (answer is ByteArray) answer else answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (answer is ByteArray) "application/octet-stream" else "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The seed file, relative to the project's root (where Maven runs). */
        const val SEED = "stubs/backend/seed.json"
    }
}

fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** The id a new record of [list] gets: one past the highest. */
internal fun nextId(list: JSONArray) = (list.objs().maxOfOrNull { it.getLong("id") } ?: 0) + 1
