package com.example.avrkrdial.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.HangupRed
import com.example.avrkrdial.ui.theme.NightSurface
import com.example.avrkrdial.ui.theme.NightSurfaceHigh
import com.example.avrkrdial.ui.theme.StatusAmber
import com.example.avrkrdial.ui.theme.TextHigh
import com.example.avrkrdial.ui.theme.TextLow
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Turns a JSON array into a list of its JSON objects.
internal fun JSONArray.objs(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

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
            Text("The AI calls these endpoints during conversations", color = TextLow, fontSize = 13.sp, modifier = Modifier.weight(1f))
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
                    border = BorderStroke(1.dp, NightSurfaceHigh)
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
                                "DELETE" -> StatusMeta("Cancelled", HangupRed)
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
                                color = TextLow, fontSize = 12.sp, maxLines = 1)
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
                        }) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = HangupRed) }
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

private fun toolsValue(tools: MutableState<List<JSONObject>>): List<JSONObject> = tools.value

private fun setTools(tools: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    tools.value = list
}

internal fun reloadValue(reload: MutableIntState): Int = reload.intValue

internal fun setReload(reload: MutableIntState, value: Int) {
    reload.intValue = value
}

private fun editingValue(editing: MutableState<JSONObject?>): JSONObject? = editing.value

internal fun setEditing(editing: MutableState<JSONObject?>, tool: JSONObject?) {
    editing.value = tool
}

// Opens the editor with an empty tool.
internal fun startNewTool(editing: MutableState<JSONObject?>) {
    // A non-null value marks the editor open, and null closes it.
    setEditing(editing, JSONObject())
}

// Lists the tools, keyed by their id; a missing list shows as empty.
internal fun LazyListScope.toolItems(
    list: List<JSONObject>?,
    editing: MutableState<JSONObject?>,
    scope: CoroutineScope,
    token: String,
    context: Context,
    reload: MutableIntState,
) {
    // Every tool needs a numeric "id", or getLong throws. Ids must also be unique, since Compose
    // rejects duplicate keys in one list.
    itemsIndexed(list ?: emptyList(), key = { _, it -> it.getLong("id") }) { index, _ ->
        ToolRowContent(list ?: emptyList(), index, editing, scope, token, context, reload)
    }
}

// Closes the editor and triggers a reload of the list.
internal fun closeEditorAndReload(editing: MutableState<JSONObject?>, reload: MutableIntState) {
    setEditing(editing, null)
    // Incrementing always produces a new value, for example 3 to 4, so anything observing the
    // counter reruns.
    setReload(reload, reloadValue(reload) + 1)
}

