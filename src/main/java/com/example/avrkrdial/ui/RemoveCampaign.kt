/*
 * Deletes a campaign by the id in its JSON object, then clears the edited campaign and increments
 * the reload counter on success, or shows the error message in a short toast on failure.
 */
package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.avrkrdial.data.Api

import org.json.JSONObject

suspend fun removeCampaign(
    token: String,
    c: JSONObject,
    editing: MutableState<JSONObject?>,
    reload: MutableIntState,
    context: Context,
) {
    // getLong runs inside runCatching, so a missing id also ends in the toast.
    runCatching { Api.send(token, "DELETE", "/company/campaigns/${c.getLong("id")}") }
        .onSuccess {
            editing.value = null
            reload.intValue = reload.intValue + 1
        }
        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
}
