/*
 * Shows one call's transcript in a modal bottom sheet. A coroutine fetches /calls/{id}/transcript
 * through Api.getJson and writes the reply into three remembered states: lines, insight and error.
 * Recomposition turns those states into a header, an analysis card and a chat-style list. A second
 * effect scrolls the list whenever the line count changes. InsightCard and SentimentPill only read
 * the insight object that the fetch stored. Each successful fetch replaces the whole line list
 * rather than appending to it.
 */
package com.example.avrkrdial.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.BrandBlue
import com.example.avrkrdial.ui.theme.CallGreen
import com.example.avrkrdial.ui.theme.HangupRed
import com.example.avrkrdial.ui.theme.NightSurface
import com.example.avrkrdial.ui.theme.TextLow

import kotlinx.coroutines.delay

import org.json.JSONObject

/**
 * Per-call transcript pane. While a call is in progress it polls the backend
 * every two seconds and shows the lines received so far. Once the call is over
 * it loads the stored transcript once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallTranscriptSheet(
    token: String,
    callId: String,
    title: String,
    live: Boolean,
    onClose: () -> Unit,
) {
    // Null means nothing has loaded yet, while an empty list means the backend returned zero
    // lines; the when block below tells these two cases apart.
    var lines by remember { mutableStateOf<List<JSONObject>?>(null) }
    var insight by remember { mutableStateOf<JSONObject?>(null) }
    // An empty string means no error, and every successful fetch resets it to that.
    var error by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // The effect restarts only when callId changes, so the loop keeps the token and live values it
    // captured when it started. Leaving composition cancels it during delay.
    LaunchedEffect(callId) {
        // Live calls poll for new lines; finished calls get one load and stop.
        while (true) {
            // A failed request is caught here, so it never ends the loop; a live call simply tries
            // again on the next tick.
            runCatching { Api.getJson(token, "/calls/$callId/transcript") }
                .onSuccess { res ->
                    val arr = res.getJSONArray("lines")
                    // Copies the JSONArray into a Kotlin list by index; an array of three objects
                    // maps indices 0, 1 and 2.
                    lines = (0 until arr.length()).map { arr.getJSONObject(it) }
                    // optJSONObject gives null when insight is absent or not an object, and
                    // InsightCard then draws nothing.
                    insight = res.optJSONObject("insight")
                    error = ""
                }
                .onFailure { error = it.message ?: "Request failed" }

            // A finished call runs the body exactly once. A live call waits 2000 ms after every
            // attempt, successful or not, before fetching again.
            if (!live) break
            delay(2_000)
        }
    }

    // Keep the newest line in view while a live call streams in.
    LaunchedEffect(lines?.size) {
        // Keyed on size, so a poll that returns the same number of lines does not scroll again.
        // The empty check avoids scrolling to index -1.
        lines?.let { if (it.isNotEmpty()) listState.animateScrollToItem(it.size - 1) }
    }

    // Give each distinct speaker a consistent side, so a two-sided
    // conversation reads like a chat. First speaker heard goes left, the others right.
    val speakers = lines?.map { it.optString("speaker") }?.distinct().orEmpty()

    // The sheet opens straight to full height instead of stopping half open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onClose, sheetState = sheetState, containerColor = NightSurface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // The green dot and "Live" label appear only for calls still in progress.
                if (live) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(CallGreen))
                    Spacer(Modifier.width(6.dp))
                    Text("Live", color = CallGreen, fontSize = 13.sp)
                }
            }

            Spacer(Modifier.height(12.dp))

            // The call analysis is only shown once the call is over.
            if (!live) {
                InsightCard(insight)
                Spacer(Modifier.height(10.dp))
            }

            // Copies the delegated state into a local so the when branches can smart-cast it to a
            // non-null list.
            val l = lines
            when {
                // Order matters here: the error is shown only while nothing has loaded. After a
                // first success, later failures leave the last loaded lines on screen.
                error.isNotEmpty() && l == null -> Text(error, color = TextLow)
                l == null -> Text("Loading…", color = TextLow)
                l.isEmpty() -> Text(
                    if (live) "Listening… words appear here a moment after they are spoken."
                    else "No transcript for this call.",
                    modifier = Modifier.padding(vertical = 24.dp),
                    color = TextLow,
                )
                else -> LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rebuilt from the newest list on each poll; items are keyed by position only.
                    items(l.size) { idx ->
                        val line = l[idx]
                        // Only the first distinct speaker counts as mine. For example, with
                        // speakers ["Agent", "Caller", "Bot"], Agent sits left and both Caller and
                        // Bot sit right. A line without a speaker yields "" and counts as a
                        // speaker of its own.
                        val mine = speakers.indexOf(line.optString("speaker")) == 0
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = if (mine) Arrangement.Start else Arrangement.End,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Capping the bubble column at 82% of the row leaves a gap on the far
                            // side, even for long messages.
                            Column(
                                Modifier.fillMaxWidth(0.82f),
                                horizontalAlignment = if (mine) Alignment.Start else Alignment.End,
                            ) {
                                Text(
                                    line.optString("speaker"),
                                    color = TextLow,
                                    fontSize = 11.sp,
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                )
                                // The corner radii run topStart, topEnd, bottomEnd, bottomStart.
                                // The 4 dp corner therefore sits bottom-start for left bubbles and
                                // bottom-end for right ones, pointing at the sheet edge.
                                Text(
                                    line.optString("text"),
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(18.dp, 18.dp, if (mine) 18.dp else 4.dp, if (mine) 4.dp else 18.dp))
                                        .background(if (mine) Color.White.copy(alpha = 0.08f) else BrandBlue)
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                    fontSize = 15.sp,
                                    lineHeight = 21.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// One colour per sentiment; a sentiment without a colour gets no pill.
private val SENTIMENT_COLOR = mapOf(
    "positive" to CallGreen,
    "negative" to HangupRed,
    "neutral" to TextLow,
)

@Composable
fun SentimentPill(sentiment: String) {
    // The lookup is exact and case-sensitive, so "mixed" or "Positive" returns early and nothing
    // is drawn.
    val color = SENTIMENT_COLOR[sentiment] ?: return
    // Only the first letter is upper-cased, so "negative" shows as "Negative".
    Text(
        sentiment.replaceFirstChar { it.uppercase() },
        modifier = Modifier
            .padding(start = 6.dp)
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.25f))
            .padding(horizontal = 7.dp, vertical = 1.dp),
        color = Color.White,
        fontSize = 11.sp,
        lineHeight = 14.sp,
        softWrap = false,
        maxLines = 1,
    )
}

// Sentiment, score, summary and topics of a finished call, each shown only when present.
@Composable
fun InsightCard(insight: JSONObject?) {
    // With no insight the card takes no space at all, so no spacer gap appears either.
    if (insight == null) return
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Call analysis", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // Missing values arrive as blank or the literal "null".
            val sentiment = insight.optString("sentiment")
            // The check only rules out blank and "null". A sentiment such as "mixed" passes it,
            // and its score is still shown even though SentimentPill draws nothing.
            if (sentiment.isNotBlank() && sentiment != "null") {
                SentimentPill(sentiment)
                // Signed score next to the pill.
                val score = insight.optString("score")
                // The score is read only inside the sentiment branch, so a score without a
                // sentiment is never shown.
                if (score.isNotBlank() && score != "null") {
                    // The plus flag forces a sign and two decimals, so 0.456 becomes "+0.46" and
                    // -0.1 becomes "-0.10".
                    Text("  ${"%+.2f".format(score.toDouble())}", color = TextLow, fontSize = 12.sp)
                }
            }
        }

        val summary = insight.optString("summary")
        if (summary.isNotBlank() && summary != "null") {
            Spacer(Modifier.height(6.dp))
            Text(summary, fontSize = 14.sp, lineHeight = 20.sp)
        }
        // optString returns the JSON text of a non-string value, so an array topic list prints as
        // its bracketed JSON.
        val topics = insight.optString("topics")
        if (topics.isNotBlank() && topics != "null") {
            Spacer(Modifier.height(6.dp))
            Text("Topics: $topics", color = TextLow, fontSize = 12.sp)
        }
    }
}
