/*
 * A no-argument action that makes its captured number the one being edited.
 */
package com.example.avrkrdial.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class SelectNumberAction(
    private val d: JSONObject,
    private val editing: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() { editing.value = d }
}
