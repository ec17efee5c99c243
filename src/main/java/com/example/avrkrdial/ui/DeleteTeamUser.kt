/*
 * Deletes one company user by id; on success it clears the edited user, bumps a reload counter and
 * confirms with a toast, while any thrown error is shown as a toast instead.
 */
package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.avrkrdial.data.Api
import org.json.JSONObject

suspend fun deleteTeamUser(
    token: String,
    u: JSONObject,
    context: Context,
    editing: MutableState<JSONObject?>,
    reload: MutableIntState
) {
    // The id lookup runs inside runCatching too, so a missing or non-numeric id also ends in the
    // failure toast.
    runCatching { Api.send(token, "DELETE", "/company/users/${u.getLong("id")}") }
        .onSuccess {
            editing.value = null
            reload.intValue++
            Toast.makeText(context, "User deleted", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
        }
}
