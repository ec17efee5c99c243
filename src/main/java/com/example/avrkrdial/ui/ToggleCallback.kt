/*
 * Adapts a no-argument toggle to a Boolean callback, ignoring the checked value.
 */
package com.example.avrkrdial.ui

import kotlin.Unit

class ToggleCallback(private val toggle: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        toggle()
    }
}
