package com.example.avrkrdial.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.avrkrdial.data.Api
import com.example.avrkrdial.sip.SipEngine
import com.example.avrkrdial.ui.theme.BrandBlue
import com.example.avrkrdial.ui.theme.BrandGreen
import com.example.avrkrdial.ui.theme.CallGreen
import com.example.avrkrdial.ui.theme.HangupRed
import com.example.avrkrdial.ui.theme.StatusAmber
import com.example.avrkrdial.ui.theme.TextLow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Renders one lead card. The state holders are owned by the caller, and every card writes into the
 * same ones.
 */
internal class LeadCard(
    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val token: String,
    private val admin: Boolean,
    private val transcript: MutableState<String?>,
    private val assigning: MutableState<JSONObject?>,
    private val reload: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be within items; the lazy list's item count is expected to match
        // items.size.
        val lead = items[index]
                        val interest = lead.optString("lead_interest")
                        // optString gives the text "null" for a JSON null, so both blank and
                        // "null" count as absent. The name falls back from lead_name to name to
                        // phone, and getString throws if phone is missing.
                        val name = lead.optString("lead_name").takeIf { it.isNotBlank() && it != "null" }
                            ?: lead.optString("name").takeIf { it.isNotBlank() && it != "null" } ?: lead.getString("phone")
                        Column(Modifier.fillMaxWidth().animateItem().glass().padding(14.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Avatar(name, 40.dp); Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(name, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                                    Text("${lead.getString("phone")} · ${lead.optString("campaign_name")}", fontSize = 12.sp, color = TextLow, maxLines = 1)
                                }
                                if (interest.isNotBlank() && interest != "null") {
                                    // An interest with no entry in INTEREST_COLOR is still shown,
                                    // in TextLow.
                                    Pill(interestLabel(interest), INTEREST_COLOR[interest] ?: TextLow)
                                }
                                lead.optString("sentiment").takeIf { it.isNotBlank() && it != "null" }?.let { SentimentPill(it) }
                            }
                            lead.optString("ai_summary").takeIf { it.isNotBlank() && it != "null" }?.let {
                                Spacer(Modifier.height(8.dp)); Text(it, fontSize = 14.sp)
                            }
                            lead.optString("callback_at").takeIf { it.isNotBlank() && it != "null" }?.let {
                                Text("Call back: $it", fontSize = 13.sp, color = BrandGreen)
                            }
                            // For example, this reads "Transferred live to Ana · Assigned: Raj ·
                            // Won", or just "Unassigned" when nothing else is set.
                            val owner = buildString {
                                lead.optString("transferred_name").takeIf { it.isNotBlank() && it != "null" }?.let { append("Transferred live to $it · ") }
                                val assigned = lead.optString("assigned_name").takeIf { it.isNotBlank() && it != "null" }
                                append(if (assigned != null) "Assigned: $assigned" else "Unassigned")
                                lead.optString("lead_status").takeIf { it.isNotBlank() && it != "null" }?.let {
                                    // Only the first character is capitalised, so "won" becomes
                                    // "Won".
                                    append(" · ${it.replaceFirstChar { c -> c.uppercase() }}")
                                }
                            }
                            Text(owner, fontSize = 12.sp, color = TextLow, modifier = Modifier.padding(top = 6.dp))
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                SmallAction("Call", Icons.Rounded.Call, CallGreen) { callLead(lead) }
                                // Only a numeric 1 shows the button. A missing flag reads as 0.
                                if (lead.optInt("has_transcript") == 1) SmallAction("Transcript", Icons.Rounded.Description, BrandBlue) { openTranscript(scope, token, lead, transcript) }
                                // The "lead-<id>" key keeps each card's recording separate.
                                // getLong throws if id is absent.
                                if (lead.optInt("has_recording") == 1) RecordingButton(token, "lead-${lead.getLong("id")}", "/leads/${lead.getLong("id")}/recording")
                                Spacer(Modifier.weight(1f))
                                if (admin) {
                                    // Passes the whole lead object to the caller's assigning
                                    // state.
                                    TextButton(onClick = { assigning.value = lead }) { Text("Assign") }
                                } else {
                                    // Offer up to two status changes other than the lead's current status
                                    listOf("contacted" to "Contacted", "won" to "Won", "lost" to "Lost")
                                        .filter { it.first != lead.optString("lead_status") }.take(2)
                                        .forEach { (k, label) -> TextButton(onClick = { setStatus(scope, token, lead, k, reload) }) { Text(label) } }
                                }
                            }
                        }
                    
    }
}

// The colour of each lead interest the AI call analysis gives; the hotter the lead, the warmer
// the colour. Campaign totals count the "hot" and "interested" ones.
private val INTEREST_COLOR: Map<String, Color> = mapOf(
    "hot" to HangupRed,
    "interested" to StatusAmber,
    "callback" to BrandBlue,
    "not_interested" to TextLow,
)

// The interest as shown on the card, e.g. "not_interested" reads "Not interested" and "hot" reads
// "Hot".
private fun interestLabel(interest: String): String =
    interest.replace('_', ' ').replaceFirstChar { it.uppercase() }

// Calls the lead's number from the softphone; the call screen takes over from there.
private fun callLead(lead: JSONObject) {
    SipEngine.dial(lead.getString("phone"))
}

/**
 * Opens the transcript sheet (CallTranscriptSheet) of the lead's call. The lead card carries no
 * call id, so the lead's own record is read for it; [transcript] then holds that call id until the
 * sheet is closed. A failed read leaves the sheet closed.
 */
private fun openTranscript(scope: CoroutineScope, token: String, lead: JSONObject, transcript: MutableState<String?>) {
    scope.launch {
        runCatching { Api.getJson(token, "/app/leads/${lead.getLong("id")}") }
            .onSuccess { transcript.value = it.getString("call_id") }
    }
}

// Moves the agent's lead to a new status ("contacted", "won", "lost"), then reloads the list so
// the card shows it. A failed change leaves the card as it was.
private fun setStatus(scope: CoroutineScope, token: String, lead: JSONObject, status: String, reload: MutableIntState) {
    scope.launch {
        runCatching { Api.send(token, "PATCH", "/app/leads/${lead.getLong("id")}", JSONObject().put("status", status)) }
            .onSuccess { reload.intValue++ }
    }
}