/** Bottom-sheet editor for one tool, with a confirmation dialog for deleting it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ToolEditor(token: String, t: JSONObject, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A tool without an "id" is treated as new. This picks POST over PATCH and hides the Delete
    // button.
    val isNew = !t.has("id")
    // These states are seeded from t once and not re-read if t changes while the editor is shown.
    // Missing fields fall back to POST, a 20 s timeout, both roles on and no_interrupt off.
    val name = remember { mutableStateOf(t.optString("name")) }
    val description = remember { mutableStateOf(t.optString("description")) }
    val method = remember { mutableStateOf(t.optString("method", "POST")) }
    val url = remember { mutableStateOf(t.optString("url")) }
    val timeout = remember { mutableStateOf(t.optInt("timeout_s", 20).toString()) }
    val receptionist = remember { mutableStateOf(t.optInt("for_receptionist", 1) == 1) }
    val assistant = remember { mutableStateOf(t.optInt("for_assistant", 1) == 1) }
    val noInterrupt = remember { mutableStateOf(t.optInt("no_interrupt", 0) == 1) }
    // getString throws if a stored header has no "name", and the editor then fails to build. The
    // same applies to a param without "key".
    val headers = remember {
        mutableStateOf(
            t.optJSONArray("headers")?.let { a ->
                a.objs().map { o -> Header(o.getString("name"), o.optString("value"), o.optBoolean("secret")) }
            } ?: emptyList())
    }
    val params = remember {
        mutableStateOf(
            t.optJSONArray("params")?.let { a ->
                a.objs().map { o ->
                    Param(
                        o.getString("key"), o.optString("type", "string"), o.optString("in", "body"),
                        o.optString("description"), o.optBoolean("required"), o.optString("value")
                    )
                }
            } ?: emptyList())
    }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }

    // Sends the request with the given method and path, then closes the sheet on success.
    val save: (String, String, JSONObject) -> Unit = { m, path, body ->
        scope.launch {
            // The error is cleared before each attempt. busy is reset after success or failure,
            // because runCatching keeps a failed request from ending the coroutine early.
            busy.value = true; error.value = ""
            runCatching { aiJson(token, m, path, body) }
                .onSuccess { onDone() }
                .onFailure { error.value = it.message ?: it.toString() }
            busy.value = false
        }
    }

    val pathKeys = Regex("\\{(\\w+)\\}").findAll(url.value).map { it.groupValues[1] }.toSet()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Dismissing the sheet calls onDone directly, so unsaved edits are dropped.
    ModalBottomSheet(onDismissRequest = onDone, sheetState = sheetState, containerColor = NightSurface) {
        ToolEditorContent(
            isNew = isNew, t = t, name = name, description = description, method = method,
            url = url, timeout = timeout, receptionist = receptionist, assistant = assistant,
            noInterrupt = noInterrupt, headers = headers, params = params, pathKeys = pathKeys,
            error = error, confirmDelete = confirmDelete, save = save, busy = busy, onDone = onDone,
        )
    }

    // The dialog closes before the DELETE is sent. A failure is then shown in the sheet's error
    // text, and success closes the sheet through onDone.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete.value = false
                        save("DELETE", "tools/${t.optString("id")}", JSONObject())
                    }
                ) { Text("Delete", color = HangupRed) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
            title = { Text("Delete ${name.value}?") },
            text = { Text("It will be removed from every profile that uses it.") },
            containerColor = NightSurface,
        )
    }
}

// Form fields of the tool editor sheet.
@androidx.compose.runtime.Composable
private fun ColumnScope.ToolEditorContent(
    isNew: Boolean,
    t: JSONObject,
    name: MutableState<String>,
    description: MutableState<String>,
    method: MutableState<String>,
    url: MutableState<String>,
    timeout: MutableState<String>,
    receptionist: MutableState<Boolean>,
    assistant: MutableState<Boolean>,
    noInterrupt: MutableState<Boolean>,
    headers: MutableState<List<Header>>,
    params: MutableState<List<Param>>,
    pathKeys: Set<String>,
    error: MutableState<String>,
    confirmDelete: MutableState<Boolean>,
    onDone: () -> Unit,
    save: (String, String, JSONObject) -> Unit,
    busy: MutableState<Boolean>,
) {
    Text(
        if (isNew) "New tool" else "Edit tool",
        style = MaterialTheme.typography.titleLarge,
        color = TextHigh, modifier = Modifier.padding(start = 20.dp, top = 4.dp, bottom = 8.dp)
    )
    Column(
        Modifier.padding(horizontal = 20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Name (snake_case)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Text(
            "This is what the model calls to invoke the tool. Use a descriptive snake_case name like " +
                "get_lead_details or lookup_order — underscores, lowercase, no spaces.",
            style = MaterialTheme.typography.bodySmall, color = TextLow
        )
        SecLabel("Description")
        OutlinedTextField(
            description.value, { description.value = it },
            modifier = Modifier.fillMaxWidth(), minLines = 4,
            placeholder = { Text("When should the model call this tool? What does it return?") })
        Text(
            "Tell the model when to use this tool — earlier descriptions always win over later ones.",
            style = MaterialTheme.typography.bodySmall, color = TextLow
        )

        SecLabel("Request")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { MethodChips(method) }
        OutlinedTextField(url.value, { url.value = it }, label = { Text("URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // A placeholder counts as defined by a param with the same key, which is then its path param.
        val missingTokens = pathKeys.filter { k -> params.value.none { it.key == k } }
        if (missingTokens.isNotEmpty()) {
            Text(
                "URL uses {$missingTokens} — define it below as a \"path\" param, or this won't work.",
                style = MaterialTheme.typography.bodySmall, color = HangupRed
            )
        }
        // Non-digits are stripped as they are typed. An empty field, or digits too large for an
        // Int, fail toIntOrNull at save and are sent as 20.
        OutlinedTextField(
            timeout.value, { timeout.value = it.filter { c -> c.isDigit() } },
            label = { Text("Timeout (s)") }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )

        SecLabel("Headers")
        // Edits replace the list with a modified copy. Changing the existing list in place would
        // not change the MutableState value, so nothing would recompose.
        headers.value.forEachIndexed { i, h ->
            HeaderRow(h, { headers.value = headers.value.toMutableList().also { l -> l[i] = it } },
                { headers.value = headers.value.toMutableList().also { l -> l.removeAt(i) } })
        }
        TextButton(onClick = { headers.value = headers.value + Header("", "", false) }) { Text("+ Add header") }

        SecLabel("Params")
        params.value.forEachIndexed { i, p ->
            ParamRow(
                p, { params.value = params.value.toMutableList().also { l -> l[i] = it } },
                { params.value = params.value.toMutableList().also { l -> l.removeAt(i) } },
                isPath = p.key in pathKeys)
        }
        TextButton(onClick = { params.value = params.value + Param("", "string", "body", "", false, "") }) { Text("+ Add param") }

        SecLabel("Assigned to")
        SwitchRow("Inbound Receptionist", receptionist.value) { receptionist.value = it }
        SwitchRow("Outbound Assistant", assistant.value) { assistant.value = it }

        SwitchRow("No interrupt", noInterrupt.value) { noInterrupt.value = it }
        Text(
            "Wait for the whole reply before speaking, so the AI is never cut off. Turn " +
                "this on for calls where the caller tends to talk over the AI. Cost: the " +
                "caller goes momentarily quiet after their turn while the tool runs.",
            style = MaterialTheme.typography.bodySmall, color = TextLow
        )

        if (error.value.isNotEmpty()) Text(error.value, color = HangupRed, style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(6.dp))
        // Save stays disabled while a request is in flight, so a second tap cannot send a
        // duplicate. It is also disabled while name, description or URL is blank.
        Button(
            onClick = {
                val body = JSONObject().apply {
                    put("name", name.value); put("description", description.value)
                    put("method", method.value); put("url", url.value)
                    put("timeout_s", timeout.value.toIntOrNull() ?: 20)
                    // Flags are written as 1/0, the same form they are read back as when the
                    // editor opens.
                    put("for_receptionist", if (receptionist.value) 1 else 0)
                    put("for_assistant", if (assistant.value) 1 else 0)
                    put("no_interrupt", if (noInterrupt.value) 1 else 0)
                    // Rows with an empty name are dropped. A name of only spaces is kept.
                    put("headers", JSONArray(headers.value.filter { it.name.isNotEmpty() }.map {
                        mapOf("name" to it.name, "value" to it.value, "secret" to it.secret)
                    }))
                    // Params with an empty key are dropped, including any newly added row left
                    // unfilled.
                    put("params", JSONArray(params.value.filter { it.key.isNotEmpty() }.map {
                        mapOf("key" to it.key, "type" to it.type, "in" to if (it.key in pathKeys) "path" else it.where,
                            "description" to it.description, "required" to it.required, "value" to it.fixed)
                    }))
                }
                save(if (isNew) "POST" else "PATCH", if (isNew) "tools" else "tools/${t.optString("id")}", body)
            },
            enabled = !busy.value && name.value.isNotBlank() && description.value.isNotBlank() && url.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (busy.value) "Saving…" else "Save") }

        if (!isNew) TextButton(
            { confirmDelete.value = true }, Modifier.fillMaxWidth().padding(bottom = 16.dp)
        ) { Text("Delete tool", color = HangupRed) }
        else Spacer(Modifier.height(16.dp))
    }
}

// Bottom sheet for creating or editing a webhook tool: name, description, method, URL,
// timeout, assignment chips, request headers and parameters, and the action buttons.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ToolEditor(
    tool: JSONObject?,
    onDone: () -> Unit,
    onSaved: () -> Unit,
    persist: suspend (Boolean, String, JSONObject) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val isNew = tool == null
    val t = tool ?: JSONObject()

    // Extract placeholders from the URL for generating path param fields
    fun extractUrlPlaceholders(urlStr: String): Set<String> {
        // Captures word characters between braces, so "/orders/{order_id}" yields {"order_id"};
        // "{order-id}" is not matched, and a repeated key counts once.
        return Regex("\\{(\\w+)\\}").findAll(urlStr).map { it.groupValues[1] }.toSet()
    }

    // optString returns "" for a missing key, so fields absent from the stored tool start empty.
    var name by remember { mutableStateOf(if (isNew) "" else t.optString("name")) }
    var description by remember { mutableStateOf(t.optString("description")) }
    // A tool with no stored method or timeout starts as POST with 20 seconds; the timeout is kept
    // as text for the field and parsed only on save.
    var method by remember { mutableStateOf(t.optString("method", "POST")) }
    var url by remember { mutableStateOf(t.optString("url")) }
    var timeout by remember { mutableStateOf(t.optString("timeout_s", "20")) }
    var receptionist by remember { mutableStateOf(t.optBoolean("receptionist", false)) }
    var assistant by remember { mutableStateOf(t.optBoolean("assistant", false)) }
    var noInterrupt by remember { mutableStateOf(t.optBoolean("disable_interruptions", false)) }
    // A stored header whose value is exactly "<secret>" starts marked secret and masked; if left
    // unedited, that same text is saved as its value.
    var headers by remember {
        mutableStateOf(
            (t.optJSONObject("headers") ?: org.json.JSONObject())
                .keys().asSequence()
                .map { k -> Header(k, t.optJSONObject("headers")!!.optString(k), t.optJSONObject("headers")!!.optString(k) == "<secret>") }
                .toList()
        )
    }
    var params by remember {
        mutableStateOf(
            (t.optJSONArray("parameters") ?: org.json.JSONArray()).let { a ->
                (0 until a.length()).map { i ->
                    val p = a.getJSONObject(i)
                    // A missing "required" flag counts as required. An empty "fixed" means the AI
                    // supplies the value, and a non-empty one means a fixed value.
                    Param(key = p.optString("key"), description = p.optString("description"), required = p.optBoolean("required", true), fixed = p.optString("fixed"))
                }
            }
        )
    }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Recomputed only when the URL text changes; parameters whose key is in this set are treated
    // as path parameters, both here and when saving.
    val pathKeys = remember(url) { extractUrlPlaceholders(url) }

    // Busy disables Save until persist finishes, so one tap cannot start two saves. onSaved runs
    // only after persist returns normally, and busy is cleared on success and on failure.
    val save: (Boolean, String, JSONObject) -> Unit = { newTool, id, body ->
        error = ""
        busy = true
        scope.launch {
            try {
                persist(newTool, id, body)
                onSaved()
            } catch (e: Exception) {
                // An exception with no message still shows text, so a failed save is never silent.
                error = e.message ?: "Save failed"
            } finally {
                busy = false
            }
        }
    }

    ModalBottomSheet(onDismissRequest = onDone) {
        // The sheet takes 94% of the height; the fields column below gets weight(1f) and scrolls,
        // so the Cancel/Save row stays pinned at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxSize(0.94f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The title uses the stored name, not the one being edited.
                Text(
                    if (isNew) "New webhook tool" else "Edit ${t.optString("name")}",
                    fontSize = 22.sp, fontWeight = FontWeight.Bold,
                )
                OutlinedTextField(name, { name = it }, label = { Text("Name (snake_case)") },
                    placeholder = { Text("lookup_order") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("Description (the AI reads this to decide WHEN to call the tool)") },
                    placeholder = { Text("Looks up an order when the caller gives an order number") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("GET", "POST", "PUT", "PATCH", "DELETE").forEach { m ->
                        FilterChip(selected = method == m, onClick = { method = m }, label = { Text(m) })
                    }
                }
                OutlinedTextField(url, { url = it }, label = { Text("URL") },
                    placeholder = { Text("https://api.example/orders/{order_id}") },
                    supportingText = { Text("Use {key} in the URL for path parameters") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(
                    value = timeout,
                    onValueChange = { timeout = it },
                    label = { Text("Timeout (s)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )

                Text("Assign to", fontWeight = FontWeight.Medium)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    FilterChip(selected = receptionist, onClick = { receptionist = !receptionist }, label = { Text("Receptionist") })
                    FilterChip(selected = assistant, onClick = { assistant = !assistant }, label = { Text("Assistant") })
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(noInterrupt, { noInterrupt = it })
                    Text("Disable interruptions while the tool runs", fontSize = 14.sp)
                }

                Text("Request headers", fontWeight = FontWeight.Medium)
                // Each edit replaces the list with a modified copy so the state change triggers
                // recomposition; rows are addressed by index.
                headers.forEachIndexed { hi, h ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(h.name, { v -> headers = headers.toMutableList().also { it[hi] = h.copy(name = v) } },
                            label = { Text("Name") }, modifier = Modifier.weight(1f), singleLine = true)
                        OutlinedTextField(h.value, { v -> headers = headers.toMutableList().also { it[hi] = h.copy(value = v) } },
                            label = { Text(if (h.secret) "Value (secret)" else "Value") }, modifier = Modifier.weight(1.3f),
                            visualTransformation = if (h.secret) PasswordVisualTransformation() else VisualTransformation.None,
                            singleLine = true)
                    }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(h.secret, { v -> headers = headers.toMutableList().also { it[hi] = h.copy(secret = v) } })
                        Text("Secret (stored encrypted, never shown again)", modifier = Modifier.weight(1f), color = TextLow, fontSize = 12.sp)
                        TextButton(onClick = { headers = headers.toMutableList().also { it.removeAt(hi) } }) { Text("Remove") }
                    }
                }
                OutlinedButton(onClick = { headers = headers + Header() }) { Text("Add header") }

                Text("Parameters", fontWeight = FontWeight.Medium)
                params.forEachIndexed { pi, p ->
                    val isPath = p.key in pathKeys
                    Column(
                        modifier = Modifier.fillMaxWidth().glass().padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        OutlinedTextField(p.key, { v -> params = params.toMutableList().also { it[pi] = p.copy(key = v) } },
                            label = { Text("Key") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // There is no separate mode flag: "AI decides" is shown as selected
                            // exactly when the fixed value is empty. Both chips are disabled for
                            // path parameters.
                            FilterChip(selected = p.fixed.isEmpty(), enabled = !isPath,
                                onClick = { if (isPath || p.fixed.isNotEmpty()) params = params.toMutableList().also { it[pi] = p.copy(fixed = "") } },
                                label = { Text("AI decides") })
                            // Seeds a non-empty placeholder, because an empty fixed value would
                            // flip the selection straight back to "AI decides". It also clears the
                            // description and sets required, since the AI never sees this
                            // parameter.
                            FilterChip(selected = p.fixed.isNotEmpty(), enabled = !isPath,
                                onClick = { if (p.fixed.isEmpty()) params = params.toMutableList().also { it[pi] = p.copy(fixed = "fixed value", description = "", required = true) } },
                                label = { Text("Fixed value (not sent to AI)") })
                        }
                        OutlinedTextField(p.fixed, { v -> params = params.toMutableList().also { it[pi] = p.copy(fixed = v) } },
                            label = { Text("Fixed value") },
                            modifier = Modifier.fillMaxWidth(), singleLine = true)
                        // Description and Required apply only to AI-supplied parameters, so fixed
                        // ones show just a Remove button.
                        if (p.fixed.isEmpty()) {
                            OutlinedTextField(p.description, { v -> params = params.toMutableList().also { it[pi] = p.copy(description = v) } },
                                label = { Text("Description for the AI") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                // Path parameters always show as required and cannot be unticked;
                                // the saved body also forces required for them.
                                Checkbox(p.required || isPath, { v -> params = params.toMutableList().also { it[pi] = p.copy(required = v) } }, enabled = !isPath)
                                Text("Required", modifier = Modifier.weight(1f), fontSize = 14.sp)
                                TextButton(onClick = { params = params.toMutableList().also { it.removeAt(pi) } }) { Text("Remove") }
                            }
                        } else {
                            TextButton(onClick = { params = params.toMutableList().also { it.removeAt(pi) } }) { Text("Remove") }
                        }
                    }
                }
                OutlinedButton(onClick = { params = params + Param() }) { Text("Add parameter") }

                if (error.isNotEmpty()) Text(error, color = HangupRed, fontSize = 14.sp)
                if (!isNew) TextButton(onClick = { confirmDelete = true }) { Text("Delete tool", color = HangupRed) }
                Spacer(Modifier.height(8.dp))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedButton(onClick = onDone, modifier = Modifier.weight(1f).heightIn(52.dp)) { Text("Cancel") }
                // Name length counts untrimmed characters, so two spaces pass this check but save
                // as an empty name.
                val canSave = !busy && name.length >= 2 && description.isNotBlank() && url.isNotBlank()
                Button(
                    onClick = {
                        val body = JSONObject().apply {
                            put("name", name.trim())
                            put("description", description.trim())
                            put("method", method)
                            put("url", url.trim())
                            put("receptionist", receptionist)
                            put("assistant", assistant)
                            put("disable_interruptions", noInterrupt)
                            // A timeout that does not parse as an integer, such as "" or "2.5", is
                            // saved as 20.
                            put("timeout_s", timeout.toIntOrNull() ?: 20)
                            // Headers with blank names are dropped. Names are trimmed but values
                            // are sent as typed, and a later header with the same trimmed name
                            // overwrites an earlier one.
                            put("headers", JSONObject().also { h -> headers.filter { it.name.isNotBlank() }.forEach { h.put(it.name.trim(), it.value) } })
                            put("parameters", JSONArray().also { a ->
                                params.filter { it.key.isNotBlank() }.forEach {
                                    // Parameters with blank keys are dropped and duplicate keys
                                    // are all kept. Fixed values are not trimmed, and required is
                                    // checked against placeholders in the untrimmed URL.
                                    a.put(JSONObject().apply { put("key", it.key.trim()); put("description", it.description.trim()); put("required", it.required || it.key in pathKeys); put("fixed", it.fixed) })
                                }
                            })
                        }
                        save(isNew, t.optString("id"), body)
                    },
                    enabled = canSave,
                    modifier = Modifier.weight(2f).heightIn(52.dp),
                ) { Text("Save") }
            }
        }
    }
}

/**
 * Lowercasing runs first so capitals survive; every other character becomes an underscore rather
 * than being dropped, e.g. "Get Weather!" becomes "get_weather_".
 */
