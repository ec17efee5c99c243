package com.example.avrkrdial.ui

import androidx.compose.runtime.MutableState
import com.example.avrkrdial.data.Api
import org.json.JSONObject

private suspend fun patchNumber(
    token: String, d: JSONObject, route: MutableState<String>, ext: MutableState<String>,
    groupId: MutableState<Long>, onDone: () -> Unit, error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    runCatching {
        val b = JSONObject()
            .put("route", route.value)
            .put("extension", ext.value)
            .put("group_id", groupId.value)
        // A missing "id" throws here and is reported through error.
        Api.send(token, "PATCH", "/company/dids/" + d.getLong("id"), b)
    }.onSuccess { onDone() }
        .onFailure { error.value = it.message ?: "" }
    busy.value = false
}
