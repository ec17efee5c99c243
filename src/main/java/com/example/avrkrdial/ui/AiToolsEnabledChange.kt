/*
 * Switches an AI tool's enabled flag on the server in a coroutine. On success it bumps a shared
 * reload counter, and on failure it shows the error message as a short toast.
 */
package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

import com.example.avrkrdial.data.Api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class AiToolsEnabledChange(
    private val scope: CoroutineScope,
    private val token: String,
    private val item: JSONObject,
    private val reload: MutableIntState,
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        scope.launch {
            runCatching {
                // Sends only the enabled field. If item has no numeric id, getLong throws, and
                // runCatching turns that into the toast.
                Api.send(token, "PATCH", "/company/ai-tools/" + item.getLong("id"), JSONObject().put("enabled", on))
            }.onSuccess {
                // A new counter value lets observers of this state refetch the list.
                reload.intValue = reload.intValue + 1
            }.onFailure {
                Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
