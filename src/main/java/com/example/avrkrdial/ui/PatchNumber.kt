/*
 * Lists the company's phone numbers from /company/dids and edits, in a bottom sheet, where each
 * number's calls go. Numbers keeps two pieces of state: a reload counter passed to
 * rememberCompanyList, and the number being edited, which NumbersSectionItem receives. When that
 * number is non-null, NumberEditor is shown. The editor holds its own copies of the route,
 * extension and group id and loads the ring groups once; Save launches patchNumber, which sends a
 * PATCH and then either calls onDone or shows the error, clearing the busy flag in both cases.
 */
package com.example.avrkrdial.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.HangupRed
import com.example.avrkrdial.ui.theme.NightSurface
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The company's numbers (admins), each with where its calls go; a tap opens the routing editor. */
@Composable
fun Numbers(token: String) {
    // Increased after each successful save; its value is passed to rememberCompanyList.
    val reload = remember { mutableIntStateOf(0) }
    // The number whose editor is open; null means no sheet is drawn.
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val dids = rememberCompanyList(token, "/company/dids", reload.intValue)
    // A null list is treated as empty for the LazyColumn, while only a non-null empty list shows
    // the empty state.
    val list = dids ?: emptyList()
    if (dids?.isEmpty() == true) EmptyState("No numbers", "The company's phone numbers show here.")
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Items are keyed by their server id through ItemKeyAt, and ItemContentTypeFunction gives
        // each index the content type DefaultContentType returns for that element.
        items(list.size, key = ItemKeyAt({ it.getLong("id") }, list),
            contentType = ItemContentTypeFunction(DefaultContentType, list)) { NumbersSectionItem(list, editing)(this, it) }
    }
    // Saving closes the editor and reloads; dismissing drops the edits.
    editing.value?.let { d -> NumberEditor(token, d, { editing.value = null }) { editing.value = null; reload.intValue++ } }
}

// The routes a number can take, with their chip labels.
private val ROUTES = listOf("extension" to "Extension", "group" to "Ring group", "ai" to "AI")

/** Where calls to [d] go: an extension (typed), a ring group (picked) or the AI; saved with patchNumber. */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun NumberEditor(token: String, d: JSONObject, onDismiss: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Local copies seeded from the number. optString gives "" and optLong gives 0 when a field is
    // missing, so a number with no route starts with no route chip selected.
    val route = remember { mutableStateOf(d.optString("route")) }
    val ext = remember { mutableStateOf(d.optString("extension")) }
    val groupId = remember { mutableStateOf(d.optLong("group_id")) }
    val groups = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The ring groups to pick from.
    LaunchedEffect(Unit) { runCatching { Api.getArray(token, "/company/groups").objs() }.onSuccess { groups.value = it } }
    // Dismissing the sheet drops the edits.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = NightSurface) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(d.getString("number"), style = MaterialTheme.typography.titleLarge)
            Text("Calls to this number go to", color = TextLow, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chips act as a single choice: tapping one replaces route, and only the
                // chosen route's input is drawn below.
                for ((r, label) in ROUTES) FilterChip(route.value == r, { route.value = r }, label = { Text(label) })
            }
            if (route.value == "extension")
                // Leading and trailing spaces are stripped on every change; for example, pasting "
                // 101 " leaves "101".
                OutlinedTextField(ext.value, { ext.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Extension") }, singleLine = true)
            if (route.value == "group") FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Selection compares ids, so the chip whose id matches the loaded group_id starts
                // selected.
                for (g in groups.value) FilterChip(groupId.value == g.getLong("id"), { groupId.value = g.getLong("id") },
                    label = { Text(GroupNameSelector(g).toString()) })
            }
            if (error.value.isNotEmpty()) Text(error.value, color = HangupRed, fontSize = 13.sp)
            // busy and error change before the coroutine starts, so the old error disappears and
            // the button shows loading at once.
            GradientButton("Save", loading = busy.value) {
                busy.value = true; error.value = ""
                scope.launch { patchNumber(token, d, route, ext, groupId, onDone, error, busy) }
            }
        }
    }
}

private suspend fun patchNumber(
    token: String, d: JSONObject, route: MutableState<String>, ext: MutableState<String>,
    groupId: MutableState<Long>, onDone: () -> Unit, error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // All three fields are sent whatever the chosen route; for example, route "ai" still carries
    // the last typed extension and group id.
    runCatching {
        val b = JSONObject()
            .put("route", route.value)
            .put("extension", ext.value)
            .put("group_id", groupId.value)
        // The id from the original JSON builds the URL; id 7 gives /company/dids/7.
        Api.send(token, "PATCH", "/company/dids/" + d.getLong("id"), b)
    }.onSuccess { onDone() }
        .onFailure { error.value = it.message ?: "" }
    // Runs after either branch, so Save leaves its loading state on success and on failure alike.
    busy.value = false
}

/**
 * Maps a list index to the content type of that element; items[index] throws if the index lies
 * outside the list.
 */
private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
