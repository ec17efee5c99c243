package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.avrkrdial.data.Api
import com.example.avrkrdial.sip.CallPhase
import com.example.avrkrdial.sip.RegState
import com.example.avrkrdial.sip.SipEngine
import com.example.avrkrdial.ui.theme.CallGreen
import com.example.avrkrdial.ui.theme.HangupRed
import com.example.avrkrdial.ui.theme.StatusAmber
import com.example.avrkrdial.ui.theme.TextLow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The power dialer's run: the campaign being dialed, its current contact and how far its call
 * got. It lives outside the section because the call screen takes the place of home (and of this
 * section) while a number is on the line, and the run must still be there when home returns.
 */
private object DialerState {
    val running = mutableStateOf<JSONObject?>(null)
    val contact = mutableStateOf<JSONObject?>(null)
    val remaining = mutableIntStateOf(0)
    val outcome = mutableStateOf("")
    val notes = mutableStateOf("")
    val dialed = mutableStateOf(false)
    val countdown = mutableIntStateOf(0)
    // Set once the dialed call is over, until its result is accepted (saveCampaignResult).
    val awaitingOutcome = mutableStateOf(false)
}

/**
 * The Power dialer section: the user's campaigns with numbers left (GET /app/campaigns), each with
 * its Start button (PowerDialerItemContent); a started run shows its panel in their place until it
 * is stopped or no number is left.
 */
@Composable
fun PowerDialer(token: String) {
    with(DialerState) {
        val context = LocalContext.current
        // The section's scope runs the run's calls to the server, so they outlive the list's rows.
        val scope = rememberCoroutineScope()
        val regState = SipEngine.reg.collectAsState()
        var camps by remember { mutableStateOf<List<JSONObject>?>(null) }
        var error by remember { mutableStateOf("") }
        // The list is read when the section opens and again when a run ends, for fresh counts.
        LaunchedEffect(running.value == null) {
            if (running.value == null) runCatching { Api.getArray(token, "/app/campaigns").objs() }
                .onSuccess { camps = it; error = "" }
                .onFailure { error = it.message.orEmpty() }
        }
        val camp = running.value
        val list = camps
        when {
            camp != null -> DialerPanel(token, scope, context, camp)
            list == null -> Text(error.ifEmpty { "Loading…" }, color = TextLow, modifier = Modifier.padding(16.dp))
            list.isEmpty() -> EmptyState("No numbers to dial", "Campaigns you dial for show here while they have numbers left.")
            else -> {
                val row = PowerDialerItemContent(list, scope, token, context, running, contact, remaining, outcome, notes, dialed, countdown, regState)
                LazyColumn(contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(list.size, key = PowerDialerItemKey({ it.getLong("id") }, list),
                        contentType = PowerDialerContentType(PowerDialerNullContentType, list)) { i -> row(this, i) }
                }
            }
        }
    }
}

// The outcomes a call can end with, as the server stores them and as the chips read.
private val OUTCOMES = listOf(
    "interested" to "Interested", "hot" to "Hot", "callback" to "Call back",
    "not_interested" to "Not interested", "no_answer" to "No answer",
)

