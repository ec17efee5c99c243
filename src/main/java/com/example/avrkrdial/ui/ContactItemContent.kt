/*
 * Draws one contact row for a lazy list. The class holds the contact list, a call-permission flag
 * and a call callback, and its invoke operator is called with the item scope and an index to draw
 * that contact. The row shows an avatar with a presence dot, the name with extension and status,
 * and a call button. Tapping the row passes that contact to onCall only when canCall is true, and
 * online state sets both the dot and status text colors.
 */
package com.example.avrkrdial.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.example.avrkrdial.data.Contact
import com.example.avrkrdial.ui.theme.CallGreen
import com.example.avrkrdial.ui.theme.NightSurface
import com.example.avrkrdial.ui.theme.TextLow

/**
 * canCall is shared by every row, so one flag turns clicks off and dims the call button for all
 * rows together.
 */
class ContactItemContent(
    private val items: List<Contact>,
    private val canCall: Boolean,
    private val onCall: (Contact) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val contact = items[index]
        // Keyed on onCall and contact, so the lambda is rebuilt only when either changes and the
        // click handler stays stable across recompositions of the same item.
        val call: () -> Unit = remember(onCall, contact) { { onCall(contact) } }

        Row(
            modifier = with(scope) {
                Modifier
                    .fillMaxWidth()
                    .animateItem()
            }
                .glass()
                .clickable(enabled = canCall, onClick = call)
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                Avatar(contact.name, 44.dp)
                // Presence dot in the avatar's bottom-right corner
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(13.dp)
                        .clip(CircleShape)
                        .background(NightSurface)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(if (contact.online) CallGreen else TextLow),
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = contact.name,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "Ext ${contact.extension} · ${if (contact.online) "Online" else "Offline"}",
                    color = if (contact.online) CallGreen else TextLow,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Box(
                modifier = Modifier
                    .size(touchTarget)
                    .clip(CircleShape)
                    .background(CallGreen.copy(alpha = if (canCall) 0.15f else 0.05f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Call,
                    contentDescription = "Call ${contact.name}",
                    modifier = Modifier.size(20.dp),
                    tint = CallGreen.copy(alpha = if (canCall) 1f else 0.4f),
                )
            }
        }
    }
}
