/*
 * Deletes one hold-music file by its JSON id and increments reload on success, or shows a short
 * toast with the error message.
 */
package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

import com.example.avrkrdial.data.Api

import org.json.JSONObject

suspend fun deleteHoldMusic(token: String, file: JSONObject, reload: MutableIntState, ctx: Context) {
    // getLong sits inside runCatching, so a missing or non-numeric id also ends in the toast.
    runCatching { Api.send(token, "DELETE", "/company/moh/${file.getLong("id")}") }
        .onSuccess { reload.intValue++ }
        .onFailure { Toast.makeText(ctx, it.message, Toast.LENGTH_SHORT).show() }
}
