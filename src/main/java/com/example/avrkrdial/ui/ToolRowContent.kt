/*
 * Renders one tool entry of a lazy list directly from its JSONObject, with flags stored as
 * integers where 1 means on. Tapping the row builds an AiToolsEditOpener from the tool and the
 * shared editing state. The switch forwards changes to an AiToolsEnabledChange built from the
 * scope, token, tool, reload counter and context.
 */
package com.example.avrkrdial.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// One row of the tool list: name, request line, assigned roles and an enable switch.
@Composable
internal fun LazyItemScope.ToolRowContent(
    items: List<JSONObject>,
    index: Int,
    editing: MutableState<JSONObject?>,
    scope: CoroutineScope,
    token: String,
    context: Context,
    reload: MutableIntState,
) {
    // getString below throws if name, method or url is absent.
    val tool = items[index]
    // Keyed on tool, so the click handler is rebuilt only when a different tool object lands at
    // this index.
    val onEdit = remember(tool) { AiToolsEditOpener(tool, editing) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass()
            .clickable(onClick = onEdit)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all width left after the switch, so long names never
        // push the switch out.
        Column(
            Modifier.weight(1f)
        ) {
            Text(
                tool.getString("name"),
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                tool.getString("method") + " " + tool.getString("url"),
                color = TextLow,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // optInt yields 0 for a missing flag, so such a role is skipped; both flags at 1 give
            // "Receptionist · Assistant".
            val roles = listOfNotNull(
                if (tool.optInt("for_receptionist") == 1) "Receptionist" else null,
                if (tool.optInt("for_assistant") == 1) "Assistant" else null,
            ).joinToString(" · ")
            Text(
                roles.ifEmpty { "Not assigned" },
                color = TextLow,
                fontSize = 12.sp,
            )
        }
        val onToggle = remember(scope, token, tool, context) {
            AiToolsEnabledChange(scope, token, tool, reload, context)
        }
        // The checked state comes only from the tool's enabled field, with missing meaning off, so
        // the switch moves only when a new tool object arrives.
        Switch(
            checked = tool.optInt("enabled") == 1,
            onCheckedChange = onToggle,
        )
    }
}
