/*
 * Sets a campaign's status to the opposite of the given active flag with a PATCH, then clears the
 * edited campaign and increments the reload counter on success, or shows the error message in a
 * short toast on failure.
 */
package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.avrkrdial.data.Api

import org.json.JSONObject

suspend fun updateCampaignStatus(
    token: String,
    c: JSONObject,
    active: Boolean,
    editing: MutableState<JSONObject?>,
    reload: MutableIntState,
    context: Context,
) {
    runCatching {
        Api.send(
            token,
            "PATCH",
            "/company/campaigns/${c.getLong("id")}",
            JSONObject().put("status", if (active) "paused" else "active"),
        )
    }.onSuccess {
        editing.value = null
        reload.intValue = reload.intValue + 1
    }.onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
}
