package com.example.avrkrdial.ui

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.avrkrdial.sip.RegState
import com.example.avrkrdial.ui.theme.CallGreen
import com.example.avrkrdial.ui.theme.TextLow

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Draws one row of items: name, pending count, and a call button.
 */
private class PowerDialerItemContent(
    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val token: String,
    private val context: Context,
    private val running: MutableState<JSONObject?>,
    private val contact: MutableState<JSONObject?>,
    private val remaining: MutableIntState,
    private val outcome: MutableState<String>,
    private val notes: MutableState<String>,
    private val dialed: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val regState: State<RegState>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val c = items[index]
        Row(Modifier.fillMaxWidth().glass().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // getString throws if "name" is absent, failing this composition.
                Text(c.getString("name"), style = MaterialTheme.typography.titleMedium)
                // optInt yields 0 when "pending" is absent or not numeric, so the row reads "0
                // numbers left".
                Text("${c.optInt("pending")} numbers left", color = TextLow, fontSize = 12.sp)
            }
            // Only these four values rebuild the action; swapping a state holder alone keeps the
            // old one.
            val onClick = remember(c, scope, token, context) {
                StartDialingImpl(c, scope, running, context, token, contact, remaining, outcome, notes, dialed, countdown)
            }
            // Calls are possible only while SIP registration is REGISTERED; the button has no
            // label.
            Button(
                onClick = onClick,
                enabled = regState.value == RegState.REGISTERED,
                colors = ButtonDefaults.buttonColors(containerColor = CallGreen),
            ) { }
        }
    }
}