/**
 * The running campaign [camp]: its current contact with the countdown, then the call, then the
 * outcome prompt with notes; Skip before the call, Stop at any time.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DialerPanel(token: String, scope: CoroutineScope, context: Context, camp: JSONObject) {
    with(DialerState) {
        val ct = contact.value
        // Set while a Skip or a result is on its way to the server, so nothing is dialed meanwhile.
        var moving by remember { mutableStateOf(false) }
        // For each contact: count down, wait for a registered line with no call up, then dial; once
        // the call is over, ask for its outcome. Coming back from the call screen skips to the wait.
        LaunchedEffect(ct, moving) {
            if (ct == null || moving) return@LaunchedEffect
            if (!dialed.value) {
                while (countdown.intValue > 0) { delay(1000); countdown.intValue-- }
                SipEngine.reg.first { it == RegState.REGISTERED }
                SipEngine.call.first { it == null }
                SipEngine.dial(ct.getString("phone"))
                dialed.value = true
            }
            SipEngine.call.first { it == null || it.phase == CallPhase.ENDED }
            awaitingOutcome.value = true
        }
        Column(Modifier.fillMaxWidth().glass().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(camp.getString("name"), style = MaterialTheme.typography.titleMedium)
            if (ct == null) Text("Loading…", color = TextLow) else {
                val name = ct.optString("name").ifBlank { ct.getString("phone") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(name, 44.dp); Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(name, fontWeight = FontWeight.SemiBold)
                        Text("${ct.getString("phone")} · ${remaining.intValue} more after this", color = TextLow, fontSize = 12.sp)
                    }
                }
                when {
                    awaitingOutcome.value -> {
                        Text("How did the call go?")
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for ((k, label) in OUTCOMES) FilterChip(selected = outcome.value == k, onClick = { outcome.value = k }, label = { Text(label) })
                        }
                        OutlinedTextField(notes.value, { notes.value = it }, Modifier.fillMaxWidth(), label = { Text("Notes") })
                        // A failed send keeps the prompt open (saveCampaignResult toasts why), to be sent again.
                        GradientButton("Save and next", loading = moving, enabled = outcome.value.isNotEmpty()) {
                            moving = true
                            scope.launch {
                                saveCampaignResult(token, ct, outcome, notes, camp, awaitingOutcome, context, running, contact, remaining, dialed, countdown)
                                moving = false
                            }
                        }
                    }
                    !dialed.value -> Text(if (countdown.intValue > 0) "Calling in ${countdown.intValue}…" else "Waiting for the line…", color = CallGreen)
                    else -> Text("On the call…", color = TextLow)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (ct != null && !dialed.value) SmallAction("Skip", Icons.Rounded.SkipNext, StatusAmber) {
                    moving = true
                    scope.launch {
                        skipContact(camp, token, ct, context, running, contact, remaining, outcome, notes, dialed, countdown)
                        moving = false
                    }
                }
                // Stop ends the run where it is; the current number stays pending for the next run.
                SmallAction("Stop", Icons.Rounded.Stop, HangupRed) { running.value = null; contact.value = null; awaitingOutcome.value = false }
            }
        }
    }
}

/**
 * Draws one row of items: name, pending count, and a call button.
 */
private class PowerDialerItemContent(
    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val token: String,
    private val context: Context,
    private val running: MutableState<JSONObject?>,
    private val contact: MutableState<JSONObject?>,
    private val remaining: MutableIntState,
    private val outcome: MutableState<String>,
    private val notes: MutableState<String>,
    private val dialed: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val regState: State<RegState>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val c = items[index]
        Row(Modifier.fillMaxWidth().glass().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // getString throws if "name" is absent, failing this composition.
                Text(c.getString("name"), style = MaterialTheme.typography.titleMedium)
                // optInt yields 0 when "pending" is absent or not numeric, so the row reads "0
                // numbers left".
                Text("${c.optInt("pending")} numbers left", color = TextLow, fontSize = 12.sp)
            }
            // Only these four values rebuild the action; swapping a state holder alone keeps the
            // old one.
            val onClick = remember(c, scope, token, context) {
                StartDialing(c, scope, running, context, token, contact, remaining, outcome, notes, dialed, countdown)
            }
            // Calls are possible only while SIP registration is REGISTERED.
            Button(
                onClick = onClick,
                enabled = regState.value == RegState.REGISTERED,
                colors = ButtonDefaults.buttonColors(containerColor = CallGreen),
            ) { Text("Start") }
        }
    }
}

/**
 * Maps an index to its item's key; index must lie within items.
 */
private class PowerDialerItemKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Maps an index to its item's content type; null means untyped.
 */
private class PowerDialerContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/** Default content type: every item gets none. */
private data object PowerDialerNullContentType : (Any) -> Any? {
    /**
     * A null content type puts every item in the same type.
     */
    override fun invoke(item: Any): Any? = null
}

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
