package com.example.avrkrdial.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Hearing
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.avrkrdial.data.formatDuration
import com.example.avrkrdial.sip.RegState
import com.example.avrkrdial.sip.SipEngine
import com.example.avrkrdial.ui.theme.BrandGreen
import com.example.avrkrdial.ui.theme.CallGreen
import com.example.avrkrdial.ui.theme.TextLow

import org.json.JSONObject

// Item content of the live calls list: one card per active call with spy controls.
internal class LiveItemContent(
    private val items: List<JSONObject>,
    private val reg: State<RegState>,
    private val myCall: State<JSONObject?>,
    private val token: String,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val c = items[index]
        val extension = c.optString("extension")
        // Only the state "Up" counts as answered; every other state is shown as ringing.
        val answered = c.optString("state") == "Up"
        // Spying is offered only while registered, with no call of our own in progress, and only
        // on an answered call; all three spy buttons share this flag.
        val canSpy = reg.value == RegState.REGISTERED && myCall.value == null && answered
        Column(
            Modifier
                .fillMaxWidth()
                .animateItem()
                .glass()
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Status dot is CallGreen once answered and BrandGreen while ringing.
                Box(
                    Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(if (answered) CallGreen else BrandGreen)
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // An empty or missing name falls back to the extension, e.g. extension 201
                    // shows "Ext 201 (201)".
                    Text(
                        "${c.optString("name").ifEmpty { "Ext $extension" }} ($extension)",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The other party is the connected number, or the dialed number when connected
                    // is empty.
                    Text(
                        "${if (answered) "Talking with" else "Ringing"} " +
                            "${c.optString("connected").ifEmpty { c.optString("dialed") }}" +
                            " · ${since(c.optString("since"))}",
                        color = TextLow,
                        fontSize = 12.sp,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // Live transcript toggle — only for answered calls that carry a call_id.
            var showTranscript by remember { mutableStateOf(false) }
            if (answered && c.has("call_id")) {
                SpyButton(
                    icon = Icons.Rounded.Description,
                    label = "Live transcript",
                    enabled = true,
                    onClick = { showTranscript = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                )
            }
            if (showTranscript) {
                // The sheet reads call_id with getString, which throws if the key is absent;
                // showTranscript is only set by the button above, which appears only when call_id
                // exists.
                CallTranscriptSheet(
                    token = token,
                    callId = c.getString("call_id"),
                    title = "${c.optString("name").ifEmpty { "Ext $extension" }} ↔ ${c.optString("connectedName").ifEmpty { c.optString("connected") }}",
                    live = true,
                    onClose = { showTranscript = false },
                )
            }
            // Each button takes weight 1f, so the three split the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SpyButton(
                    Icons.Rounded.Hearing, "Listen", canSpy,
                    Modifier.weight(1f),
                ) { listen(extension) }
                SpyButton(
                    Icons.Rounded.RecordVoiceOver, "Whisper", canSpy,
                    Modifier.weight(1f),
                ) { whisper(extension) }
                SpyButton(
                    Icons.Rounded.Campaign, "Barge", canSpy,
                    Modifier.weight(1f),
                ) { barge(extension) }
            }
        }
    }
}

// Call-monitoring feature codes of the phone system: the code followed by the extension dials
// into that extension's call. Listen hears both sides, whisper talks to the agent only, barge
// joins the call for both.
private const val LISTEN_CODE = "*222"
private const val WHISPER_CODE = "*223"
private const val BARGE_CODE = "*224"

// Each places an ordinary call through SipEngine, so the spy session shows on the call screen and
// ends with its hang-up button.
private fun listen(extension: String) = SipEngine.dial(LISTEN_CODE + extension)

private fun whisper(extension: String) = SipEngine.dial(WHISPER_CODE + extension)

private fun barge(extension: String) = SipEngine.dial(BARGE_CODE + extension)

/**
 * How long a live call has lasted, e.g. "1:05". since is the call's start in epoch seconds, as
 * the live list sends it; a missing or unreadable value gives an empty text.
 */
private fun since(since: String): String =
    since.toLongOrNull()?.let { formatDuration((System.currentTimeMillis() / 1000 - it).coerceAtLeast(0)) }.orEmpty()
