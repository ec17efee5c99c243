package com.example.avrkrdial.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.ui.theme.hangupRed
import com.example.avrkrdial.ui.theme.textLow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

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
                    Param(p.optString("key"), p.optString("description"), p.optBoolean("required", true), p.optString("fixed"))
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
                        Text("Secret (stored encrypted, never shown again)", modifier = Modifier.weight(1f), color = textLow, fontSize = 12.sp)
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

                if (error.isNotEmpty()) Text(error, color = hangupRed, fontSize = 14.sp)
                if (!isNew) TextButton(onClick = { confirmDelete = true }) { Text("Delete tool", color = hangupRed) }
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
