package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.avrkrdial.data.Api

import org.json.JSONObject

/** Sends the call's disposition and notes back to the server, then moves to the next number. */
private suspend fun saveCampaignResult(
    token: String, campaignContact: JSONObject, outcome: MutableState<String>,
    notes: MutableState<String>, current: JSONObject, awaitingOutcome: MutableState<Boolean>,
    context: Context,
    running: MutableState<JSONObject?>, contact: MutableState<JSONObject?>,
    remaining: MutableIntState, dialed: MutableState<Boolean>, countdown: MutableIntState,
) {
    // Any failure, including a missing "id", only shows a toast; the prompt stays open and the
    // dialer does not advance, so the result can be resent.
    runCatching {
        Api.send(token, "POST", "/app/campaign-contacts/${campaignContact.getLong("id")}/result",
            JSONObject().put("disposition", outcome.value).put("notes", notes.value))
    }.onSuccess {
        // Cleared only after the server accepted the result, before moving on.
        awaitingOutcome.value = false
        powerDialerNext(context, token, running, contact, remaining,
            outcome, notes, dialed, countdown, current)
    }.onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
}
