/*
 * Persists the login session and a capped call history in private SharedPreferences. init must run
 * before any other member is used, because prefs is built lazily from the lateinit ctx. init also
 * loads the saved history into the StateFlow. The history lives in memory in _history, newest
 * first, and is rewritten as JSON on every change. Setting session to null clears the token,
 * profile and history but keeps the company code.
 */
package com.example.avrkrdial.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

object Store {
    private lateinit var ctx: Context
    private val prefs by lazy { ctx.getSharedPreferences("avrkrdial", Context.MODE_PRIVATE) }

    fun init(context: Context) {
        // Repeat calls do nothing, so a second init never reloads stored history over newer
        // in-memory changes.
        if (::ctx.isInitialized) return
        // Keeps the application context, so this singleton never holds on to an Activity.
        ctx = context.applicationContext
        _history.value = loadHistory()
    }

    var session: Session?
        get() {
            val t = prefs.getString("token", null) ?: return null
            // If the profile is missing, the `!!` throws inside runCatching. A stored token with
            // an unreadable profile therefore gives a null session instead of a crash.
            val p = runCatching { Profile(JSONObject(prefs.getString("profile", null)!!)) }
                .getOrNull() ?: return null
            return Session(t, p)
        }
        set(s) {
            prefs.edit().apply {
                // Logout keeps companyCode, so lastCompanyCode still works afterwards.
                if (s == null) { remove("token"); remove("profile"); remove("history") }
                else { putString("token", s.token); putString("profile", s.profile.json.toString())
                    putString("companyCode", s.profile.companyCode) }
                apply()
            }
            // The in-memory list is cleared too, so observers see the logout at once.
            if (s == null) _history.value = emptyList()
        }

    /**
     * Returns an empty string if no session was ever saved.
     */
    val lastCompanyCode: String get() = prefs.getString("companyCode", null) ?: ""

    // --- history ---
    private val _history = MutableStateFlow<List<CallRecord>>(emptyList())
    val history: StateFlow<List<CallRecord>> = _history

    fun replaceHistory(list: List<CallRecord>) { _history.value = list.take(MAX_HISTORY); saveHistory() }

    fun addCall(r: CallRecord) {
        // The newest call goes to the front. With 200 entries already stored, adding one drops the
        // oldest, last entry.
        _history.value = (listOf(r) + _history.value).take(MAX_HISTORY)
        saveHistory()
    }

    private fun saveHistory() {
        val arr = JSONArray()
        // The short keys must match those read in loadHistory. The direction is stored by its enum
        // name.
        for (r in _history.value) arr.put(JSONObject()
            .put("n", r.number).put("nm", r.name).put("d", r.direction.name)
            .put("t", r.at).put("s", r.seconds))
        prefs.edit().putString("history", arr.toString()).apply()
    }

    private fun loadHistory(): List<CallRecord> = runCatching {
        // One malformed entry or unknown direction name makes the whole load fall back to an empty
        // list.
        val arr = JSONArray(prefs.getString("history", "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            CallRecord(
                number = o.getString("n"), name = o.optString("nm"),
                direction = Direction.valueOf(o.getString("d")),
                at = o.getLong("t"), seconds = o.getLong("s"))
        }
    }.getOrElse { emptyList() }

    private const val MAX_HISTORY = 200
}
