/*
 * Sends one tool request through Api and reports the outcome via caller-owned states.
 */
package com.example.avrkrdial.ui

import androidx.compose.runtime.MutableState
import com.example.avrkrdial.data.Api
import org.json.JSONObject

internal suspend fun saveTool(
    token: String, method: String, path: String, body: JSONObject,
    onDone: () -> Unit, error: MutableState<String>, busy: MutableState<Boolean>,
) {
    runCatching {
        Api.send(token, method, path, body)
    }.onSuccess { onDone() }
        .onFailure { error.value = it.message ?: "" }
    // Cleared after both success and failure, so busy never stays set.
    busy.value = false
}
