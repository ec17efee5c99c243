/*
 * Wraps the backend's JSON endpoints in suspend functions, each of which runs a blocking
 * HttpURLConnection on the IO dispatcher. The typed calls and the raw helpers all pass through the
 * private request. It adds the Bearer header, writes an optional JSON body and turns any status of
 * 400 or above into an ApiException carrying the server's "error" text. upload and download open
 * their own connections for binary bodies. login reads the token from the response, and every
 * later call takes it as a parameter. The object keeps no state and reads the base address again
 * on each use.
 */
package com.example.avrkrdial.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

// Minimal client for the backend's /app/* API.
object Api {

    // The server's address; the system property avrkrdial.api points it elsewhere (tests, stubs/).
    private val BASE get() = System.getProperty("avrkrdial.api") ?: "https://api.dialer.example"

    /**
     * The credentials go out without a token, and a JSONException from a missing "token" field
     * reaches the caller unchanged.
     */
    suspend fun login(companyCode: String, username: String, password: String): Session {
        val body = JSONObject()
            .put("company_code", companyCode)
            .put("username", username)
            .put("password", password)
        val json = JSONObject(request("POST", "/app/login", null, body))
        // One parsed response object supplies both the token and Profile.from.
        return Session(json.getString("token"), Profile.from(json))
    }

    suspend fun config(token: String): Profile =
        Profile.from(JSONObject(request("GET", "/app/config", token)))

    suspend fun calls(token: String): List<CallRecord> {
        // The server is asked for at most 100 records, and the list keeps the server's order.
        val arr = JSONArray(request("GET", "/app/calls?limit=100", token))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // getString and getLong throw when number, direction, at or seconds is missing, which
            // fails the whole list, while the opt fields fall back to "" or false.
            // Direction.valueOf throws for any direction text that is not an exact constant name.
            CallRecord(
                number = o.getString("number"),
                name = o.optString("name"),
                direction = Direction.valueOf(o.getString("direction")),
                at = o.getLong("at"),
                seconds = o.getLong("seconds"),
                uniqueid = o.optString("uniqueid"),
                recording = o.optBoolean("recording"),
                transcript = o.optBoolean("transcript"),
                sentiment = o.optString("sentiment"),
            )
        }
    }

    suspend fun directory(token: String): List<Contact> {
        val arr = JSONArray(request("GET", "/app/directory", token))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // optInt gives 0 when "online" is missing, so only the value 1 marks a contact online
            // and any other number reads as offline.
            Contact(o.getString("name"), o.getString("extension"), o.optInt("online") == 1)
        }
    }

    // Generic authed calls that return raw JSON.
    suspend fun getJson(token: String, path: String): JSONObject =
        JSONObject(request("GET", path, token))

    suspend fun getArray(token: String, path: String): JSONArray =
        JSONArray(request("GET", path, token))

    /**
     * Methods that take a body always get one: send(t, "PATCH", "/x") writes "{}" with a JSON
     * content type, while GET or DELETE with a null body send nothing.
     */
    suspend fun send(token: String, method: String, path: String, body: JSONObject? = null): String =
        request(method, path, token, body ?: if (method == "POST" || method == "PATCH") JSONObject() else null)

    suspend fun postJson(token: String, path: String, body: JSONObject?): String = send(token, "POST", path, body)

    suspend fun delete(token: String, path: String): String = send(token, "DELETE", path)

    // The text a toast in [context] shows for a failed call: the server's "error" text or the
    // network message.
    @Suppress("UNUSED_PARAMETER")
    fun errorMessage(e: Throwable, context: Context): String = e.message?.takeIf { it.isNotBlank() } ?: "Request failed"

    // Raw-body upload: posts the file bytes as-is as application/octet-stream.
    suspend fun upload(token: String, path: String, bytes: ByteArray): String = withContext(Dispatchers.IO) {
        // Fixed-length streaming sends the known byte count as Content-Length rather than
        // buffering the body first.
        val c = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 120_000
            doOutput = true
            setFixedLengthStreamingMode(bytes.size)
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/octet-stream")
        }
        try {
            c.outputStream.use { it.write(bytes) }
            val code = c.responseCode
            val stream = if (code < 400) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A 413 whose body holds no JSON "error", such as an HTML page, gets the 15 MB text,
            // while for example a 500 gives "Upload failed (500)".
            if (code >= 400) throw ApiException(code, runCatching { JSONObject(text).getString("error") }
                .getOrDefault(if (code == 413) "File too large (max 15 MB)" else "Upload failed ($code)"))
            text
        } catch (e: IOException) {
            throw IOException("Upload failed. Check your internet connection.", e)
        } finally { c.disconnect() }
    }

    // Self-service password change.
    suspend fun changePassword(token: String, current: String, password: String) {
        request("POST", "/app/password", token,
            JSONObject().put("current", current).put("password", password))
    }

    // Recording playback, cached by uniqueid so a replay costs no data.
    suspend fun recording(token: String, uniqueid: String, cacheDir: File): File =
        download(token, "/recordings/$uniqueid", File(cacheDir, "rec-$uniqueid.wav"))

    // Any file endpoint behind Bearer auth, cached at `target` (skipped if it
    // is already non-empty — paths must be unique per content). Download goes
    // to a .part file and renames on success so a failed copy never
    // masquerades as cache.
    suspend fun download(token: String, path: String, target: File): File = withContext(Dispatchers.IO) {
        // length() is 0 for a missing file, so only an existing non-empty file skips the request;
        // an empty file left behind is fetched again.
        if (target.length() > 0) return@withContext target
        val c = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 10_000
            readTimeout = 30_000
        }
        try {
            val code = c.responseCode
            if (code >= 400) {
                val text = c.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // The fallback text is "Recording unavailable" for every path, not only
                // recordings.
                throw ApiException(code, runCatching { JSONObject(text).getString("error") }.getOrDefault("Recording unavailable"))
            }
            // The partial file sits beside target, e.g. rec-abc.wav.part, so the rename stays
            // within one directory.
            val tmp = File(target.parentFile, "${target.name}.part")
            c.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            tmp.renameTo(target)
            target
        } finally { c.disconnect() }
    }

    /**
     * The path is appended to BASE as is, so it must start with "/" and already carry any encoded
     * query string.
     */
    private suspend fun request(method: String, path: String, token: String?, body: JSONObject? = null): String =
        withContext(Dispatchers.IO) {
            val conn = URL("$BASE$path").openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = method
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    if (token != null) setRequestProperty("Authorization", "Bearer $token")
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                    }
                }
                // Kotlin's toByteArray() encodes the JSON text as UTF-8.
                if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                // HttpURLConnection throws from inputStream on error codes, so the error stream is
                // read instead. It may be null, which yields empty text.
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code >= 400) {
                    // For example, a 404 with {"error":"Not found"} becomes ApiException(404, "Not
                    // found"), while an HTML or empty body gives "Server error (404)".
                    val msg = runCatching { JSONObject(text).getString("error") }
                        .getOrDefault("Server error ($code)")
                    throw ApiException(code, msg)
                }
                text
            } catch (e: IOException) {
                // Timeouts and unreachable hosts become one message for the toast, with the
                // original exception as the cause.
                throw IOException("Can't reach the server. Check your internet connection.", e)
            } finally {
                // Runs on success and on failure, after the response has been fully read into
                // text.
                conn.disconnect()
            }
        }
}
