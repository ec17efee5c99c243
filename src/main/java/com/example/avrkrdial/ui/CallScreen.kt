/*
 * Draws the in-call screen from one CallState snapshot and sends call actions to SipEngine. The
 * call phase decides most of the layout: whether the top bar shows the minimize arrow, whether the
 * avatar pulses, which status line cross-fades in, and which set of bottom controls appears. Only
 * two values live in this composition: whether the keypad is open, and the digits typed on it.
 * Everything else is read from c on each recomposition. While the call is live and the speaker is
 * off, a proximity wake lock is held through ProximityScreenOff.
 */
package com.example.avrkrdial.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.data.formatDuration
import com.example.avrkrdial.sip.CallPhase
import com.example.avrkrdial.sip.CallState
import com.example.avrkrdial.sip.SipEngine
import com.example.avrkrdial.ui.theme.CallGreen

/** Holds a proximity wake lock while enabled so the screen turns off near the face;
 *  does nothing on devices without that wake lock level. */
@Composable
private fun ProximityScreenOff(enabled: Boolean) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Keying on enabled means each change disposes the previous effect first, which releases any
    // lock it took, and then builds a new one. Leaving composition runs onDispose too, so no lock
    // outlives the screen.
    androidx.compose.runtime.DisposableEffect(enabled) {
        val pm = context.getSystemService(android.content.Context.POWER_SERVICE)
            as android.os.PowerManager
        @Suppress("DEPRECATION")
        val lock = if (enabled && pm.isWakeLockLevelSupported(
                android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            pm.newWakeLock(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "avrkrdial:proximity").apply { acquire(4 * 60 * 60 * 1000L) }
        } else null
        onDispose { lock?.release() }
    }
}

/**
 * Shows call c. onMinimize is only reachable from the arrow button, and that button only exists
 * when the phase is neither INCOMING nor ENDED.
 */
