/*
 * Shows the company's ring groups and edits one in a bottom sheet. RingGroups reads the list
 * through rememberCompanyList with a reload counter, and holds the group being edited; while that
 * holder is non-null, GroupEditor is shown. The editor copies the group's fields into its own
 * state, loads the company's users as the members to choose from, and on Save builds a JSON body
 * that groupSaveJob sends with POST for a draft without an id, or PATCH to that group's path
 * otherwise. The onDone it is given closes the sheet and bumps the counter.
 */
package com.example.avrkrdial.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.HangupRed
import com.example.avrkrdial.ui.theme.NightSurface
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The company's ring groups (admins): a tap or New opens the editor. */
@Composable
fun RingGroups(token: String) {
    // Handed to rememberCompanyList; onDone increments it, changing that argument after each save
    // so the list can be read again.
    val reload = remember { mutableIntStateOf(0) }
    // Null while no editor is open; otherwise a new draft or one of the listed groups.
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val groups = rememberCompanyList(token, "/company/groups", reload.intValue)
    // Until groups is known, the column below draws no rows.
    val list = groups ?: emptyList()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Calls to a group ring its members together", color = TextLow, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // A draft without an id: the editor creates it with POST.
            TextButton({ editing.value = JSONObject().put("members", JSONArray()) }) {
                Icon(Icons.Default.Add, null, Modifier.size(16.dp)); Text("  New group")
            }
        }
        // Only a known, empty list shows the empty state; while groups is null, this area stays
        // blank.
        if (groups?.isEmpty() == true) EmptyState("No ring groups", "Add one to ring several people at once.")
        LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by the group's "id", so getLong throws for a listed group without
            // one. NullContentType gives every row a null content type, so all rows share one
            // type.
            items(list.size, key = ItemKeyAt({ it.getLong("id") }, list), contentType = ItemContentTypeAt(NullContentType, list)) {
                GroupItemContent(list, editing)(this, it)
            }
        }
    }
    // Saving closes the editor and reloads; dismissing drops the edits.
    editing.value?.let { g -> GroupEditor(token, g, { editing.value = null }) { editing.value = null; reload.intValue++ } }
}

/**
 * Name, members (chosen from the team by extension), ring seconds and max wait of [g]; a group
 * without an id is created (POST), else changed (PATCH). The server's refusal shows in the sheet.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun GroupEditor(token: String, g: JSONObject, onDismiss: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Decides the title, the HTTP method and the path.
    val isNew = !g.has("id")
    // These remember calls have no keys, so they copy g once, when the editor enters composition.
    val name = remember { mutableStateOf(g.optString("name")) }
    // Current members are held by their "digits". A new draft carries an empty "members" array
    // because getJSONArray throws when the key is absent.
    val members = remember { mutableStateOf(g.getJSONArray("members").objs().map { it.getString("digits") }.toSet()) }
    // An absent value reads as 20 here and 120 below; both are held as text for the fields.
    val ring = remember { mutableStateOf(g.optInt("ring_seconds", 20).toString()) }
    val wait = remember { mutableStateOf(g.optInt("max_wait", 120).toString()) }
    val team = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The members to choose from: the company's users.
    LaunchedEffect(Unit) { runCatching { Api.getArray(token, "/company/users").objs() }.onSuccess { team.value = it } }
    // Dismissing the sheet drops the edits.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = NightSurface) {
        // Scrolls so that the fields and Save stay reachable under a long team list.
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(if (isNew) "New group" else "Edit group", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            Text("Members", color = TextLow, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (u in team.value) {
                    val ext = u.getString("extension")
                    // Toggles membership by extension. With members {"101"}, tapping chip 101
                    // leaves an empty set, and tapping 102 gives {"101", "102"}.
                    FilterChip(ext in members.value, { members.value = if (ext in members.value) members.value - ext else members.value + ext },
                        label = { Text("${u.getString("name")} ($ext)") })
                }
            }
            // Digits only, as the server stores whole seconds.
            OutlinedTextField(ring.value, { ring.value = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Ring seconds") }, singleLine = true)
            // Typing "1a5" keeps "15". An emptied field yields null from toIntOrNull, so 120 is
            // sent.
            OutlinedTextField(wait.value, { wait.value = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Max wait (s)") }, singleLine = true)
            if (error.value.isNotEmpty()) Text(error.value, color = HangupRed, fontSize = 13.sp)
            // Enabled only once the name has a non-blank character.
            GradientButton("Save", loading = busy.value, enabled = name.value.isNotBlank()) {
                // Busy is set and the old error is cleared before the request starts.
                busy.value = true; error.value = ""
                // Members go in the team's order, as extensions; empty numbers fall back to the defaults.
                val body = JSONObject().put("name", name.value.trim())
                    .put("members", JSONArray(team.value.map { it.getString("extension") }.filter { it in members.value }))
                    .put("ring_seconds", ring.value.toIntOrNull() ?: 20).put("max_wait", wait.value.toIntOrNull() ?: 120)
                // The body was built at the tap. Members whose extension is no longer in the team
                // list are left out of it. The editor's scope is cancelled when the sheet leaves
                // composition.
                scope.launch {
                    // groupSaveJob returns a function, which the trailing call runs at once inside
                    // this coroutine.
                    groupSaveJob(token, if (isNew) "POST" else "PATCH",
                        if (isNew) "/company/groups" else "/company/groups/${g.getLong("id")}", body, onDone, error, busy)()
                }
            }
        }
    }
}
