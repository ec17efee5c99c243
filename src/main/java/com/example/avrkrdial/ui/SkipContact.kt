/*
 * Skips the current power-dialer contact: it records contact ct as no_answer with the note
 * Skipped, then moves campaign c on to its next contact.
 */
package com.example.avrkrdial.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.avrkrdial.data.Api
import org.json.JSONObject

suspend fun skipContact(
    c: JSONObject, token: String, ct: JSONObject, context: Context,
    running: MutableState<JSONObject?>, contact: MutableState<JSONObject?>,
    remaining: MutableIntState, outcome: MutableState<String>,
    notes: MutableState<String>, dialed: MutableState<Boolean>,
    countdown: MutableIntState
) {
    // Report the skipped contact as unanswered; a failed report does not stop the dialer
    runCatching {
        // A missing id in ct makes getLong throw inside runCatching, so that case is ignored as
        // well.
        Api.send(token, "POST", "/app/campaign-contacts/${ct.getLong("id")}/result",
            JSONObject().put("disposition", "no_answer").put("notes", "Skipped")
        )
    }
    // Fetches the next contact and resets outcome, notes, dialed and countdown, or ends the run
    // when none is left.
    powerDialerNext(context, token, running, contact, remaining, outcome,
        notes, dialed, countdown, c)
}
