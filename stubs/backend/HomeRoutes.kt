// Stand-in for the backend's home paths that every user has: the user's calls (recents), call
// recordings and stored transcripts, the company directory with presence, the insights dashboards
// (counted from the stored calls) and the password change. Calls are kept in data["calls"], one
// record a call with its user_id; transcripts in data["transcripts"] (call id -> {lines, insight}),
// which other areas add to as well; the license's end date in data["license_expires_at"].
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.sin

internal fun BackendStub.homeRoutes() {
    val calls = data.getJSONArray("calls")
    // The seed dates its calls in minutes before the server starts, so they stay recent.
    val now = System.currentTimeMillis()
    for (c in calls.objs()) if (!c.has("at")) c.put("at", now - c.getLong("ago_minutes") * 60_000)

    // A user counts as online while the app has a push token registered for them (reachable).
    fun online(u: JSONObject) = u.getInt("id") in pushTokens
    fun callsOf(of: List<JSONObject>) = of.map { it.getInt("id") }.toSet()
        .let { ids -> calls.objs().filter { it.getInt("user_id") in ids }.sortedByDescending { it.getLong("at") } }
    fun transcript(id: String) = data.optJSONObject("transcripts")?.optJSONObject(id)

    route("GET", "/app/calls") { r ->
        val limit = r.params["limit"]?.toIntOrNull() ?: 100
        JSONArray(callsOf(listOf(r.user!!)).take(limit).map { c ->
            JSONObject().put("number", c.getString("number")).put("name", c.optString("name"))
                .put("direction", c.getString("direction")).put("at", c.getLong("at")).put("seconds", c.getLong("seconds"))
                .put("uniqueid", c.getString("uniqueid")).put("recording", c.optBoolean("recording"))
                .put("transcript", transcript(c.getString("uniqueid")) != null).put("sentiment", c.optString("sentiment"))
        })
    }
    // The recording of a call in the user's company that has one: a short tone the server makes.
    route("GET", "/recordings/{uniqueid}") { r ->
        callsOf(team(r.user!!)).firstOrNull { it.getString("uniqueid") == r.params["uniqueid"] && it.optBoolean("recording") }
            ?: throw BackendStub.Fail(404, "No recording for this call")
        toneWav()
    }
    route("GET", "/calls/{id}/transcript") { r ->
        transcript(r.params["id"]!!) ?: throw BackendStub.Fail(404, "No transcript for this call")
    }
    route("GET", "/app/directory") { r ->
        JSONArray(team(r.user!!).filter { it.getInt("id") != r.user.getInt("id") }.sortedBy { it.getString("name") }.map {
            JSONObject().put("name", it.getString("name")).put("extension", it.getString("extension"))
                .put("online", if (online(it)) 1 else 0)
        })
    }

    val zone = ZoneId.systemDefault()
    fun day(c: JSONObject) = Instant.ofEpochMilli(c.getLong("at")).atZone(zone).toLocalDate()
    fun days(r: BackendStub.Req) = (r.params["days"]?.toIntOrNull() ?: 7).coerceIn(1, 366)
    // [of]'s calls in the last [days] days, today included.
    fun period(of: List<JSONObject>, days: Int) = LocalDate.now(zone).minusDays(days - 1L)
        .let { first -> callsOf(of).filter { !day(it).isBefore(first) } }
    // The counts of [of]'s calls; a call with talk time counts as answered, any other as missed.
    fun dashboard(of: List<JSONObject>, days: Int): JSONObject {
        val today = LocalDate.now(zone)
        val period = period(of, days)
        fun answered(l: List<JSONObject>) = l.count { it.getLong("seconds") > 0 }
        fun minutes(l: List<JSONObject>) = l.sumOf { it.getLong("seconds") } / 60
        val todays = period.filter { day(it) == today }
        return JSONObject()
            .put("today", JSONObject().put("calls_today", todays.size).put("answered_today", answered(todays))
                .put("missed_today", todays.size - answered(todays)))
            .put("period", JSONObject().put("calls", period.size).put("answered", answered(period)).put("talk_minutes", minutes(period)))
            // One entry a day, oldest first, days without calls included.
            .put("by_day", JSONArray((days - 1 downTo 0).map { today.minusDays(it.toLong()) }.map { d ->
                val l = period.filter { day(it) == d }
                JSONObject().put("day", d.toString()).put("total", l.size).put("answered", answered(l)).put("minutes", minutes(l))
            }))
            .put("sentiment", JSONObject().apply {
                for (s in listOf("positive", "neutral", "negative")) put(s, period.count { it.optString("sentiment") == s })
            })
    }

    route("GET", "/app/dashboard") { r -> dashboard(listOf(r.user!!), days(r)) }
    // The whole company's counts, with its team, license and calls by member, for admins only.
    route("GET", "/company/dashboard") { r ->
        val u = r.user!!
        if (u.getString("role") != "admin") throw BackendStub.Fail(403, "Only admins can see the company's insights")
        val members = team(u)
        // The plan and seats are billing's license; its end date is kept beside it.
        val license = data.getJSONObject("billing").getJSONObject("license")
        dashboard(members, days(r))
            .put("kpis", JSONObject().put("users", members.size).put("max_users", license.getInt("max_users"))
                .put("online", members.count { online(it) }))
            .put("license", JSONObject().put("plan_name", license.getString("plan_name")).put("expires_at", data.getString("license_expires_at")))
            .put("by_user", JSONArray(members.map { m ->
                JSONObject().put("name", m.getString("name")).put("extension", m.getString("extension"))
                    .put("total", period(listOf(m), days(r)).size)
            }.sortedByDescending { it.getInt("total") }))
    }

    route("POST", "/app/password") { r ->
        val u = r.user!!
        if (r.body.optString("current") != u.getString("password")) throw BackendStub.Fail(400, "Current password is wrong")
        // The stored user changes, so the next login needs the new password.
        u.put("password", r.body.getString("password"))
        JSONObject().put("ok", true)
    }
}

/**
 * A recording, which the stand-in keeps no audio for: half a second of a 440 Hz tone as a WAV file
 * (8 kHz, 16-bit mono).
 */
internal fun toneWav(): ByteArray {
    val rate = 8000
    val n = rate / 2
    val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
    b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(n * 2)
    for (i in 0 until n) b.putShort((sin(2 * Math.PI * 440 * i / rate) * 8000).toInt().toShort())
    return b.array()
}
