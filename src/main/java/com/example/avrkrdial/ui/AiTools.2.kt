package com.example.avrkrdial.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.PanelBorder
import com.example.avrkrdial.ui.theme.StatusAmber
import com.example.avrkrdial.ui.theme.StatusRed
import com.example.avrkrdial.ui.theme.textLow
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AiTools(token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the first fetch has not finished. An empty list means it finished with nothing to
    // show or failed.
    val toolsState = remember { mutableStateOf<List<JSONObject>?>(null) }
    val reloadKey = remember { mutableIntStateOf(0) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    // Refetches whenever reloadKey changes, so any increment reloads the list. A failed fetch
    // becomes an empty list, which shows the same empty state as having no tools.
    LaunchedEffect(reloadKey.intValue) {
        runCatching { Api.getArray(token, "/company/ai-tools").objs() }
            .onSuccess { toolsState.value = it }
            .onFailure { toolsState.value = emptyList() }
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("The AI calls these endpoints during conversations", color = textLow, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The draft has no "id" and starts disabled. The editor gets the same shape as an
            // existing tool, minus the id.
            TextButton(onClick = {
                editing.value = JSONObject().put("name", "new_tool").put("description", "")
                    .put("method", "POST").put("url", "").put("headersJson", "{}")
                    .put("bodyTemplate", "{}").put("enabled", false)
            }) { Icon(Icons.Default.Add, null, Modifier.size(16.dp)); Text("  Add tool") }
        }
        val tools = toolsState.value
        // Shown only once loading is done, so nothing flickers while the list is still null.
        if (tools != null && tools.isEmpty())
            EmptyState("No webhook tools", "Add one so the AI can look up orders, check availability or send leads to your CRM during calls.")
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Rows are keyed by "id". Keys must be distinct, so each tool needs its own id.
            items(tools ?: emptyList(), key = { it.optString("id") }) { t ->
                Card(
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    border = BorderStroke(1.dp, PanelBorder)
                ) {
                    Row(
                        Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            Modifier.weight(1f).clickable { editing.value = t },
                            verticalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            // Chip colour by HTTP method: DELETE red, GET amber, anything else cyan.
                            val methodStyle = when (t.optString("method").uppercase()) {
                                "DELETE" -> StatusMeta("Cancelled", StatusRed)
                                "GET" -> StatusMeta("Appointment", StatusAmber)
                                else -> StatusMeta("Secondary", Color(0xFF00BCD4))
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A blank name falls back to "tool" so the row is never empty.
                                Text(t.optString("name").ifEmpty { "tool" },
                                    color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(8.dp))
                                Chip(t.optString("method").uppercase().ifEmpty { "?" }, methodStyle)
                            }
                            // Long descriptions are cut to 80 characters and one line to keep rows
                            // a fixed height.
                            Text(t.optString("description").take(80),
                                color = textLow, fontSize = 12.sp, maxLines = 1)
                        }
                        // The new value `on` is ignored because the server flips the state itself.
                        // The switch keeps the old value until the reload brings back fresh data.
                        Switch(checked = t.optBoolean("enabled"), onCheckedChange = { on ->
                            scope.launch {
                                runCatching {
                                    Api.postJson(token, "/company/ai-tools/${t.optString("id")}/toggle", null)
                                    // Runs only if the toggle call returned without throwing. On
                                    // failure the list is not reloaded and a toast shows instead.
                                    reloadKey.intValue++
                                }.onFailure { e -> android.widget.Toast.makeText(context, Api.errorMessage(e, context), android.widget.Toast.LENGTH_SHORT).show() }
                            }
                        })
                        IconButton(onClick = {
                            scope.launch {
                                runCatching {
                                    Api.delete(token, "/company/ai-tools/${t.optString("id")}")
                                    // As with the toggle, the list reloads only after the delete
                                    // succeeds.
                                    reloadKey.intValue++
                                }.onFailure { e -> android.widget.Toast.makeText(context, Api.errorMessage(e, context), android.widget.Toast.LENGTH_SHORT).show() }
                            }
                        }) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = StatusRed) }
                    }
                }
            }
        }
    }
    // Closing the editor by any path clears the draft and forces a reload.
    editing.value?.let { t ->
        ToolEditor(token, t) { editing.value = null; reloadKey.intValue++ }
    }
}
