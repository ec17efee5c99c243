package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

import com.example.avrkrdial.data.Api

import org.json.JSONObject

suspend fun deleteHoldMusic(key: String, t: JSONObject, reload: MutableIntState, ctx: Context) {
    // A missing id also throws here, so it is toasted rather than crashing.
    runCatching { Api.send(key, "DELETE", "/company/moh/${t.getLong("id")}") }
        .onSuccess { reload.intValue++ }
        .onFailure { Toast.makeText(ctx, it.message, Toast.LENGTH_SHORT).show() }
}
