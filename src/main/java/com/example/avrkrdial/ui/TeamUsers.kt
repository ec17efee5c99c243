/*
 * Lists the company's users from the "/company/users" fetch as tappable rows and opens a dialog
 * for the tapped one that has a Delete button. Two pieces of state tie it together: editing holds
 * the JSONObject of the open user, where null means no dialog, and reload is a counter passed to
 * the fetch. Rows write into editing, and the dialog's Close and dismiss clear it. The dialog's
 * Delete launches deleteTeamUser with the token, the user, the context and both states.
 */
package com.example.avrkrdial.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.ui.theme.CallGreen
import com.example.avrkrdial.ui.theme.HangupRed
import com.example.avrkrdial.ui.theme.NightSurface
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The company's users (admins): a tap opens one, with Delete. */
@Composable
fun TeamUsers(token: String) {
    // Read here during composition because a CompositionLocal can't be read inside the click's
    // coroutine, which still needs the context.
    val context = LocalContext.current
    // Coroutines launched from Delete belong to this composition and are cancelled if TeamUsers
    // leaves it.
    val scope = rememberCoroutineScope()
    // Only its value as the third argument of rememberCompanyList matters; deleteTeamUser is the
    // only code here that receives it.
    val reload = remember { mutableIntStateOf(0) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    // Refetched whenever reload changes; a failure toasts and shows the empty state.
    val users = rememberCompanyList(token, "/company/users", reload.intValue)
    // While users is null the LazyColumn gets zero items.
    val list = users ?: emptyList()
    // Comparing with true separates a loaded empty list from null, so the empty message never
    // shows before a result arrives.
    if (users?.isEmpty() == true) EmptyState("No users", "Users of your company show here.")
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keyed by the user's id, which every user has.
        items(list.size, key = TeamUsersKeyAt({ (it as JSONObject).getLong("id") }, list),
            contentType = TeamUsersContentTypeAt(TeamUsersNullContentType, list)) { TeamUserRow(list[it], editing) }
    }
    // The title reads name with getString, so every user object must carry it; extension, role and
    // online use opt reads with defaults.
    editing.value?.let { u ->
        AlertDialog(
            onDismissRequest = { editing.value = null },
            confirmButton = {
                TextButton({ scope.launch { deleteTeamUser(token, u, context, editing, reload) } }) { Text("Delete", color = HangupRed) }
            },
            dismissButton = { TextButton({ editing.value = null }) { Text("Close") } },
            title = { Text(u.getString("name")) },
            text = { Text("${teamUserLine(u)}\nDeleting the user ends their sign-in for good.") },
            containerColor = NightSurface,
        )
    }
}

// Extension, role and presence, e.g. "Ext 101 · agent · Online".
private fun teamUserLine(u: JSONObject) =
    "Ext ${u.optString("extension")} · ${u.optString("role")} · ${if (u.optInt("online") > 0) "Online" else "Offline"}"

// One user: avatar, name, extension and role, the presence pill; a tap opens the user.
@Composable
private fun TeamUserRow(u: JSONObject, editing: MutableState<JSONObject?>) {
    // Padding comes after clickable, so the 14 dp inset is part of the tap area.
    Row(Modifier.fillMaxWidth().glass().clickable(onClickLabel = "Open user") { editing.value = u }.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(u.getString("name"), 40.dp)
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column all leftover width, which keeps the pill at the row's
        // end.
        Column(Modifier.weight(1f)) {
            Text(u.getString("name"), fontWeight = FontWeight.SemiBold)
            Text("Ext ${u.optString("extension")} · ${u.optString("role")}", color = TextLow, fontSize = 13.sp)
        }
        // optInt gives 0 when online is missing or not numeric, so such a user shows Offline;
        // online 2 shows Online.
        if (u.optInt("online") > 0) Pill("Online", CallGreen) else Pill("Offline", TextLow)
    }
}
