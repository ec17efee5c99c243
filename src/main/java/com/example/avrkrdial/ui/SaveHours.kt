/*
 * Loads the company's working hours from /company/hours and lets the user turn them on or off,
 * pick open days and type opening and closing times; saving stores them with a PUT. The loaded
 * JSON in hours is the source of every editable field. Each field is remembered with it as key, so
 * when saveHours replaces hours with the server's reply, the fields start over from that reply.
 * Until the first load succeeds the screen draws nothing, and a failed load only shows a toast.
 */
package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The company's working hours (admins): on or off, the open days and the times; Save stores them. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WorkingHours(token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val hours = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        runCatching { Api.getJson(token, "/company/hours") }
            .onSuccess { hours.value = it }
            .onFailure { toastFailure(context, it) }
    }
    // The composable returns early until the hours arrive; a failed load leaves hours null, so the
    // form does not appear.
    val saved = hours.value ?: return
    // The fields start from the shown hours and start again from the server's answer after a save.
    val enabled = remember(saved) { mutableStateOf(saved.optBoolean("enabled")) }
    // getJSONArray throws if "days" is missing. The array becomes a set, so the server's order and
    // any duplicates are dropped here.
    val days = remember(saved) { mutableStateOf(saved.getJSONArray("days").let { a -> (0 until a.length()).map(a::getString).toSet() }) }
    val start = remember(saved) { mutableStateOf(saved.optString("start")) }
    val end = remember(saved) { mutableStateOf(saved.optString("end")) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 8.dp).glass().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Use working hours", modifier = Modifier.weight(1f))
            Switch(enabled.value, { enabled.value = it })
        }
        Text("Open days", color = TextLow, fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((key, label) in DAYS) FilterChip(key in days.value,
                { days.value = if (key in days.value) days.value - key else days.value + key }, label = { Text(label) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(start.value, { start.value = it }, Modifier.weight(1f), label = { Text("Opens (HH:MM)") }, singleLine = true)
            OutlinedTextField(end.value, { end.value = it }, Modifier.weight(1f), label = { Text("Closes (HH:MM)") }, singleLine = true)
        }
        // Times are in the company's offset from UTC, which saving keeps.
        Text("Times are UTC${saved.optString("tz_offset", "+05:30")}", color = TextLow, fontSize = 12.sp)
        GradientButton("Save", loading = busy.value) {
            busy.value = true
            // saved is the object this form was built from, so the offset sent is the one the form
            // displayed.
            scope.launch { saveHours(saved, token, enabled, days, start, end, context, hours, busy) }
        }
    }
}

private suspend fun saveHours(
    saved: JSONObject, token: String, enabled: MutableState<Boolean>,
    days: MutableState<Set<String>>, start: MutableState<String>, end: MutableState<String>,
    context: Context, hours: MutableState<JSONObject?>, busy: MutableState<Boolean>
) {
    runCatching {
        // The order comes from DAYS, not from the set; a selection of {fri, mon} is sent as
        // ["mon","fri"].
        val sel = DAYS.map { it.first }.filter { days.value.contains(it) }
        val body = JSONObject()
            .put("enabled", enabled.value)
            .put("days", JSONArray(sel))
            .put("start", start.value)
            .put("end", end.value)
            .put("tz_offset", saved.optString("tz_offset", "+05:30"))
        // The reply is turned into a JSONObject that becomes the new hours; if that step throws,
        // the failure toast shows and hours keeps its old value.
        JSONObject(Api.send(token, "PUT", "/company/hours", body))
    }.onSuccess {
        // A new hours object changes the remember keys in WorkingHours, so every field resets to
        // what the server stored.
        hours.value = it
        Toast.makeText(context, "Working hours saved", Toast.LENGTH_SHORT).show()
    }.onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
    // Cleared after both outcomes so Save can be pressed again.
    busy.value = false
}

// The week as the working-hours screen lists it, Monday first: the key the server stores with its
// label. saveHours sends the selected keys in this order.
val DAYS: List<Pair<String, String>> = listOf(
    "mon" to "Mon", "tue" to "Tue", "wed" to "Wed", "thu" to "Thu",
    "fri" to "Fri", "sat" to "Sat", "sun" to "Sun",
)
