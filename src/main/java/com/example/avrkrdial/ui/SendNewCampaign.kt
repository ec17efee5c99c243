/*
 * Posts a new campaign, then either toasts the added and skipped counts and calls onDone, or puts
 * the failure message into error.
 */
package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.avrkrdial.data.Api
import org.json.JSONObject

suspend fun sendNewCampaign(
    token: String,
    body: JSONObject,
    context: Context,
    onDone: () -> Unit,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    runCatching { JSONObject(Api.send(token, "POST", "/company/campaigns", body)) }
        .onSuccess {
            // A missing invalid array counts as zero, which drops the skipped part from the toast.
            val invalid = it.optJSONArray("invalid")?.length() ?: 0
            Toast.makeText(context, "${it.getInt("added")} numbers added" +
                if (invalid > 0) ", $invalid skipped (invalid)" else "", Toast.LENGTH_LONG).show()
            onDone()
        }
        .onFailure { error.value = it.message.orEmpty() }
    // Reached after success or failure alike, so busy is cleared either way.
    busy.value = false
}
