package com.example.avrkrdial.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.sip.SipEngine
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The admins' live-call monitor: the company's calls in progress, refreshed every 3 s while the
 * section is shown, each with listen, whisper, barge and its live transcript (LiveItemContent).
 */
@Composable
fun LiveCalls(token: String) {
    // Null until the first load answers; a failed poll shows its message only while nothing is
    // listed, so the last list stays through a failed refresh.
    var items by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf("") }
    val reg = SipEngine.reg.collectAsState()
    val call = SipEngine.call.collectAsState()
    // LiveItemContent only asks whether a call of our own is up: the engine's call, as JSON.
    val myCall = remember { derivedStateOf { call.value?.let { JSONObject().put("number", it.number).put("name", it.name) } } }

    // Leaving the section cancels the loop at its delay.
    LaunchedEffect(token) {
        while (true) {
            runCatching { Api.getArray(token, "/company/live").objs() }
                .onSuccess { items = it; error = "" }
                .onFailure { error = it.message.orEmpty() }
            delay(3_000)
        }
    }

    val list = items
    when {
        list == null -> Text(error.ifEmpty { "Loading…" }, color = TextLow, modifier = Modifier.padding(16.dp))
        list.isEmpty() -> EmptyState("No live calls", "Calls in progress show here as they happen.")
        else -> {
            val content = LiveItemContent(list, reg, myCall, token)
            LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keyed by call, so a card keeps its open transcript as the list refreshes.
                items(list.size, key = { list[it].optString("call_id").ifEmpty { "#$it" } }) { i -> with(content) { invoke(i) } }
            }
        }
    }
}
