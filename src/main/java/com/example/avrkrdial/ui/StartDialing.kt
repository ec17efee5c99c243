package com.example.avrkrdial.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class StartDialingImpl(
    private val camp: JSONObject,
    private val scope: CoroutineScope,
    private val running: MutableState<JSONObject?>,
    private val context: Context,
    private val token: String,
    private val contact: MutableState<JSONObject?>,
    private val remaining: MutableIntState,
    private val outcome: MutableState<String>,
    private val notes: MutableState<String>,
    private val dialed: MutableState<Boolean>,
    private val countdown: MutableIntState
) : () -> Unit {
    override fun invoke() {
        running.value = camp
        scope.launch {
            powerDialerNext(context, token, running, contact, remaining, outcome,
                notes, dialed, countdown, camp)
        }
    }
}
