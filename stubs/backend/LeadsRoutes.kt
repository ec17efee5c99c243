// Stand-in for the backend's lead and power-dialer paths: the leads of an agent (their own) or of an
// admin's company, a lead's status and owner, its recording; and the agent's campaign queue (the
// campaigns with numbers left, the next number, a call's result, which records a lead when the
// outcome shows interest). Campaigns and leads are the seed's "campaigns" and "leads" records.
package stubs

import org.json.JSONArray
import org.json.JSONObject

// The outcomes that make a lead; the lead's interest is the outcome.
private val LEAD_OUTCOMES = setOf("hot", "interested", "callback")

internal fun BackendStub.leadsRoutes() {
    fun leads() = data.getJSONArray("leads")
    fun admin(r: BackendStub.Req) { if (r.user!!.getString("role") != "admin") throw BackendStub.Fail(403, "Only admins can do that") }
    // A lead the user may see: their own, or any one for an admin.
    fun lead(r: BackendStub.Req): JSONObject = leads().objs().firstOrNull {
        it.getLong("id") == r.params["id"]!!.toLong() &&
            (it.optInt("assigned_to") == r.user!!.getInt("id") || r.user!!.getString("role") == "admin")
    } ?: throw BackendStub.Fail(404, "No such lead")
    // A lead as the cards read it: its campaign's and owner's names, its status as lead_status.
    fun card(l: JSONObject): JSONObject {
        val camp = data.getJSONArray("campaigns").objs().firstOrNull { it.getLong("id") == l.optLong("campaign_id") }
        val owner = users.firstOrNull { it.getInt("id") == l.optInt("assigned_to") }
        return JSONObject().put("id", l.getLong("id")).put("name", l.getString("name")).put("phone", l.getString("phone"))
            .put("campaign_name", camp?.getString("name") ?: "").put("lead_interest", l.optString("lead_interest"))
            .put("sentiment", l.optString("sentiment")).put("lead_status", l.optString("status"))
            .put("assigned_name", owner?.getString("name") ?: "")
            .put("has_transcript", l.optInt("has_transcript")).put("has_recording", l.optInt("has_recording"))
    }
    route("GET", "/app/leads") { r -> JSONArray(leads().objs().filter { it.optInt("assigned_to") == r.user!!.getInt("id") }.map(::card)) }
    route("GET", "/company/leads") { r -> admin(r); JSONArray(leads().objs().map(::card)) }
    route("GET", "/app/leads/{id}") { r -> lead(r) }
    route("PATCH", "/app/leads/{id}") { r -> lead(r).put("status", r.body.getString("status")); JSONObject().put("ok", true) }
    route("PATCH", "/company/leads/{id}") { r ->
        admin(r)
        val to = r.body.getInt("assigned_to")
        users.firstOrNull { it.getInt("id") == to && it.getString("company") == r.user!!.getString("company") }
            ?: throw BackendStub.Fail(404, "No such team member")
        lead(r).put("assigned_to", to)
        JSONObject().put("ok", true)
    }
    route("GET", "/leads/{id}/recording") { r ->
        if (lead(r).optInt("has_recording") != 1) throw BackendStub.Fail(404, "No recording for this lead")
        toneWav()
    }

    // The campaigns the user dials for.
    fun mine(r: BackendStub.Req) = data.getJSONArray("campaigns").objs().filter { c ->
        c.getJSONArray("agents").let { a -> (0 until a.length()).any { a.getInt(it) == r.user!!.getInt("id") } }
    }
    fun pending(c: JSONObject) = c.getJSONArray("contacts").objs().filter { it.optString("status") == "pending" }
    // The user's active campaigns that still have numbers to dial, with how many.
    route("GET", "/app/campaigns") { r ->
        JSONArray(mine(r).filter { it.optString("status") == "active" && pending(it).isNotEmpty() }.map {
            JSONObject().put("id", it.getLong("id")).put("name", it.getString("name")).put("pending", pending(it).size)
        })
    }
    // The next pending number (null when none is left) and how many are pending after it.
    route("GET", "/app/campaigns/{id}/next") { r ->
        val c = mine(r).firstOrNull { it.getLong("id") == r.params["id"]!!.toLong() } ?: throw BackendStub.Fail(404, "No such campaign")
        if (c.optString("status") != "active") throw BackendStub.Fail(409, "${c.getString("name")} is not active")
        val p = pending(c)
        JSONObject().put("contact", p.firstOrNull()?.let { JSONObject().put("id", it.getLong("id")).put("phone", it.getString("phone")).put("name", it.optString("name")) } ?: JSONObject.NULL)
            .put("remaining", maxOf(p.size - 1, 0))
    }
    // A call's result: the number leaves the queue (once), and an outcome showing interest becomes
    // a lead owned by the agent who called.
    route("POST", "/app/campaign-contacts/{id}/result") { r ->
        val id = r.params["id"]!!.toLong()
        val c = mine(r).firstOrNull { c -> c.getJSONArray("contacts").objs().any { it.getLong("id") == id } }
            ?: throw BackendStub.Fail(404, "No such number")
        val ct = c.getJSONArray("contacts").objs().first { it.getLong("id") == id }
        if (ct.optString("status") != "pending") throw BackendStub.Fail(409, "This number already has a result")
        val d = r.body.getString("disposition")
        ct.put("status", "done").put("disposition", d).put("notes", r.body.optString("notes"))
        if (d in LEAD_OUTCOMES) leads().put(JSONObject().put("id", nextId(leads()))
            .put("campaign_id", c.getLong("id")).put("name", ct.optString("name")).put("phone", ct.getString("phone"))
            .put("status", "new").put("lead_interest", d).put("assigned_to", r.user!!.getInt("id")).put("sentiment", "")
            .put("call_id", "").put("has_transcript", 0).put("has_recording", 0))
        JSONObject().put("ok", true)
    }
}
