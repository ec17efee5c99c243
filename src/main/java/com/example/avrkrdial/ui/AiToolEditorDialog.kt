/*
 * Runs a dialog that creates, edits or deletes one of the company's AI tools. ToolEditor copies an
 * optional AiTool into local Compose state, with null meaning a new tool, and edits its header and
 * parameter lists through KeyValueEditor. Save builds a JSON body and sends it through
 * sendAiToolRequest, as POST to "ai-tools" or PUT to "ai-tools/{documentId}". Delete opens a
 * second confirmation dialog that calls deleteAiTool. Both requests set busy, clear the error, run
 * in the editor's coroutine scope, call onDone on success and show the exception message on
 * failure.
 */
package com.example.avrkrdial.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.data.Api
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// One stored tool as this editor is seeded with it; documentId names it in the tool's own path.
private data class AiTool(
    val documentId: String,
    val name: String,
    val description: String,
    val method: String,
    val url: String,
    val timeoutMs: Long,
    val isReceptionistTool: Boolean,
    val assistantTool: Boolean,
    val dontInterrupt: Boolean,
    val headers: List<Header>,
    val parameters: List<Param>,
)

// Sends one request for a tool; paths are relative to the company's section ("ai-tools",
// "ai-tools/{id}"). Without a token nothing is sent and the editor shows the failure.
private suspend fun sendAiToolRequest(token: String?, method: String, path: String, body: JSONObject?): String =
    Api.send(checkNotNull(token) { "Not signed in" }, method, "/company/$path", body)

// Deletes the tool stored under documentId.
private suspend fun deleteAiTool(documentId: String, token: String?) {
    // The response text is discarded; any exception thrown here reaches the confirmation dialog's
    // catch, which shows its message.
    sendAiToolRequest(token, "DELETE", "ai-tools/$documentId", null)
}

// A titled list of name/value rows, each with its own Remove, and an Add below. Every edit hands a
// changed copy of the list to onChange.
@Composable
private fun KeyValueEditor(
    title: String,
    items: List<Header>,
    onChange: (List<Header>) -> Unit,
    keyPlaceholder: String,
    valuePlaceholder: String,
) {
    // Holds no state of its own; the caller owns the list and must write each new list back, or
    // edits are lost on the next recomposition.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(title, fontWeight = FontWeight.Bold)
        // Each row captures its index i, and each edit copies the list before replacing position
        // i, so the caller's list object is never changed in place.
        items.forEachIndexed { i, h ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = h.name,
                    onValueChange = { v -> onChange(items.toMutableList().also { it[i] = h.copy(name = v) }) },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text(keyPlaceholder) },
                )
                Spacer(Modifier.width(6.dp))
                OutlinedTextField(
                    value = h.value,
                    onValueChange = { v -> onChange(items.toMutableList().also { it[i] = h.copy(value = v) }) },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text(valuePlaceholder) },
                )
                // Removing index 1 from [a, b, c] yields [a, c], and the rows after it move up one
                // position.
                TextButton(onClick = { onChange(items.filterIndexed { j, _ -> j != i }) }) { Text("Remove") }
            }
        }
        // Appends a Header built from its defaults, so the new row shows whatever name and value
        // those defaults give.
        TextButton(onClick = { onChange(items + Header()) }) { Text("Add") }
    }
}

