package com.example.avrkrdial.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

// Opens the edit dialog for the given AI tool.
internal class AiToolsEditOpener(
    private val item: JSONObject,
    private val editing: MutableState<JSONObject?>
) : () -> Unit {
    /**
     * Stores this same JSONObject reference, so any later change to it also changes item.
     */
    override fun invoke() {
        editing.value = item
    }
}
