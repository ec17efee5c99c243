package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.CallGreen
import com.example.avrkrdial.ui.theme.NightSurface
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The Leads section: an agent's own leads (GET /app/leads) or, for an admin, the company's
 * (GET /company/leads), one card each (LeadCard). A card's Transcript opens the call's
 * transcript sheet; an admin's Assign opens the team picker (AssignSheet).
 */
@Composable
fun Leads(token: String, admin: Boolean) {
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    // The call id whose transcript is open, and the lead whose team picker is open; the cards set them.
    val transcript = remember { mutableStateOf<String?>(null) }
    val assigning = remember { mutableStateOf<JSONObject?>(null) }
    // Null until the first fetch ends; a failed fetch leaves its message in error.
    var leads by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf("") }
    // Any bump of reload (a status change, an assignment) reads the list again.
    LaunchedEffect(reload.intValue) {
        runCatching { Api.getArray(token, if (admin) "/company/leads" else "/app/leads").objs() }
            .onSuccess { leads = it; error = "" }
            .onFailure { error = it.message.orEmpty() }
    }
    val list = leads
    when {
        list == null -> Text(error.ifEmpty { "Loading…" }, color = TextLow, modifier = Modifier.padding(16.dp))
        list.isEmpty() -> EmptyState("No leads yet", "Calls that end with interest show up here.")
        else -> {
            // One card renderer for the list; every card writes into the same state holders.
            val card = LeadCard(list, scope, token, admin, transcript, assigning, reload)
            LazyColumn(contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(list.size, contentType = LeadContentTypeAt(NullLeadContentType, list)) { i -> with(card) { Content(i) } }
            }
        }
    }
    transcript.value?.let { CallTranscriptSheet(token, it, "Call transcript", live = false, onClose = { transcript.value = null }) }
    assigning.value?.let { lead ->
        // The picker's own open flag, which AssignUserRow clears once the lead is assigned;
        // a closed picker forgets its lead, so the next Assign opens it again.
        val open = remember(lead) { mutableStateOf(true) }
        if (open.value) AssignSheet(token, scope, lead, open, reload) else SideEffect { assigning.value = null }
    }
}

/** The team picker of Assign: the company's users (GET /company/users); a tap assigns [lead]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AssignSheet(token: String, scope: CoroutineScope, lead: JSONObject, open: MutableState<Boolean>, reload: MutableIntState) {
    val context = LocalContext.current
    var team by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // A failed fetch is toasted and leaves the list empty.
    LaunchedEffect(Unit) {
        runCatching { Api.getArray(token, "/company/users").objs() }
            .onSuccess { team = it }
            .onFailure { toastFailure(context, it) }
    }
    ModalBottomSheet(onDismissRequest = { open.value = false },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = NightSurface) {
        Text("Assign to", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 16.dp))
        // The section's scope runs the assignment, so closing the picker does not cancel it.
        val row = AssignUserRow(team, scope, token, lead, context, open, reload)
        LazyColumn(contentPadding = PaddingValues(16.dp)) {
            items(team.size, contentType = AssignUserContentTypeAt(NullAssignUserContentType, team)) { i -> with(row) { Content(i) } }
        }
    }
}

private class LeadContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index lies in 0 until items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Maps every item to null and ignores its input.
 */
private object NullLeadContentType : (Any?) -> Nothing? { override fun invoke(it: Any?) = null }

private class AssignUserRow(
    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val token: String,
    private val lead: JSONObject,
    private val context: Context,
    private val open: MutableState<Boolean>,
    private val reload: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val user = items[index]
        // Clipping before clickable keeps the ripple inside the rounded corners, and padding after
        // it leaves the padded area clickable.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    role = Role.Button,
                    onClickLabel = null,
                    onClick = remember(scope, token, lead, user, context) {
                        // The action is rebuilt only when scope, token, lead, user or context
                        // changes. open and reload are not keys, so the first holders passed
                        // in are kept.
                        AssignLeadAction(scope, token, lead, user, context, open, reload)
                    }
                )
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // getString throws JSONException when "name" is absent.
            Avatar(user.getString("name"), 36.dp)
            Spacer(Modifier.width(12.dp))
            // For example, name "Desk" and extension "101" give "Desk (101)".
            Text(user.getString("name") + " (" + user.getString("extension") + ")", Modifier.weight(1f))
            // optInt yields 0 for a missing or non-numeric "online", which shows TextLow. Any
            // positive value shows CallGreen.
            Box(Modifier.size(10.dp).clip(CircleShape)
                .background(if (user.optInt("online") > 0) CallGreen else TextLow))
        }
    }
}

/**
 * Assigns lead to the team member user (a row of the assign picker). On success the picker closes
 * and the leads reload to show the new owner; a failure is toasted and the picker stays open.
 */
private class AssignLeadAction(
    private val scope: CoroutineScope,
    private val token: String,
    private val lead: JSONObject,
    private val user: JSONObject,
    private val context: Context,
    private val open: MutableState<Boolean>,
    private val reload: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                Api.send(token, "PATCH", "/company/leads/${lead.getLong("id")}",
                    JSONObject().put("assigned_to", user.getLong("id")))
            }.onSuccess {
                open.value = false
                reload.intValue++
                Toast.makeText(context, "Assigned to ${user.getString("name")}", Toast.LENGTH_SHORT).show()
            }.onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
        }
    }
}

private class AssignUserContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index lies in 0 until items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Maps every item to null and ignores its input.
 */
private object NullAssignUserContentType : (Any?) -> Nothing? { override fun invoke(it: Any?) = null }
