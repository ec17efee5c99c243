package com.example.avrkrdial.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.avrkrdial.ui.theme.Danger
import com.example.avrkrdial.ui.theme.NightSurface
import com.example.avrkrdial.ui.theme.TextMuted
import com.example.avrkrdial.ui.theme.TextPrimary
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Regex

/** Bottom-sheet editor for one tool, with a confirmation dialog for deleting it. */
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
                objs(a).map { o -> Header(o.getString("name"), o.optString("value"), o.optBoolean("secret")) }
            } ?: emptyList())
    }
    val params = remember {
        mutableStateOf(
            t.optJSONArray("params")?.let { a ->
                objs(a).map { o ->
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
                ) { Text("Delete", color = Danger) }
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
        color = TextPrimary, modifier = Modifier.padding(start = 20.dp, top = 4.dp, bottom = 8.dp)
    )
    Column(
        Modifier.padding(horizontal = 20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Name (snake_case)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Text(
            "This is what the model calls to invoke the tool. Use a descriptive snake_case name like " +
                "get_lead_details or lookup_order — underscores, lowercase, no spaces.",
            style = MaterialTheme.typography.bodySmall, color = TextMuted
        )
        SecLabel("Description")
        OutlinedTextField(
            description.value, { description.value = it },
            modifier = Modifier.fillMaxWidth(), minLines = 4,
            placeholder = { Text("When should the model call this tool? What does it return?") })
        Text(
            "Tell the model when to use this tool — earlier descriptions always win over later ones.",
            style = MaterialTheme.typography.bodySmall, color = TextMuted
        )

        SecLabel("Request")
        MethodChips(selected = method.value, onSelect = { method.value = it })
        OutlinedTextField(url.value, { url.value = it }, label = { Text("URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // A placeholder counts as defined only by a param with the same key and `in == "path"`. A
        // body or query param of that name does not satisfy it.
        val missingTokens = pathKeys.filter { k -> params.value.none { it.key == k && it.`in` == "path" } }
        if (missingTokens.isNotEmpty()) {
            Text(
                "URL uses {$missingTokens} — define it below as a \"path\" param, or this won't work.",
                style = MaterialTheme.typography.bodySmall, color = Danger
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
                isPath = p.`in` == "path" && p.key in pathKeys)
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
            style = MaterialTheme.typography.bodySmall, color = TextMuted
        )

        if (error.value.isNotEmpty()) Text(error.value, color = Danger, style = MaterialTheme.typography.bodySmall)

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
                        mapOf("key" to it.key, "type" to it.type, "in" to it.`in`,
                            "description" to it.description, "required" to it.required, "value" to it.`value`)
                    }))
                }
                save(if (isNew) "POST" else "PATCH", "tools", body)
            },
            enabled = !busy.value && name.value.isNotBlank() && description.value.isNotBlank() && url.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (busy.value) "Saving…" else "Save") }

        if (!isNew) TextButton(
            { confirmDelete.value = true }, Modifier.fillMaxWidth().padding(bottom = 16.dp)
        ) { Text("Delete tool", color = Danger) }
        else Spacer(Modifier.height(16.dp))
    }
}
