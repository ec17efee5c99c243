/*
 * Enters selection mode and toggles this row; when canSelect is false, selecting stays unchanged
 * and toggle is not called.
 */
package com.example.avrkrdial.ui

import androidx.compose.runtime.MutableState

private class ManageCampaignsSelectToggle(
    private val canSelect: Boolean,
    private val toggle: () -> Unit,
    private val selecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (canSelect) { selecting.value = true; toggle() }
    }
}