private fun onNameChange(
    name: MutableState<String>,
    text: String,
) {
    // snake_case names: lowercase with underscores only
    name.value = text.lowercase().replace(Regex("[^a-z0-9_]"), "_")
}

private fun onDescriptionChange(
    description: MutableState<String>,
    text: String,
) {
    description.value = text
}

@Composable
private fun FlowRowScope.MethodChips(method: MutableState<String>) {
    listOf("GET", "POST", "PUT", "PATCH", "DELETE").forEach { m ->
        FilterChip(
            selected = method.value == m,
            onClick = { method.value = m },
            label = { Text(m) },
        )
    }
}

private fun onUrlChange(
    url: MutableState<String>,
    text: String,
) {
    // Trimming on every change means leading and trailing spaces can never be typed.
    url.value = text.trim()
}

private fun onTimeoutChange(
    timeout: MutableState<String>,
    text: String,
) {
    // Keeps only digits and at most three of them, so "1a2b34" becomes "123" and the largest value
    // is 999; an empty string is allowed.
    timeout.value = text.filter { it.isDigit() }.take(3)
}

private fun toggleReceptionist(receptionist: MutableState<Boolean>) {
    receptionist.value = !receptionist.value
}

private fun toggleAssistant(assistant: MutableState<Boolean>) {
    assistant.value = !assistant.value
}

