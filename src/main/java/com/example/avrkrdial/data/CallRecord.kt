/*
 * Describes one logged call, with defaults for its optional fields, and renders a count of seconds
 * as clock-style text.
 */
package com.example.avrkrdial.data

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

/** "m:ss", or "h:mm:ss" from one hour up. */
fun formatDuration(seconds: Long): String {
    /**
     * For example, 3725 seconds gives h=1, m=2, s=5, so "1:02:05", while 65 seconds gives "1:05".
     */
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
