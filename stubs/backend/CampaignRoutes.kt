// Stand-in for the backend's campaign manager and live-call monitor paths (admins): campaigns with
// their contacts ("campaigns") and the leads they produced ("leads"), and the calls the phone
// system holds in progress ("live"), whose transcripts grow in "transcripts" while they are up.
package stubs

import org.json.JSONArray
import org.json.JSONObject

internal fun BackendStub.campaignRoutes() {
    val campaigns = data.getJSONArray("campaigns")
    fun campaign(r: BackendStub.Req) = campaigns.objs().firstOrNull { it.getLong("id") == r.params["id"]!!.toLong() }
        ?: throw BackendStub.Fail(404, "Campaign not found")

    // The list with its progress: contacts done and pending, and the leads' interest and transfers.
    route("GET", "/company/campaigns") {
        JSONArray(campaigns.objs().map { c ->
            val contacts = c.getJSONArray("contacts").objs()
            val leads = data.getJSONArray("leads").objs().filter { it.getLong("campaign_id") == c.getLong("id") }
            JSONObject().put("id", c.getLong("id")).put("name", c.getString("name")).put("mode", c.getString("mode"))
                .put("inbound", c.getInt("inbound")).put("status", c.getString("status"))
                .put("total", contacts.size)
                .put("done", contacts.count { it.getString("status") == "done" })
                .put("pending", contacts.count { it.getString("status") == "pending" })
                .put("hot", leads.count { it.optString("lead_interest") == "hot" })
                .put("interested", leads.count { it.optString("lead_interest") == "interested" })
                .put("transferred", leads.count { it.optString("transferred_name").isNotBlank() })
        })
    }
    // A new outbound campaign, active at once, dialled by the company's users when agents call it:
    // each valid number (7-15 digits once spaces, dashes, dots and brackets are dropped, with an
    // optional leading +) becomes a pending contact; the others come back as given, under "invalid".
    route("POST", "/company/campaigns") { r ->
        val b = r.body
        val name = b.optString("name").trim()
        if (name.isEmpty()) throw BackendStub.Fail(400, "Campaign name is required")
        var nextContact = campaigns.objs().flatMap { it.getJSONArray("contacts").objs() }.maxOfOrNull { it.getLong("id") } ?: 0L
        val contacts = JSONArray()
        val invalid = JSONArray()
        val numbers = b.optJSONArray("numbers") ?: JSONArray()
        for (n in (0 until numbers.length()).map { numbers.getString(it).trim() }.filter { it.isNotEmpty() }) {
            val phone = n.filterNot { it in " -.()" }
            if (Regex("\\+?\\d{7,15}").matches(phone))
                contacts.put(JSONObject().put("id", ++nextContact).put("phone", phone).put("name", "").put("status", "pending"))
            else invalid.put(n)
        }
        val id = nextId(campaigns)
        val ai = b.optString("mode") == "ai"
        val agents = if (ai) listOf() else team(r.user!!).map { it.getInt("id") }
        campaigns.put(JSONObject().put("id", id).put("name", name).put("mode", if (ai) "ai" else "agents")
            .put("inbound", 0).put("status", "active").put("agents", JSONArray(agents)).put("contacts", contacts))
        JSONObject().put("id", id).put("added", contacts.length()).put("invalid", invalid)
    }
    route("PATCH", "/company/campaigns/{id}") { r ->
        val status = r.body.optString("status")
        if (status !in setOf("active", "paused")) throw BackendStub.Fail(400, "Status must be active or paused")
        campaign(r).put("status", status)
        JSONObject().put("ok", true)
    }
    // The campaign goes with its leads.
    route("DELETE", "/company/campaigns/{id}") { r ->
        val c = campaign(r)
        campaigns.remove(campaigns.objs().indexOf(c))
        val leads = data.getJSONArray("leads")
        leads.objs().filter { it.getLong("campaign_id") == c.getLong("id") }.forEach { leads.remove(leads.objs().indexOf(it)) }
        JSONObject().put("ok", true)
    }

    // Live calls of the caller's company. A stored call without a start time started when the
    // replacement did (since is in epoch seconds). Each read moves every answered call on by one
    // line of its "script", appended to its transcript, so a live transcript grows while polled.
    val live = data.optJSONArray("live") ?: JSONArray().also { data.put("live", it) }
    live.objs().forEach { if (!it.has("since")) it.put("since", System.currentTimeMillis() / 1000) }
    route("GET", "/company/live") { r ->
        val transcripts = data.getJSONObject("transcripts")
        JSONArray(live.objs().filter { it.getString("company") == r.user!!.getString("company") }.map { c ->
            if (c.getString("state") == "Up" && c.has("call_id")) {
                val t = transcripts.optJSONObject(c.getString("call_id"))
                    ?: JSONObject().put("lines", JSONArray()).also { transcripts.put(c.getString("call_id"), it) }
                val lines = t.getJSONArray("lines")
                c.optJSONArray("script")?.optJSONObject(lines.length())?.let { lines.put(JSONObject(it.toString())) }
            }
            JSONObject(c, arrayOf("call_id", "extension", "name", "state", "dialed", "connected", "connectedName", "since"))
        })
    }
}