private fun onNoInterruptChange(
    noInterrupt: MutableState<Boolean>,
    value: Boolean,
) {
    noInterrupt.value = value
}

private fun replaceHeader(
    headers: MutableState<List<Header>>,
    index: Int,
    header: Header,
) {
    val copy = headers.value.toMutableList()
    // The index must be within the current list, or this throws.
    copy[index] = header
    headers.value = copy
}

private fun onHeaderKeyChange(
    setHeader: (Header) -> Unit,
    h: Header,
    text: String,
) {
    // Keys are trimmed but values are stored as typed, including spaces.
    setHeader(h.copy(name = text.trim()))
}

private fun onHeaderValueChange(
    setHeader: (Header) -> Unit,
    h: Header,
    text: String,
) {
    setHeader(h.copy(value = text))
}

@Composable
private fun headerValueLabel(h: Header) {
    Text(if (h.secret) "Secret" else "Value")
}

private fun onSecretChange(
    setHeader: (Header) -> Unit,
    h: Header,
    secret: Boolean,
) {
    setHeader(
        h.copy(
            secret = secret,
            // Un-flagging a secret clears the masked placeholder.
            value = if (!secret && h.value == "********") "" else h.value,
        ),
    )
}

private fun removeHeader(
    headers: MutableState<List<Header>>,
    index: Int,
) {
    // Removes by position; an out-of-range index leaves the list unchanged.
    headers.value = headers.value.filterIndexed { i, _ -> i != index }
}

