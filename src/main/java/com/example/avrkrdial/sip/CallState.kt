/*
 * Holds one call's state as an immutable snapshot; only phase and number are required.
 */
package com.example.avrkrdial.sip

data class CallState(
    val phase: CallPhase,
    val number: String,
    val name: String = "",
    val incoming: Boolean = false,
    val connectedAt: Long = 0L,
    val muted: Boolean = false,
    val held: Boolean = false,
    val speaker: Boolean = false,
    val cause: String = "",
)
