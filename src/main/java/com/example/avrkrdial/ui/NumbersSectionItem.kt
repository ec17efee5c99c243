/*
 * Renders one row in a lazy list of phone numbers, each held as a JSON object, showing the number,
 * a one-line routing summary and a chevron. NumbersSectionItem is built with the whole list and a
 * shared editing state, then invoked once per row index. Tapping a row writes that row's object
 * into the editing state for other code to observe. routeLabel turns the object's route fields
 * into the summary text.
 */
package com.example.avrkrdial.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.avrkrdial.ui.theme.BrandBlue
import com.example.avrkrdial.ui.theme.TextLow

import org.json.JSONObject

internal class NumbersSectionItem(
    private val items: List<JSONObject>,
    private val editing: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the list lookup throws.
        val did = items[index]
        // Tapping a number opens the routing editor for it
        val onClick = remember(did) { { editing.value = did } }

        // clickable comes before padding, so the 14dp inset is part of the tappable area.
        Row(
            modifier = Modifier.fillMaxWidth()
                .glass()
                .clickable(onClickLabel = "Change routing", onClick = onClick)
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(androidx.compose.material.icons.Icons.Rounded.Phone, null, tint = BrandBlue)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all width left over by the two icons, keeping the
            // chevron at the far end and letting the summary ellipsize.
            Column(Modifier.weight(1f)) {
                // getString throws if "number" is absent, unlike the optString reads in
                // routeLabel.
                Text(did.getString("number"), fontWeight = FontWeight.SemiBold)
                Text(
                    routeLabel(did),
                    color = TextLow, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = TextLow)
        }
    }
}

/**
 * Where calls to the number go, as the row's second line: the extension it rings (route
 * "extension"), the ring group it rings (route "group"), otherwise the route's own name, e.g.
 * "ai" reads "Ai"; a number with no route reads "Not routed".
 */
private fun routeLabel(d: JSONObject): String {
    val route = d.optString("route")
    return when {
        route == "extension" -> "Rings ext ${d.optString("extension")}"
        // Without a group name, the id is shown instead, e.g. group_id 7 reads "Rings group #7"; a
        // missing id reads "#0".
        route == "group" -> "Rings group ${d.optString("group_name").ifEmpty { "#" + d.optLong("group_id") }}"
        // The "null" check catches a JSON null under route, which optString returns as the text
        // "null".
        route.isBlank() || route == "null" -> "Not routed"
        else -> route.replaceFirstChar { it.uppercase() }
    }
}