private fun addHeader(headers: MutableState<List<Header>>) {
    headers.value = headers.value + Header()
}

private fun replaceParam(
    params: MutableState<List<Param>>,
    index: Int,
    param: Param,
) {
    val copy = params.value.toMutableList()
    copy[index] = param
    params.value = copy
}

private fun onParamNameChange(
    setParam: (Param) -> Unit,
    p: Param,
    newName: String,
) {
    setParam(p.copy(key = newName.trim()))
}

@Composable
private fun FlowRowScope.ParamChips(
    isPath: Boolean,
    p: Param,
    setParam: (Param) -> Unit,
) {
    listOf("string", "number", "boolean").forEach { ty ->
        FilterChip(
            selected = p.type == ty,
            onClick = { setParam(p.copy(type = ty)) },
            label = { Text(ty) },
        )
    }
    if (isPath) {
        // Path params always show a selected Path chip with a no-op click, so their location
        // cannot be changed here.
        FilterChip(selected = true, onClick = {}, label = { Text("Path") })
    } else {
        listOf(
            "body" to "Body",
            "query" to "Query",
        ).forEach { (v, label) ->
            FilterChip(
                selected = p.where == v,
                onClick = { setParam(p.copy(where = v)) },
                label = { Text(label) },
            )
        }
    }
}

