/*
 * Selects a group for editing by writing it into shared Compose state, and can be called as a
 * plain function.
 */
package com.example.avrkrdial.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

class GroupEditAction(
    private val group: JSONObject,
    private val editing: MutableState<JSONObject>,
) : () -> Unit {
    override fun invoke() {
        edit()
    }

    fun edit() {
        editing.value = group
    }
}
