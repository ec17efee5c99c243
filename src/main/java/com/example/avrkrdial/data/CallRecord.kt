package com.example.avrkrdial.data

/**
 * Optional fields default to empty or false when the caller omits them.
 */
data class CallRecord(
    val number: String,
    val name: String,
    val direction: Direction,
    val at: Long,
    val seconds: Long,
    val uniqueid: String = "",
    val recording: Boolean = false,
    val transcript: Boolean = false,
    val sentiment: String = ""
)
