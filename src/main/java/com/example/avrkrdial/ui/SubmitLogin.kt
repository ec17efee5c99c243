/*
 * Passes the entered company, user and password to the login callback, stores its error text, ends
 * loading and counts failed attempts.
 */
package com.example.avrkrdial.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun submitLogin(
    onLogin: suspend (String, String, String) -> String?,
    company: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    err: MutableState<String>,
    loading: MutableState<Boolean>,
    attempt: MutableIntState,
) {
    // A null result from onLogin counts as success and becomes an empty error, so the check below
    // skips the counter.
    err.value = onLogin(company.value, user.value, pass.value) ?: ""
    loading.value = false
    if (err.value.isNotEmpty()) {
        attempt.intValue = attempt.intValue + 1
    }
}
