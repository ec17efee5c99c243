package com.example.avrkrdial.ui

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.CallMade
import androidx.compose.material.icons.automirrored.rounded.CallMissed
import androidx.compose.material.icons.automirrored.rounded.CallReceived
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.data.CallRecord
import com.example.avrkrdial.data.Direction
import com.example.avrkrdial.data.Store
import com.example.avrkrdial.data.formatDuration
import com.example.avrkrdial.sip.RegState
import com.example.avrkrdial.sip.SipEngine
import com.example.avrkrdial.ui.theme.BrandBlue
import com.example.avrkrdial.ui.theme.CallGreen
import com.example.avrkrdial.ui.theme.HangupRed
import com.example.avrkrdial.ui.theme.TextLow

/**
 * The call history: the stored records, refreshed from the server each time the section shows.
 * A tap calls the number back; recordings play in place and transcripts open in a sheet.
 */
@Composable
fun Recents(token: String) {
    val ctx = LocalContext.current
    val history by Store.history.collectAsState()
    val reg by SipEngine.reg.collectAsState()
    val call by SipEngine.call.collectAsState()
    // Calls are placed only while the line is registered and no call is up.
    val canCall = reg == RegState.REGISTERED && call == null
    // The record whose transcript sheet is open, if any.
    var transcriptOf by remember { mutableStateOf<CallRecord?>(null) }

    // The server's list replaces the stored one; a failure keeps what is stored and says why.
    LaunchedEffect(token) {
        runCatching { Api.calls(token) }.onSuccess { Store.replaceHistory(it) }
            .onFailure { toastFailure(ctx, it, Api.errorMessage(it, ctx)) }
    }

    if (history.isEmpty()) { EmptyState("No calls yet", "Calls you make and receive show here."); return }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 16.dp)) {
        items(history) { r -> RecentRow(token, r, canCall) { transcriptOf = r } }
    }
    // A finished call's transcript, loaded once, with its analysis.
    transcriptOf?.let { r ->
        CallTranscriptSheet(token, r.uniqueid, r.name.ifEmpty { r.number }, live = false) { transcriptOf = null }
    }
}

/** One call: direction, who, when and how long, its sentiment, recording and transcript. */
@Composable
private fun RecentRow(token: String, r: CallRecord, canCall: Boolean, onTranscript: () -> Unit) {
    val (icon, color, label) = when (r.direction) {
        Direction.OUT -> Triple(Icons.AutoMirrored.Rounded.CallMade, BrandBlue, "Outgoing call")
        Direction.IN -> Triple(Icons.AutoMirrored.Rounded.CallReceived, CallGreen, "Incoming call")
        Direction.MISSED -> Triple(Icons.AutoMirrored.Rounded.CallMissed, HangupRed, "Missed call")
    }
    Row(
        Modifier.fillMaxWidth().glass().clickable(enabled = canCall) { SipEngine.dial(r.number) }.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, label, tint = color)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.name.ifEmpty { r.number }, Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.titleMedium, maxLines = 1)
                SentimentPill(r.sentiment)
            }
            // The number under a known name, when it was, and how long it lasted (a missed call
            // has no duration).
            val parts = listOfNotNull(
                r.number.takeIf { r.name.isNotEmpty() },
                DateUtils.getRelativeTimeSpanString(r.at).toString(),
                formatDuration(r.seconds).takeIf { r.direction != Direction.MISSED },
            )
            Text(parts.joinToString(" · "), color = TextLow, fontSize = 13.sp, maxLines = 1)
        }
        if (r.recording) RecordingButton(token, r.uniqueid)
        if (r.transcript) {
            Box(Modifier.size(touchTarget).clip(CircleShape).clickable(onClick = onTranscript), Alignment.Center) {
                Icon(Icons.Rounded.Description, "Transcript", tint = TextLow)
            }
        }
    }
}
