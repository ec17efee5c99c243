/*
 * Removes the id from the selected set if present, otherwise adds it, assigning a new set each
 * time.
 */
package com.example.avrkrdial.ui

import androidx.compose.runtime.MutableState
import kotlin.Unit

class ToggleSelection(private val id: Long, private val selected: MutableState<Set<Long>>) : () -> Unit {
    override fun invoke() {
        selected.value = if (id in selected.value) selected.value - id else selected.value + id
    }
}
