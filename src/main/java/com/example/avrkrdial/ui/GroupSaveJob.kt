/*
 * Builds a suspend job that sends a group change through Api and reports the outcome into Compose
 * state.
 */
package com.example.avrkrdial.ui

import androidx.compose.runtime.MutableState

import com.example.avrkrdial.data.Api

import org.json.JSONObject

/**
 * An Api failure sets error to its message, or to empty text when there is none, and then busy is
 * cleared.
 */
fun groupSaveJob(
    token: String,
    method: String,
    path: String,
    body: JSONObject,
    onDone: () -> Unit,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
): suspend () -> Unit = {
    runCatching { Api.send(token, method, path, body) }
        .onSuccess { onDone() }
        .onFailure { e -> error.value = e.message ?: "" }
    busy.value = false
}
