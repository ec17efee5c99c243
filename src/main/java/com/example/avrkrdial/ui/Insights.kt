/*
 * Builds the call-statistics screen. Insights fetches a dashboard JSON for the chosen day range
 * through Api.getJson and lays it out as stat tiles, a stacked per-day bar chart and, for admins,
 * team and license tiles plus a per-user leaderboard. Segmented drives the range, and each change
 * restarts the fetch while the last loaded data stays shown. DayBars and RankBars each read a
 * JSONArray of per-day or per-user objects and scale every bar against the largest total.
 * RecordingButton toggles a MediaPlayer held in remembered state and hands the first load to
 * downloadRecording.
 */
package com.example.avrkrdial.ui

import android.media.MediaPlayer
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.BrandBlue
import com.example.avrkrdial.ui.theme.NightSurfaceHigh
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Series colors for the charts: answered and missed calls.
val SeriesAnswered = Color(0xFF3987E5)
val SeriesMissed = Color(0xFFD95926)

/**
 * Stats from /app/dashboard (or /company/dashboard for admins), with
 * animated, tap-to-inspect, accessible charts.
 */
@Composable
fun Insights(token: String, admin: Boolean) {
    // Only 7, 30 or 90 are set through the selector; any other value would make indexOf return -1
    // and leave no segment highlighted.
    var days by remember { mutableIntStateOf(7) }
    // Null until the first successful fetch and never reset to null, so the spinner shows only
    // before the first load.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    // Keyed on days, so a range change cancels the running fetch and starts a new one; error is
    // cleared first so an old message does not sit beside fresh data.
    LaunchedEffect(days) {
        error = ""
        val path = if (admin) "/company/dashboard?days=$days" else "/app/dashboard?days=$days"
        // On failure data is kept, so the previous range stays on screen under the message. A fetch
        // cancelled by a newer range is no failure.
        runCatching { Api.getJson(token, path) }.onSuccess { data = it }
            .onFailure { if (it !is CancellationException) error = it.message ?: "Request failed" }
    }
    // Copied to a local val because a delegated property cannot be smart-cast, and the else branch
    // needs it as non-null.
    val d = data
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Segmented range selector.
        Segmented(
            options = listOf("7 days", "30 days", "90 days"),
            selected = listOf(7, 30, 90).indexOf(days),
            onSelect = { days = listOf(7, 30, 90)[it] },
        )
        if (error.isNotEmpty()) Text(error, color = TextLow)
        if (d == null) {
            Box(Modifier.fillMaxWidth().height(200.dp), Alignment.Center) {
                CircularProgressIndicator(color = BrandBlue)
            }
        } else {
            // getJSONObject throws if "today" or "period" is missing, while optInt yields 0 for
            // any absent count, so missing numbers show as 0.
            val today = d.getJSONObject("today")
            val period = d.getJSONObject("period")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile("Calls today", "${today.optInt("calls_today")}", "${today.optInt("answered_today")} answered", Modifier.weight(1f))
                StatTile("Missed today", "${today.optInt("missed_today")}", "not answered", Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile("Calls · ${days}d", "${period.optInt("calls")}", "${period.optInt("answered")} answered", Modifier.weight(1f))
                // Talk time is shown in whole minutes with an "m" suffix, e.g. 125 becomes "125m".
                StatTile("Talk time", "${period.optInt("talk_minutes")}m", "last $days days", Modifier.weight(1f))
            }
            if (admin) {
                // kpis and license are read only on the admin path, where the company dashboard
                // must include both objects.
                val kpis = d.getJSONObject("kpis")
                val license = d.getJSONObject("license")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Shown as used over allowed seats, e.g. users 4 and max_users 10 gives
                    // "4/10".
                    StatTile("Team", "${kpis.optInt("users")}/${kpis.optInt("max_users")}", "${kpis.optInt("online")} online now", Modifier.weight(1f))
                    StatTile("License", license.optString("plan_name"), "until ${license.optString("expires_at")}", Modifier.weight(1f))
                }
            }

            // Sentiment strip; hidden entirely when all counts are zero.
            val sentiment = d.optJSONObject("sentiment")
            // optJSONObject returns null when sentiment is absent, so the total falls back to 0
            // and the row is skipped as well.
            val sentTotal = sentiment?.let {
                it.optInt("positive") + it.optInt("neutral") + it.optInt("negative")
            } ?: 0
            if (sentiment != null && sentTotal > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatTile("Positive", "${sentiment.optInt("positive")}", "calls", Modifier.weight(1f))
                    StatTile("Neutral", "${sentiment.optInt("neutral")}", "calls", Modifier.weight(1f))
                    StatTile("Negative", "${sentiment.optInt("negative")}", "calls", Modifier.weight(1f))
                }
            }

            // by_day is required in every response; by_user is read only for admins.
            Card(title = "Calls per day") { DayBars(d.getJSONArray("by_day")) }
            if (admin) Card(title = "Calls by team member") { RankBars(d.getJSONArray("by_user")) }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Accessible segmented control: selected state conveyed by fill AND a11y semantics. */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Each option gets an equal share of the width through weight(1f).
    Row(
        Modifier.fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
            .background(NightSurfaceHigh).padding(4.dp),
    ) {
        options.forEachIndexed { i, label ->
            val on = i == selected
            Box(
                Modifier.weight(1f).clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                    .background(if (on) BrandBlue else Color.Transparent)
                    .heightIn(min = touchTarget)
                    .clickable(role = Role.Tab) { onSelect(i) }
                    .semantics { this.selected = on },
                Alignment.Center,
            ) {
                Text(label, color = if (on) Color.White else TextLow, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/**
 * Shows an uppercased label, a large value and a caption; value and caption are cut to one line,
 * so a long plan name or expiry string is clipped.
 */
@Composable
fun StatTile(label: String, value: String, sub: String, modifier: Modifier = Modifier) {
    Column(modifier.glass().padding(14.dp)) {
        Text(label.uppercase(), color = TextLow, fontSize = 11.sp, letterSpacing = 1.sp)
        Text(value, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(sub, color = TextLow, fontSize = 12.sp, maxLines = 1)
    }
}

/**
 * Full-width titled panel; content is emitted into this Column, so DayBars' legend, readout and
 * canvas stack vertically under the title.
 */
@Composable
fun Card(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/** Stacked day bars (answered / missed) on a baseline, animated grow-in,
 *  a tap-to-inspect detail row, and a content description for screen readers. */
@Composable
private fun DayBars(rows: JSONArray) {
    // The early return also keeps items.lastIndex (-1) and items[picked] from being used on an
    // empty list.
    if (rows.length() == 0) { Text("No calls in this period yet", color = TextLow); return }
    val items = (0 until rows.length()).map { rows.getJSONObject(it) }
    // Starts on the last day and resets whenever a new fetch delivers a new rows array.
    var picked by remember(rows) { mutableIntStateOf(items.lastIndex) }
    // Floored at 1 so a range where every total is 0 does not divide by zero.
    val max = (items.maxOf { it.optInt("total") }).coerceAtLeast(1)
    // Re-remembered per rows, so each new fetch restarts the grow-in from 0 over 700 ms; every bar
    // height is multiplied by grow.value, so all bars rise together.
    val grow = remember(rows) { Animatable(0f) }
    LaunchedEffect(rows) { grow.animateTo(1f, tween(700)) }

    // Legend (color + text label).
    Row(verticalAlignment = Alignment.CenterVertically) {
        Legend(SeriesAnswered, "Answered")
        Spacer(Modifier.width(14.dp))
        Legend(SeriesMissed, "Missed")
    }

    // Inspection readout (tap a bar).
    val p = items[picked]
    // Readout for the picked day: day label, total calls, answered calls and minutes, separated by
    // dots.
    Text(
        "${p.optString("day")} · ${p.optInt("total")} calls · ${p.optInt("answered")} answered · ${p.optInt("minutes")} min",
        color = TextLow, fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp),
    )

    // joinToString uses ", " by default, so the description reads each day in order for screen
    // readers.
    val desc = items.joinToString { "${it.optString("day")}: ${it.optInt("total")} calls, ${it.optInt("answered")} answered" }
    Canvas(
        Modifier.fillMaxWidth().height(160.dp)
            .semantics { contentDescription = "Calls per day. $desc" }
            .pointerInput(items) {
                // Maps the tap x to a slot, e.g. width 300 px with 10 days and a tap at x 145
                // gives 145/300*10 = 4.83, index 4; coerceIn catches taps on the exact edges.
                // pointerInput is keyed on items so the handler restarts with a new list.
                detectTapGestures { off ->
                    picked = ((off.x / size.width) * items.size).toInt().coerceIn(0, items.lastIndex)
                }
            }
    ) {
        val h = size.height
        val w = size.width
        val slot = w / items.size
        // Bar width is the slot minus 6dp, clamped between 3dp and 26dp, so 90-day ranges still
        // draw visible bars and 7-day bars do not grow too wide.
        val bw = (slot - 6.dp.toPx()).coerceIn(3.dp.toPx(), 26.dp.toPx())
        val gap = 2.dp.toPx()
        // Subtle baseline.
        drawLine(Color.White.copy(alpha = 0.08f), Offset(0f, h), Offset(w, h))
        items.forEachIndexed { i, o ->
            val x = i * slot + (slot - bw) / 2f
            val tot = o.optInt("total") * grow.value
            val ans = o.optInt("answered") * grow.value
            // Heights scale to the tallest day: with h 160 px, max 20, total 10 and answered 6 at
            // full grow, totalH is 80 and answeredH is 48.
            val answeredH = h * ans / max
            val totalH = h * tot / max
            // The picked bar is drawn opaque and the others at 0.75 alpha to mark the selection.
            val selAlpha = if (i == picked) 1f else 0.75f
            // Answered — bottom segment; rounded only when nothing is stacked above it.
            if (answeredH > 0f) {
                drawRoundRect(
                    color = SeriesAnswered.copy(alpha = selAlpha),
                    topLeft = Offset(x, h - answeredH),
                    size = Size(bw, answeredH),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(if (totalH > answeredH) 0f else 4.dp.toPx()),
                )
            }
            // Missed — its own segment stacked on top of the answered one.
            val missedH = totalH - answeredH - if (answeredH > 0f) gap else 0f
            // missedH takes away the 2dp gap only when an answered segment exists; with the
            // numbers above it is 80 − 48 − gap, and a day with no missed calls or a sliver
            // thinner than the gap draws no missed segment.
            if (missedH > 0f) {
                drawRoundRect(
                    color = SeriesMissed.copy(alpha = selAlpha),
                    topLeft = Offset(x, h - totalH),
                    size = Size(bw, missedH),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(4.dp.toPx()),
                )
            }
        }
    }
}

@Composable
private fun Legend(color: Color, label: String) {
    // Small rounded swatch followed by its text label, so the series is named by text as well as
    // by colour.
    Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(color))
    Spacer(Modifier.width(6.dp))
    Text(label, color = TextLow, fontSize = 12.sp)
}

/** Horizontal leaderboard. Each row animates its bar fill to its share. */
@Composable
private fun RankBars(rows: JSONArray) {
    if (rows.length() == 0) { Text("No team members yet", color = TextLow); return }
    val items = (0 until rows.length()).map { rows.getJSONObject(it) }
    // Floored at 1 so an all-zero leaderboard does not divide by zero.
    val max = (items.maxOf { it.optInt("total") }).coerceAtLeast(1)
    // frac targets total/max, e.g. max 40 and total 10 gives 0.25; the bar animates when a later
    // fetch changes that share.
    items.forEach { o ->
        val frac by animateFloatAsState(
            targetValue = (o.optInt("total").toFloat() / max.toFloat()),
            animationSpec = tween(700), label = "rank",
        )
        Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            // Name and extension sit in a fixed 130dp column on one line so every bar starts at
            // the same x.
            Text("${o.optString("name")} (${o.optString("extension")})",
                modifier = Modifier.width(130.dp), color = TextLow, fontSize = 13.sp, maxLines = 1)
            Box(Modifier.weight(1f).height(10.dp)) {
                // A share of at least 0.005 keeps a sliver visible for members with zero calls.
                Box(Modifier.fillMaxWidth(frac.coerceAtLeast(0.005f)).height(10.dp)
                    .clip(RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp)).background(SeriesAnswered))
            }
            Text("${o.optInt("total")}", modifier = Modifier.width(36.dp).padding(start = 8.dp), fontSize = 13.sp)
        }
    }
}

/**
 * Play / pause button for a call recording, fetched with the bearer token
 * from [path]. Material icon with an accessibility label.
 */
@Composable
fun RecordingButton(token: String, uniqueid: String, path: String = "/recordings/$uniqueid") {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // player, playing and loading are kept as MutableState objects so they can be passed whole to
    // downloadRecording, which updates them.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val playing = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }

    // Leaving composition or a change of uniqueid releases the player and clears it, so the next
    // tap downloads again; runCatching keeps a failing release from escaping onDispose.
    DisposableEffect(uniqueid) { onDispose { runCatching { player.value?.release() }; player.value = null } }

    Box(
        Modifier.size(touchTarget).clip(CircleShape).background(BrandBlue.copy(alpha = 0.2f))
            .clickable(enabled = !loading.value) {
                val p = player.value
                // Three cases: playing pauses, a loaded but paused player resumes, and with no
                // player yet the download starts.
                if (p != null && playing.value) { p.pause(); playing.value = false }
                else if (p != null) { p.start(); playing.value = true }
                // The download, its cache file and the player are downloadRecording's; a failure
                // there becomes a toast and the play icon returns.
                else scope.launch { downloadRecording(loading, token, path, context, playing, player) }
            },
        Alignment.Center,
    ) {
        // The spinner replaces the icon while loading; otherwise the icon and its spoken label
        // follow the playing state.
        if (loading.value) {
            CircularProgressIndicator(Modifier.size(18.dp), color = BrandBlue, strokeWidth = 2.dp)
        } else {
            Icon(
                if (playing.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                contentDescription = if (playing.value) "Pause recording" else "Play recording",
                tint = Color.White,
            )
        }
    }
}
