package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.CallGreen
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private class LeadsItems295Row(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val token: String,
    private val lead: JSONObject,
    private val context: Context,
    private val assigning: MutableState<Boolean>,
    private val reload: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws ClassCastException if the item at index is not a JSONObject.
        val obj = items[index] as JSONObject
        // Clipping before clickable keeps the ripple inside the rounded corners, and padding after
        // it leaves the padded area clickable.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    role = Role.Button,
                    onClickLabel = null,
                    onClick = remember(scope, token, lead, obj, context) {
                        // The action is rebuilt only when scope, token, lead, obj or context
                        // changes. assigning and reload are not keys, so the first holders passed
                        // in are kept.
                        LeadItemClickAction(scope, token, lead, obj, context, assigning, reload)
                    }
                )
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // getString throws JSONException when "name" is absent.
            Avatar(obj.getString("name"), 36.dp)
            Spacer(Modifier.width(12.dp))
            // For example, name "Desk" and extension "101" give "Desk (101)".
            Text(obj.getString("name") + " (" + obj.getString("extension") + ")", Modifier.weight(1f))
            // optInt yields 0 for a missing or non-numeric "online", which shows TextLow. Any
            // positive value shows CallGreen.
            Box(Modifier.size(10.dp).clip(CircleShape)
                .background(if (obj.optInt("online") > 0) CallGreen else TextLow))
        }
    }
}

/**
 * Assigns lead to the team member user (a row of the assign picker). On success the picker closes
 * and the leads reload to show the new owner; a failure is toasted and the picker stays open.
 */
private class LeadItemClickAction(
    private val scope: CoroutineScope,
    private val token: String,
    private val lead: JSONObject,
    private val user: JSONObject,
    private val context: Context,
    private val assigning: MutableState<Boolean>,
    private val reload: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                Api.send(token, "PATCH", "/company/leads/${lead.getLong("id")}",
                    JSONObject().put("assigned_to", user.getLong("id")))
            }.onSuccess {
                assigning.value = false
                reload.intValue++
                Toast.makeText(context, "Assigned to ${user.getString("name")}", Toast.LENGTH_SHORT).show()
            }.onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
        }
    }
}
