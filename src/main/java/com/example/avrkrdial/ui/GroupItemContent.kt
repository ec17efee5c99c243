/*
 * Renders one group from a list of JSON objects as a clickable row in a lazy list.
 * GroupItemContent holds the list and the shared editing state, and invoke draws the entry at one
 * index. Tapping the row writes that group into editing. The text comes from the name, members,
 * ring_seconds and max_wait keys.
 */
package com.example.avrkrdial.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.avrkrdial.ui.theme.BrandBlue
import com.example.avrkrdial.ui.theme.TextLow

import org.json.JSONObject

/**
 * Row for one group in the Groups list: name, member summary and ring / hold settings.
 * Tapping the row opens the editor for that group.
 */
class GroupItemContent(
    private val items: List<JSONObject>,
    private val editing: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val group = items[index]
        // getJSONArray throws if members is absent or not an array.
        val members = group.getJSONArray("members").objs()
        // The click handler stores the list's own JSONObject instance, so editing refers to the
        // same object as items.
        Row(
            Modifier.fillMaxWidth().glass().clickable(onClickLabel = "Edit group") { editing.value = group }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Rounded.Groups, null, tint = BrandBlue)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the space left between the two icons, which pushes
            // the arrow to the row's end.
            Column(Modifier.weight(1f)) {
                Text(group.getString("name"), fontWeight = FontWeight.SemiBold)
                // Members are joined with the default ", " separator, e.g. "Ann (101), Bo (102)",
                // on one line that ends in an ellipsis when too long.
                Text(
                    if (members.isEmpty()) "No members"
                    else members.joinToString { m -> "${m.getString("name")} (${m.getString("digits")})" },
                    color = TextLow, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // optInt gives 0 for a missing or non-numeric key, so two members with no timings
                // reads "2 member(s) · 0s rings · 0s max hold".
                Text(
                    "${members.size} member(s) · ${group.optInt("ring_seconds")}s rings · ${group.optInt("max_wait")}s max hold",
                    color = TextLow, fontSize = 12.sp
                )
            }
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = TextLow)
        }
    }
}
