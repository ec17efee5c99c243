// Stand-in for the backend's company settings paths (admins): the team's users, ring groups, the
// company's numbers, hold music files and working hours, kept in the store under "groups", "dids",
// "moh" and "hours" (users are the seed's "users").
package stubs

import org.json.JSONArray
import org.json.JSONObject

internal fun BackendStub.adminRoutes() {
    // Team users: the caller's company only; online, as in the directory, while the user's phone
    // holds a push token here.
    route("GET", "/company/users") { r ->
        JSONArray(team(r.user!!).map {
            JSONObject().put("id", it.getInt("id")).put("name", it.getString("name"))
                .put("extension", it.getString("extension")).put("role", it.getString("role"))
                .put("online", if (it.getInt("id") in pushTokens) 1 else 0)
        })
    }
    // Removed from both lists, so the user can no longer sign in, and no longer pushed to.
    route("DELETE", "/company/users/{id}") { r ->
        val u = users.firstOrNull { it.getInt("id") == r.params["id"]!!.toInt() && it.getString("company") == r.user!!.getString("company") }
            ?: throw BackendStub.Fail(404, "No such user")
        users.remove(u)
        pushTokens.remove(u.getInt("id"))
        data.getJSONArray("users").remove(data.getJSONArray("users").objs().indexOf(u))
        JSONObject().put("ok", true)
    }

    // Ring groups store their members' extensions; answers give each member's name and digits.
    fun shown(g: JSONObject) = JSONObject(g.toString()).put("members", JSONArray(g.getJSONArray("members").let { a ->
        (0 until a.length()).map { i -> a.getString(i) }.map { ext ->
            JSONObject().put("digits", ext).put("name", users.firstOrNull { it.getString("extension") == ext }?.getString("name") ?: ext)
        }
    }))
    val groups = data.getJSONArray("groups")
    // Sets the fields the body has; a blank or taken name is refused.
    fun edit(g: JSONObject, b: JSONObject): JSONObject {
        val name = b.optString("name", g.optString("name")).trim()
        if (name.isEmpty()) throw BackendStub.Fail(400, "Group name is required")
        if (groups.objs().any { it !== g && it.getString("name").equals(name, ignoreCase = true) })
            throw BackendStub.Fail(400, "A group named $name already exists")
        g.put("name", name)
        for (k in listOf("members", "ring_seconds", "max_wait")) if (b.has(k)) g.put(k, b.get(k))
        return shown(g)
    }
    route("GET", "/company/groups") { JSONArray(groups.objs().map(::shown)) }
    route("POST", "/company/groups") { r ->
        val g = JSONObject().put("id", nextId(groups)).put("members", JSONArray()).put("ring_seconds", 20).put("max_wait", 120)
        edit(g, r.body).also { groups.put(g) }
    }
    route("PATCH", "/company/groups/{id}") { r -> edit(byId(groups, r.params["id"]!!, "No such group"), r.body) }

    // Numbers: a group-routed number also names its group.
    val dids = data.getJSONArray("dids")
    fun shownDid(d: JSONObject) = JSONObject(d.toString()).apply {
        if (optString("route") == "group") groups.objs().firstOrNull { it.getLong("id") == optLong("group_id") }
            ?.let { put("group_name", it.getString("name")) }
    }
    route("GET", "/company/dids") { JSONArray(dids.objs().map(::shownDid)) }
    route("PATCH", "/company/dids/{id}") { r ->
        val d = byId(dids, r.params["id"]!!, "No such number")
        val b = r.body
        when (b.optString("route")) {
            "extension" -> if (users.none { it.getString("extension") == b.optString("extension") })
                throw BackendStub.Fail(400, "No user has extension ${b.optString("extension")}")
            "group" -> if (groups.objs().none { it.getLong("id") == b.optLong("group_id") })
                throw BackendStub.Fail(400, "Pick a ring group")
        }
        for (k in listOf("route", "extension", "group_id")) if (b.has(k)) d.put(k, b.get(k))
        shownDid(d)
    }

    // Hold music: the raw body is the file; its name and size are kept.
    val moh = data.getJSONArray("moh")
    route("GET", "/company/moh") { moh }
    route("POST", "/company/moh") { r ->
        val size = r.ex.requestBody.readBytes().size
        if (size > 15 * 1024 * 1024) throw BackendStub.Fail(413, "File too large (max 15 MB)")
        JSONObject().put("id", nextId(moh)).put("name", r.params["name"].orEmpty().ifBlank { "Hold music" }).put("size", size)
            .also { moh.put(it) }
    }
    route("DELETE", "/company/moh/{id}") { r ->
        moh.remove(moh.objs().indexOf(byId(moh, r.params["id"]!!, "No such file")))
        JSONObject().put("ok", true)
    }

    // Working hours: days from the week's keys, times as HH:MM with the end after the start.
    route("GET", "/company/hours") { data.getJSONObject("hours") }
    route("PUT", "/company/hours") { r ->
        val b = r.body
        val days = b.getJSONArray("days").let { a -> (0 until a.length()).map { a.getString(it) } }
        if (days.any { it !in listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun") }) throw BackendStub.Fail(400, "Unknown day")
        val (start, end) = b.getString("start") to b.getString("end")
        if (listOf(start, end).any { !it.matches(Regex("([01]\\d|2[0-3]):[0-5]\\d")) })
            throw BackendStub.Fail(400, "Times must be HH:MM")
        if (end <= start) throw BackendStub.Fail(400, "End must be after start")
        JSONObject().put("enabled", b.getBoolean("enabled")).put("days", JSONArray(days)).put("start", start)
            .put("end", end).put("tz_offset", b.optString("tz_offset")).also { data.put("hours", it) }
    }
}

/** The record of [list] with [id], or a 404 with [missing]. */
private fun byId(list: JSONArray, id: String, missing: String) =
    list.objs().firstOrNull { it.getLong("id") == id.toLongOrNull() } ?: throw BackendStub.Fail(404, missing)
