package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.avrkrdial.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class StartDialing(
    private val camp: JSONObject,
    private val scope: CoroutineScope,
    private val running: MutableState<JSONObject?>,
    private val context: Context,
    private val token: String,
    private val contact: MutableState<JSONObject?>,
    private val remaining: MutableIntState,
    private val outcome: MutableState<String>,
    private val notes: MutableState<String>,
    private val dialed: MutableState<Boolean>,
    private val countdown: MutableIntState
) : () -> Unit {
    override fun invoke() {
        running.value = camp
        scope.launch {
            powerDialerNext(context, token, running, contact, remaining, outcome,
                notes, dialed, countdown, camp)
        }
    }
}

// Seconds the next contact is shown before the dialer calls it, time enough to skip or stop.
private const val DIAL_COUNTDOWN = 5

/**
 * Fetches campaign camp's next pending contact and makes it the current one: outcome and notes
 * are cleared, the contact is not yet dialed and the countdown starts again. When the campaign has
 * no contact left the run is finished; a failed fetch is toasted and stops the run too.
 */
suspend fun powerDialerNext(
    context: Context, token: String, running: MutableState<JSONObject?>,
    contact: MutableState<JSONObject?>, remaining: MutableIntState, outcome: MutableState<String>,
    notes: MutableState<String>, dialed: MutableState<Boolean>, countdown: MutableIntState,
    camp: JSONObject,
) {
    // The answer is {"contact": {id, phone, name?} or null, "remaining": pending numbers after it}.
    runCatching { Api.getJson(token, "/app/campaigns/${camp.getLong("id")}/next") }
        .onSuccess {
            val next = it.optJSONObject("contact")
            contact.value = next
            remaining.intValue = it.optInt("remaining")
            outcome.value = ""
            notes.value = ""
            dialed.value = false
            countdown.intValue = DIAL_COUNTDOWN
            if (next == null) {
                running.value = null
                Toast.makeText(context, "${camp.getString("name")}: all numbers done", Toast.LENGTH_SHORT).show()
            }
        }
        .onFailure {
            contact.value = null
            running.value = null
            Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
        }
}
