package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.avrkrdial.data.Api
import org.json.JSONArray
import org.json.JSONObject

private suspend fun saveHours(
    saved: JSONObject, token: String, enabled: MutableState<Boolean>,
    days: MutableState<Set<String>>, start: MutableState<String>, end: MutableState<String>,
    context: Context, hours: MutableState<JSONObject?>, busy: MutableState<Boolean>
) {
    runCatching {
        // Sends days in DAYS order, not set order; days not in DAYS are dropped.
        val sel = DAYS.map { it.first }.filter { days.value.contains(it) }
        val body = JSONObject()
            .put("enabled", enabled.value)
            .put("days", JSONArray(sel))
            .put("start", start.value)
            .put("end", end.value)
            .put("tz_offset", saved.optString("tz_offset", "+05:30"))
        JSONObject(Api.send(token, "PUT", "/company/hours", body))
    }.onSuccess {
        // The server's reply replaces the shown hours.
        hours.value = it
        Toast.makeText(context, "Working hours saved", Toast.LENGTH_SHORT).show()
    }.onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
    // Cleared here on either outcome, though it is never set here.
    busy.value = false
}

// The week as the working-hours screen lists it, Monday first: the key the server stores with its
// label. saveHours sends the selected keys in this order.
val DAYS: List<Pair<String, String>> = listOf(
    "mon" to "Mon", "tue" to "Tue", "wed" to "Wed", "thu" to "Thu",
    "fri" to "Fri", "sat" to "Sat", "sun" to "Sun",
)