@Composable
private fun ToolEditor(seed: AiTool?, apiSpec: String, token: String?, onDone: () -> Unit, onCancel: () -> Unit) {
    // Fixed by whether a seed was passed; it picks the title, the POST or PUT request, and whether
    // Delete is offered.
    val isNew = seed == null
    // remember has no keys, so every field is seeded only once; a different seed passed later to
    // the same composition leaves the typed values in place.
    var name by remember { mutableStateOf(seed?.name ?: "") }
    var description by remember { mutableStateOf(seed?.description ?: "") }
    // A seeded method other than GET or POST is shown as it is until the first click; the toggle
    // at the button then turns it, for example PUT, into GET.
    var method by remember { mutableStateOf(seed?.method ?: "GET") }
    var url by remember { mutableStateOf(seed?.url ?: "") }
    // Kept as text so the field can hold any input; it is parsed to a Long only when Save is
    // pressed.
    var timeout by remember { mutableStateOf(seed?.timeoutMs?.toString() ?: "10000") }
    var receptionist by remember { mutableStateOf(seed?.isReceptionistTool ?: false) }
    var assistant by remember { mutableStateOf(seed?.assistantTool ?: false) }
    var noInterrupt by remember { mutableStateOf(seed?.dontInterrupt ?: false) }
    var headers by remember { mutableStateOf<List<Header>>(seed?.headers ?: emptyList()) }
    var params by remember { mutableStateOf<List<Param>>(seed?.parameters ?: emptyList()) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // The scope belongs to this composition, so leaving the dialog cancels a request that is still
    // running.
    val scope = rememberCoroutineScope()

    // Sends one request for this tool; marks the editor busy until it finishes
    val save: (String, String, JSONObject?) -> Unit = remember {
        { m, path, body ->
            busy = true
            // Clears the previous failure so that a stale message never stays beside a new
            // attempt.
            error = ""
            scope.launch {
                try {
                    sendAiToolRequest(token, m, path, body)
                    // Reached only when the send returns without throwing; the caller decides what
                    // closing or refreshing means.
                    onDone()
                } catch (e: Exception) {
                    // Errors without a message fall back to the generic text so the error line is
                    // never blank.
                    error = e.message ?: "Request failed"
                } finally {
                    // Runs whether the request succeeded or threw, so the buttons become enabled
                    // again in both cases.
                    busy = false
                }
            }
        }
    }

    // Names of the {placeholders} in the URL
    val pathParams = remember(url) {
        Regex("\\{([^}]+)\\}").findAll(url).map { it.groupValues[1] }.toList()
    }

    AlertDialog(
        onDismissRequest = { onCancel() },
        title = { Text(if (isNew) "New Tool" else "Edit Tool") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("Description") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                )
                Spacer(Modifier.height(8.dp))
                Text("Method & URL", fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Two-state toggle: GET becomes POST, and any other value becomes GET.
                    Button(onClick = {
                        method = if (method == "GET") "POST" else "GET"
                    }) {
                        Text(method)
                    }
                    Spacer(Modifier.width(6.dp))
                    OutlinedTextField(
                        value = url,
                        onValueChange = { url = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("https://…") },
                    )
                }
                // The hint line appears only when the URL holds at least one {name}.
                if (pathParams.isNotEmpty()) {
                    Text("Path variables: ${pathParams.joinToString()}", fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Timeout (ms):", modifier = Modifier.width(100.dp))
                    OutlinedTextField(
                        value = timeout,
                        onValueChange = { timeout = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = receptionist,
                        onCheckedChange = { receptionist = it },
                    )
                    Text("Available to LLM (Receptionist tool)", modifier = Modifier.padding(start = 4.dp))
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = assistant,
                        onCheckedChange = { assistant = it },
                    )
                    Text("Available to LLM (Assistant tool)", modifier = Modifier.padding(start = 4.dp))
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = noInterrupt,
                        onCheckedChange = { noInterrupt = it },
                    )
                    Text("Can't interrupt — finish speaking first", modifier = Modifier.padding(start = 4.dp))
                }
                Spacer(Modifier.height(10.dp))
                // Header rows are sent as one JSON object keyed by name, so two rows named X with
                // values 1 and 2 save only X: 2.
                KeyValueEditor(
                    title = "Headers",
                    items = headers,
                    onChange = { headers = it },
                    keyPlaceholder = "Header name",
                    valuePlaceholder = "Header value",
                )
                // Example for the parameter mapping: with params [a, b], renaming b to c keeps the
                // sizes equal, so c finds no match by name, takes position 1's b and keeps its
                // required flag. Adding row d makes the sizes 3 and 2, so d starts as
                // Param(required = true).
                Spacer(Modifier.height(10.dp))
                // Parameters reuse the header key/value editor, with name as key and description
                // as value. A row keeps the rest of its parameter (required, type, location),
                // found by name, else by position while no row was added or removed; a new row
                // starts required.
                KeyValueEditor(
                    title = "Parameters",
                    items = params.map { Header(it.key, it.description) },
                    onChange = { hs ->
                        params = hs.mapIndexed { i, h ->
                            (params.firstOrNull { it.key == h.name } ?: params.getOrNull(i)?.takeIf { hs.size == params.size }
                                ?: Param(required = true)).copy(key = h.name, description = h.value)
                        }
                    },
                    keyPlaceholder = "Param name",
                    valuePlaceholder = "Param description",
                )
                // The same line reports timeout validation, save failures and delete failures,
                // because all of them write error.
                if (error.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    error = ""
                    val timeoutLong = timeout.toLongOrNull() ?: run {
                        // For input such as "10s" or an empty field, toLongOrNull gives null. The
                        // click then stops here and nothing is sent; a negative number still
                        // parses and is sent.
                        error = "Timeout must be a number"
                        // The label returns from the onClick lambda only, not from ToolEditor.
                        return@TextButton
                    }
                    val body = JSONObject()
                        .put("name", name)
                        .put("description", description)
                        .put("method", method)
                        .put("url", url)
                        .put("headers", JSONObject(headers.associate { it.name to it.value }))
                        .put(
                            "parameters",
                            JSONArray(params.map {
                                // Each parameter is written with its name, description and
                                // required flag only; no other Param field goes into the body.
                                JSONObject()
                                    .put("name", it.key)
                                    .put("description", it.description)
                                    .put("required", it.required)
                            }),
                        )
                        .put("timeoutMs", timeoutLong)
                        .put("isReceptionistTool", receptionist)
                        .put("assistantTool", assistant)
                        .put("dontInterrupt", noInterrupt)
                    if (isNew) {
                        // A new tool is posted to the collection path; the server response is not
                        // read, so the editor never learns the new documentId.
                        save("POST", "ai-tools", body)
                    } else if (seed != null) {
                        // isNew false already means seed is non-null; the check lets seed be
                        // smart-cast so its documentId can build the tool's own path.
                        save("PUT", "ai-tools/${seed.documentId}", body)
                    }
                },
                enabled = !busy,
            ) { Text("Save") }
        },
        dismissButton = {
            Row {
                // Delete is offered only for a stored tool, since only then is there a documentId
                // to target.
                if (!isNew && seed != null) {
                    TextButton(
                        onClick = { confirmDelete = true },
                        enabled = !busy,
                    ) { Text("Delete") }
                }
                // Disabled while busy so the editor is not closed from this button during a
                // request.
                TextButton(onClick = { onCancel() }, enabled = !busy) { Text("Cancel") }
            }
        },
    )

    // Shown while confirmDelete is set; the editor dialog stays composed, with all its typed
    // values, while this one is open.
    if (confirmDelete && seed != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete tool?") },
            text = { Text("Delete \"${seed.name}\"? This can't be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    busy = true
                    error = ""
                    scope.launch {
                        try {
                            // Uses the seed's documentId, so unsaved edits in the form do not
                            // matter to the delete.
                            deleteAiTool(seed.documentId, token)
                            // Closed only on success; after a failure the confirmation stays open
                            // and the message appears in the editor's error line.
                            confirmDelete = false
                            onDone()
                        } catch (e: Exception) {
                            error = e.message ?: "Request failed"
                        } finally {
                            // Resets busy on both paths, which re-enables the editor's Save,
                            // Delete and Cancel.
                            busy = false
                        }
                    }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
        )
    }
}
