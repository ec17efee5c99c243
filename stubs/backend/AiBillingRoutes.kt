// Stand-in for the backend's admin paths for AI webhook tools and billing: the company's tools kept
// in data["ai_tools"] (listed, created, updated, switched on or off, deleted), and the billing
// answer built from data["billing"] (licence, prices, issued invoices) and the stored calls in
// data["calls"]. Nothing here takes a payment: invoices stay due unless a test calls
// markInvoicePaid.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

/** The tool fields that the app's editor sends and reads back; nothing else of a body is stored. */
private val TOOL_FIELDS = listOf("name", "description", "method", "url", "timeout_s", "for_receptionist",
    "for_assistant", "no_interrupt", "headers", "params")

internal fun BackendStub.aiBillingRoutes() {
    val tools = data.getJSONArray("ai_tools")
    // These are company settings: admins only.
    fun admin(method: String, path: String, h: (BackendStub.Req) -> Any) = route(method, path) { r ->
        if (r.user!!.getString("role") != "admin") throw BackendStub.Fail(403, "Only admins can do this")
        h(r)
    }
    // The signed-in user's company's tools, and the one the path's id names.
    fun mine(r: BackendStub.Req) = tools.objs().filter { it.getString("company") == r.user!!.getString("company") }
    fun tool(r: BackendStub.Req) = mine(r).firstOrNull { it.optString("id") == r.params["id"] }
        ?: throw BackendStub.Fail(404, "No such tool")
    // Copies the editor's fields into [t] once they pass its checks: a name, a description and a
    // URL, and a name no other tool of the company has (the AI calls a tool by its name).
    fun store(r: BackendStub.Req, t: JSONObject): JSONObject {
        val b = r.body
        if (listOf("name", "description", "url").any { b.optString(it).isBlank() })
            throw BackendStub.Fail(400, "A tool needs a name, a description and a URL")
        val name = b.getString("name").trim()
        if (mine(r).any { it !== t && it.getString("name") == name })
            throw BackendStub.Fail(409, "A tool named $name already exists")
        TOOL_FIELDS.filter { b.has(it) }.forEach { t.put(it, b.get(it)) }
        return t.put("name", name)
    }

    admin("GET", "/company/ai-tools") { r -> JSONArray(mine(r)) }
    // A new tool gets the next id and starts switched off.
    admin("POST", "/company/ai-tools") { r ->
        val id = nextId(tools)
        store(r, JSONObject().put("id", id).put("company", r.user!!.getString("company")).put("enabled", false))
            .also { tools.put(it) }
    }
    admin("PATCH", "/company/ai-tools/{id}") { r -> store(r, tool(r)) }
    admin("POST", "/company/ai-tools/{id}/toggle") { r -> tool(r).let { it.put("enabled", !it.optBoolean("enabled")) } }
    admin("DELETE", "/company/ai-tools/{id}") { r ->
        val t = tool(r)
        tools.remove((0 until tools.length()).first { tools.getJSONObject(it) === t })
        JSONObject().put("ok", true)
    }

    val billing = data.getJSONObject("billing")
    admin("GET", "/company/billing") { r ->
        // Links point back at this server, by the address the app reached it on.
        val base = "http://" + r.ex.requestHeaders.getFirst("Host")
        val lic = billing.getJSONObject("license")
        val prices = billing.getJSONObject("prices")
        // Outside minutes: the company's calls this month with numbers that are not its extensions,
        // every started minute counted ("at" is in milliseconds, as the app stores it).
        val team = team(r.user!!)
        val exts = team.map { it.getString("extension") }
        val month = YearMonth.now()
        val minutes = (data.optJSONArray("calls")?.objs() ?: emptyList())
            .filter { c -> team.any { it.getInt("id") == c.optInt("user_id") } }
            .filter { YearMonth.from(Instant.ofEpochMilli(it.optLong("at")).atZone(ZoneId.systemDefault())) == month }
            .filter { it.optString("number") !in exts }
            .sumOf { (it.optLong("seconds") + 59) / 60 }
        // The licensed seats plus the outside minutes, with GST on top.
        val estimate = (lic.getInt("max_users") * lic.getDouble("price_per_user") + minutes * prices.getDouble("per_minute")) *
            (1 + prices.getDouble("gst"))
        // Newest first; an unpaid invoice that a newer one followed is overdue and suspends calling.
        val invoices = billing.getJSONArray("invoices").objs().sortedByDescending { it.getLong("id") }
        val overdue = invoices.drop(1).firstOrNull { !it.optBoolean("paid") }
        JSONObject()
            .put("license", lic)
            .put("usage", JSONObject().put("minutes", minutes).put("estimate", estimate))
            .put("export", JSONObject().put("calls", "$base/company/billing/export/calls.csv")
                .put("invoices", "$base/company/billing/export/invoices.csv"))
            .put("invoices", JSONArray(invoices.map { v ->
                val id = v.getLong("id")
                val paid = v.optBoolean("paid")
                JSONObject().put("id", id).put("number", v.getString("number")).put("period", v.getString("period"))
                    .put("total", v.getDouble("total")).put("status", if (paid) "paid" else "due")
                    .put("download", "$base/company/billing/invoices/$id.csv")
                    // Only a due invoice can be paid.
                    .apply { if (!paid) put("pay_url", "$base/company/billing/invoices/$id/pay") }
            }))
            .apply { overdue?.let { put("suspended", "Calling suspended: ${it.getString("number")} is overdue") } }
    }
}

/** Marks invoice [id] paid, as a payment would. Only tests call this: nothing here can pay. */
fun BackendStub.markInvoicePaid(id: Long) = synchronized(this) {
    data.getJSONObject("billing").getJSONArray("invoices").objs().first { it.getLong("id") == id }.put("paid", true)
}
