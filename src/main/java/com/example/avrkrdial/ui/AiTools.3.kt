package com.example.avrkrdial.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private fun toolsValue(tools: MutableState<List<JSONObject>>): List<JSONObject> = tools.value

private fun setTools(tools: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    tools.value = list
}

internal fun reloadValue(reload: MutableIntState): Int = reload.intValue

internal fun setReload(reload: MutableIntState, value: Int) {
    reload.intValue = value
}

private fun editingValue(editing: MutableState<JSONObject?>): JSONObject? = editing.value

internal fun setEditing(editing: MutableState<JSONObject?>, tool: JSONObject?) {
    editing.value = tool
}

// Opens the editor with an empty tool.
internal fun startNewTool(editing: MutableState<JSONObject?>) {
    // A non-null value marks the editor open, and null closes it.
    setEditing(editing, JSONObject())
}

// Lists the tools, keyed by their id; a missing list shows as empty.
internal fun LazyListScope.toolItems(
    list: List<JSONObject>?,
    editing: MutableState<JSONObject?>,
    scope: CoroutineScope,
    token: String,
    context: Context,
    reload: MutableIntState,
) {
    // Every tool needs a numeric "id", or getLong throws. Ids must also be unique, since Compose
    // rejects duplicate keys in one list.
    items(list ?: emptyList(), key = { it.getLong("id") }) { tool ->
        AiToolItem(tool, editing, scope, token, context, reload)
    }
}

// Closes the editor and triggers a reload of the list.
internal fun closeEditorAndReload(editing: MutableState<JSONObject?>, reload: MutableIntState) {
    setEditing(editing, null)
    // Incrementing always produces a new value, for example 3 to 4, so anything observing the
    // counter reruns.
    setReload(reload, reloadValue(reload) + 1)
}
