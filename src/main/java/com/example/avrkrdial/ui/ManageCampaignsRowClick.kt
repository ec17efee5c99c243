/*
 * Handles a row click: in selection mode it toggles the row if selectable, otherwise it opens c
 * for editing.
 */
package com.example.avrkrdial.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class ManageCampaignsRowClick(
    private val canSelect: Boolean,
    private val toggle: () -> Unit,
    private val c: JSONObject,
    private val selecting: MutableState<Boolean>,
    private val editing: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // Unselectable rows ignore clicks while selecting, and editing is left unchanged then.
        if (selecting.value) { if (canSelect) toggle() }
        else editing.value = c
    }
}