// Sends one request of the tool editor. Its paths are relative to the company's AI section
// ("tools", "tools/{id}"), so they land on the same /company/ai-tools resource the list reads.
private suspend fun aiJson(token: String, method: String, path: String, body: JSONObject): String =
    Api.send(token, method, "/company/ai-$path", body)

// A section heading inside the tool editor.
@Composable
private fun SecLabel(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, color = TextHigh, fontWeight = FontWeight.Bold)
}

// A label with a switch at the end of the row; onChange gets the switch's new state.
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextHigh, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

// One header of the editor: name, value (masked while secret), the secret switch and Remove.
// Every edit hands a changed copy to setHeader, which puts it back in the list.
@Composable
private fun HeaderRow(h: Header, setHeader: (Header) -> Unit, onRemove: () -> Unit) {
    Column(Modifier.fillMaxWidth().glass().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(h.name, { onHeaderKeyChange(setHeader, h, it) }, label = { Text("Name") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(h.value, { onHeaderValueChange(setHeader, h, it) }, label = { headerValueLabel(h) },
            visualTransformation = if (h.secret) PasswordVisualTransformation() else VisualTransformation.None,
            singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Secret", color = TextLow, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Switch(checked = h.secret, onCheckedChange = { onSecretChange(setHeader, h, it) })
            TextButton(onClick = onRemove) { Text("Remove", color = HangupRed) }
        }
    }
}

// One param of the editor: key, type and location chips, description, fixed value, required and
// Remove. A path param (isPath) keeps its location; every edit hands a changed copy to setParam.
@Composable
private fun ParamRow(p: Param, setParam: (Param) -> Unit, onRemove: () -> Unit, isPath: Boolean) {
    Column(Modifier.fillMaxWidth().glass().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(p.key, { onParamNameChange(setParam, p, it) }, label = { Text("Key") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { ParamChips(isPath, p, setParam) }
        OutlinedTextField(p.description, { setParam(p.copy(description = it)) }, label = { Text("Description for the AI") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(p.fixed, { setParam(p.copy(fixed = it)) }, label = { Text("Fixed value") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        SwitchRow("Required", p.required) { setParam(p.copy(required = it)) }
        TextButton(onClick = onRemove) { Text("Remove", color = HangupRed) }
    }
}
