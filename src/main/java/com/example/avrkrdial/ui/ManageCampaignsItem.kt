/*
 * Renders one row of a lazy list of campaigns, each held as a JSON object, with its name, a mode
 * pill, a status pill, a progress bar and a line of counters. Taps and long presses work on three
 * states owned by the caller: the set of selected campaign ids, a flag for selection mode, and the
 * campaign opened for editing. Only outbound campaigns can be selected or edited. The index must
 * be valid for items, and the scope must be the list item being drawn, because animateItem runs
 * inside it.
 */
package com.example.avrkrdial.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.ui.theme.BrandBlue
import com.example.avrkrdial.ui.theme.BrandGreen
import com.example.avrkrdial.ui.theme.CallGreen
import com.example.avrkrdial.ui.theme.TextLow
import org.json.JSONObject

@Composable
fun ManageCampaignsItem(
    scope: LazyItemScope,
    index: Int,
    items: List<JSONObject>,
    selected: MutableState<Set<Long>>,
    selecting: MutableState<Boolean>,
    editing: MutableState<JSONObject?>
) {
                    val c = items[index]
                    // The total is raised to at least 1 so the progress division below never
                    // divides by zero; the counter text still shows the raw total, so an empty
                    // campaign reads 0/0.
                    val total = c.optInt("total").coerceAtLeast(1)
                    // getLong throws if the id key is missing or not a number, while the opt reads
                    // elsewhere fall back to 0 or an empty string.
                    val id = c.getLong("id")
                    // A missing inbound key reads as 0, so such a campaign counts as outbound.
                    val isOutbound = c.optInt("inbound") == 0
                    // Adds the campaign id to the selection, or removes it if already present.
                    val onToggle = remember(id) {
                        { selected.value = if (id in selected.value) selected.value - id else selected.value + id }
                    }
                    // A long press on an outbound row turns on selection mode and toggles this id.
                    // With id 7 unselected, the set becomes {7}; a second long press removes 7
                    // again.
                    val onLongClick = remember(isOutbound, onToggle) {
                {
                        if (isOutbound) {
                            selecting.value = true
                            onToggle()
                        }
                    }
                }
                    // Keyed on c so that a new JSON object for this row rebuilds the lambda, and
                    // editing receives the current object.
                    val onClick = remember(isOutbound, onToggle, c) {
                {
                        if (selecting.value) {
                            // Tapping an inbound row while selecting leaves selection mode but
                            // keeps the selected ids.
                            if (isOutbound) onToggle() else selecting.value = false
                        } else if (isOutbound) {
                            editing.value = c
                        }
                    }
                }
                    Column(
                        with(scope) { Modifier.fillMaxWidth().animateItem() }
                            .glass()
                            .combinedClickable(
                                onLongClickLabel = "Select campaign",
                                onClick = onClick,
                                onLongClick = onLongClick
                            )
                            .padding(14.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (selecting.value) {
                                // The checkbox's new value is ignored and the set is toggled
                                // instead, so the check mark always follows the selected set.
                                val onCheckedChange = remember(onToggle) { { _: Boolean -> onToggle() } }
                                Checkbox(
                                    checked = id in selected.value,
                                    onCheckedChange = onCheckedChange,
                                    enabled = isOutbound
                                )
                            }
                            Text(
                                c.getString("name"),
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            // Inbound rows always show Incoming. Outbound rows show AI only when
                            // mode is exactly "ai", and otherwise Agents, including when mode is
                            // missing.
                            val (mLabel, mColor) = if (!isOutbound) "Incoming" to BrandBlue
                                else if (c.optString("mode") == "ai") "AI" to BrandGreen else "Agents" to BrandBlue
                            Pill(mLabel, mColor)
                            // Only the first character is upper-cased, so "paused" becomes
                            // "Paused", and a missing status gives an empty pill.
                            val st = c.optString("status").let { s -> s.replaceFirstChar { it.uppercase() } }
                            // The pill is green only for the exact lowercase value "active".
                            Pill(st, if (c.optString("status") == "active") CallGreen else TextLow)
                        }
                        Spacer(Modifier.height(8.dp))
                        // Progress is a lambda, so it is read at draw time. With done 3 and total
                        // 12 it gives 0.25.
                        val progress = remember(c, total) { { c.optInt("done") / total.toFloat() } }
                        LinearProgressIndicator(
                            progress = progress,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp)),
                            color = BrandGreen,
                            trackColor = Color.White.copy(alpha = .08f)
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            buildString {
                                append("${c.optInt("done")}/${c.optInt("total")} done · ")
                                append("${c.optInt("pending")} queued · ")
                                append("${c.optInt("hot")} hot · ${c.optInt("interested")} interested")
                                // The transferred count is appended only when it is above zero.
                                if (c.optInt("transferred") > 0) append(" · ${c.optInt("transferred")} transferred")
                            },
                            color = TextLow,
                            fontSize = 12.sp
                        )
                    }
}