@Composable
fun CallScreen(c: CallState, onMinimize: () -> Unit) {
    // Both values are remembered per composition and reset if CallScreen leaves it. dtmf only ever
    // grows, one character per keypad press, and nothing here clears it.
    var keypad by remember { mutableStateOf(false) }
    var dtmf by remember { mutableStateOf("") }
    // Screen off near the face while the call is live and the speaker is off.
    ProximityScreenOff(
        c.phase in setOf(CallPhase.CALLING, CallPhase.RINGING, CallPhase.ACTIVE) && !c.speaker)

    AuroraBackground {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // When the arrow is hidden, a touchTarget-sized spacer takes its place. Together with
            // the two weighted spacers and the balancing spacer at the end, this keeps the lock
            // and label centered either way.
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().height(touchTarget)) {
                // no minimize for incoming or ended calls
                if (c.phase != CallPhase.INCOMING && c.phase != CallPhase.ENDED)
                    IconButton(onClick = onMinimize) {
                        Icon(Icons.Rounded.KeyboardArrowDown, "Minimize")
                    }
                else Spacer(Modifier.size(touchTarget))
                Spacer(Modifier.weight(1f))
                Icon(Icons.Rounded.Lock, null, tint = com.example.avrkrdial.ui.theme.TextLow,
                    modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text("Encrypted · Corvalink", color = com.example.avrkrdial.ui.theme.TextLow, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                Spacer(Modifier.size(touchTarget)) // balance the arrow
            }

            Spacer(Modifier.height(24.dp))

            // ringing is true for both outgoing phases and for INCOMING. The pulse is green only
            // for INCOMING and brand blue otherwise.
            val ringing = c.phase in setOf(CallPhase.CALLING, CallPhase.RINGING, CallPhase.INCOMING)
            val pulseColor = if (c.phase == CallPhase.INCOMING) CallGreen else com.example.avrkrdial.ui.theme.BrandBlue
            PulseRings(ringing, pulseColor, 120.dp) {
                // The avatar and headline fall back to the number when the name is empty.
                Avatar(c.name.ifEmpty { c.number }, 120.dp)
            }
            Text(c.name.ifEmpty { c.number }, style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold)
            // The number appears as a subtitle only when a name exists, so it is never printed
            // twice.
            if (c.name.isNotEmpty()) Text(c.number, color = com.example.avrkrdial.ui.theme.TextLow)

            Spacer(Modifier.height(8.dp))
            // A change of phase cross-fades between status lines. Any phase not matched by an
            // earlier branch, INCOMING among them, falls to the else label "Incoming call".
            AnimatedContent(c.phase, label = "phase", transitionSpec = { fadeIn() togetherWith fadeOut() }) { p ->
                when (p) {
                    CallPhase.ACTIVE -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Timer counts up from connectedAt and switches to the on-hold wording and
                        // color while held is true.
                        Timer(c.connectedAt, c.held)
                        RecBadge()
                    }
                    CallPhase.CALLING -> LoadingLabel("Calling")
                    CallPhase.RINGING -> LoadingLabel("Ringing")
                    CallPhase.ENDED -> {
                        // connectedAt > 0 marks a call that was answered. For example, if it is
                        // 125,000 ms before now, formatDuration gets 125. The value is taken when
                        // this branch composes, and no timer refreshes it afterwards.
                        val dur = if (c.connectedAt > 0)
                            " · " + formatDuration((System.currentTimeMillis() - c.connectedAt) / 1000) else ""
                        // Three known causes get friendly text. Normal endings and an empty cause
                        // add nothing, and any other cause is appended as is. With cause "Busy"
                        // and connectedAt 0 the line reads "Call ended · Busy".
                        val why = when (c.cause) {
                            "Rejected" -> " · Declined"
                            "Busy" -> " · Busy"
                            "Not Found" -> " · Number not found"
                            "Canceled", "", "Bye", "Terminated" -> ""
                            else -> " · ${c.cause}"
                        }
                        Text("Call ended$dur$why", color = com.example.avrkrdial.ui.theme.HangupRed, fontSize = 16.sp)
                    }
                    else -> LoadingLabel("Incoming call")
                }
            }

            Spacer(Modifier.weight(1f))

            // Keypad overlay (slides in/out)
            AnimatedVisibility(
                keypad,
                enter = slideInVertically { it / 2 } + fadeIn(),
                exit = slideOutVertically { it / 2 } + fadeOut()
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // maxLines = 1 keeps a long digit string from pushing the key rows down.
                    Text(dtmf, fontSize = 28.sp, maxLines = 1)
                    Spacer(Modifier.height(12.dp))
                    // Four rows of three keys follow the usual phone layout. Each press appends
                    // the character to the on-screen string and sends it through SipEngine.dtmf.
                    // The overlay follows keypad alone, not the phase, so a keypad left open stays
                    // visible if the call leaves ACTIVE.
                    for (row in listOf("123", "456", "789", "*0#")) {
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly) {
                            for (ch in row) {
                                RoundAction(null, ch.toString(), onClick = {
                                    dtmf += ch; SipEngine.dtmf(ch)
                                }, fabSize = 56.dp)
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }

            // Call controls; an ended call only keeps an empty space.
            if (c.phase == CallPhase.ENDED) {

                Spacer(Modifier.height(140.dp))

            } else if (c.phase == CallPhase.INCOMING) {

                // Decline calls SipEngine.hangup, the same call the end-call button makes. Answer
                // calls SipEngine.answer.
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 24.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    RoundAction(Icons.Rounded.CallEnd, "Decline", tint = com.example.avrkrdial.ui.theme.HangupRed,
                        fabSize = 76.dp, contentDescription = "Decline call") { SipEngine.hangup() }
                    // The answer button bounces to draw the eye while the call rings.
                    Bouncing {
                        RoundAction(Icons.Rounded.Call, "Answer", tint = CallGreen,
                            fabSize = 76.dp, contentDescription = "Answer call") { SipEngine.answer() }
                    }
                }
            } else {
                // active gates only the keypad and hold buttons. Mute and speaker stay usable
                // during CALLING and RINGING as well.
                val active = c.phase == CallPhase.ACTIVE
                Row(
                    Modifier.fillMaxWidth()
                        .glass(RoundedCornerShape(28.dp))
                        .padding(vertical = 18.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    RoundAction(Icons.Rounded.MicOff, "Mute", active = c.muted) { SipEngine.toggleMute() }
                    // The label flips between "Keypad" and "Hide" to match the overlay state that
                    // this button toggles locally.
                    RoundAction(Icons.Rounded.Dialpad, if (keypad) "Hide" else "Keypad", active = keypad, enabled = active) { keypad = !keypad }
                    RoundAction(Icons.AutoMirrored.Rounded.VolumeUp, "Speaker", active = c.speaker) { SipEngine.toggleSpeaker() }
                    // Hold reads c.held for its label and highlight, so it only changes after
                    // SipEngine updates the state.
                    RoundAction(Icons.Rounded.Pause, if (c.held) "Resume" else "Hold", active = c.held, enabled = active) { SipEngine.toggleHold() }
                }
                Spacer(Modifier.height(28.dp))
                // The label is empty, so contentDescription alone names the button for
                // accessibility.
                RoundAction(Icons.Rounded.CallEnd, "", tint = com.example.avrkrdial.ui.theme.HangupRed,
                    fabSize = 76.dp, contentDescription = "End call") { SipEngine.hangup() }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

@Composable
private fun Timer(since: Long, held: Boolean) {
    // now starts at composition time. The loop below then moves it forward every 500 ms, so the
    // shown second changes at most half a second late.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keying on since restarts the loop if connectedAt changes. The loop is cancelled when Timer
    // leaves composition, so it only runs while ACTIVE is shown.
    LaunchedEffect(since) { while (true) { now = System.currentTimeMillis(); kotlinx.coroutines.delay(500) } }
    // For example, since 61,500 ms before now gives 61 seconds. The count keeps running through a
    // hold, because held only changes the wording and color.
    val s = formatDuration((now - since) / 1000)
    Text(if (held) "On hold · $s" else s,
        color = if (held) com.example.avrkrdial.ui.theme.BrandBlue else com.example.avrkrdial.ui.theme.CallGreen,
        fontSize = 18.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun LoadingLabel(text: String) {
    val transition = rememberInfiniteTransition(label = "dots")
    // n runs from 0 to 4 over 1400 ms, then restarts. toInt yields 0 to 3 for nearly the whole
    // cycle, and coerceAtMost(3) caps the final instant, so zero to three dots each show for about
    // 350 ms.
    val n by transition.animateFloat(0f, 4f, infiniteRepeatable(tween(1400)), label = "n")
    Text(text + ".".repeat(n.toInt().coerceAtMost(3)), color = com.example.avrkrdial.ui.theme.TextLow, fontSize = 18.sp)
}

@Composable
private fun Bouncing(content: @Composable () -> Unit) {
    val transition = rememberInfiniteTransition(label = "bounce")
    // Reverse mode makes the scale go 1 → 1.1 in 600 ms and then back, a 1.2 s pulse that repeats
    // for as long as the button is shown.
    val s by transition.animateFloat(1f, 1.1f, infiniteRepeatable(tween(600), repeatMode = androidx.compose.animation.core.RepeatMode.Reverse), label = "s")
    Box(Modifier.scale(s)) { content() }
}

@Composable
private fun RecBadge() {
    val t = rememberInfiniteTransition(label = "rec")
    // The dot's alpha swings between 1 and 0.3 every 900 ms. The text beside it stays static.
    val a by t.animateFloat(1f, 0.3f, infiniteRepeatable(tween(900), repeatMode = androidx.compose.animation.core.RepeatMode.Reverse), label = "a")
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
        Box(Modifier.size(8.dp).alpha(a).clip(androidx.compose.foundation.shape.CircleShape)
            .background(com.example.avrkrdial.ui.theme.HangupRed))
        Spacer(Modifier.width(6.dp))
        Text("REC · this call is recorded", color = com.example.avrkrdial.ui.theme.TextLow, fontSize = 12.sp)
    }
}
