package com.example.avrkrdial.data

import org.json.JSONObject

// Keeps the raw JSON for anything not modeled here.
class Profile(val json: JSONObject) {
    /**
     * Accessors read the JSON on every call; getString throws JSONException when a required key is
     * absent.
     */
    private val user get() = json.getJSONObject("user")
    private val sip get() = json.getJSONObject("sip")
    val name: String get() = user.getString("name")
    val extension: String get() = user.getString("extension")
    val companyName: String get() = user.getJSONObject("company").getString("name")
    val companyCode: String get() = user.getJSONObject("company").getString("code")
    val wss: String get() = sip.getString("wss")
    val domain: String get() = sip.getString("domain")
    val sipUser: String get() = sip.getString("user")
    val sipPassword: String get() = sip.getString("password")
    val displayName: String get() = sip.getString("displayName")
    /**
     * A missing role gives an empty string from optString, so isAdmin is false.
     */
    val isAdmin get() = user.optString("role") == "admin"
    /**
     * Returns the array as serialized JSON text.
     */
    val iceServers: String get() = json.getJSONArray("ice").toString()
    // Firebase client config (null if not configured) — consumed by Push.ensureApp.
    val firebase: JSONObject? get() = json.optJSONObject("firebase")

    companion object {
        // Throws JSONException if user, sip or ice is missing; a stored NULL firebase reads back
        // as null.
        fun from(o: JSONObject) =
            // Copies only the modeled sections; a missing firebase config is stored as JSONObject.NULL.
            Profile(JSONObject()
                .put("user", o.getJSONObject("user"))
                .put("sip", o.getJSONObject("sip"))
                .put("ice", o.getJSONArray("ice"))
                .put("firebase", o.optJSONObject("firebase") ?: JSONObject.NULL))
    }
}
