// A distinct class name, so this file cannot shadow Compose UI's own RectManagerKt at run time.
@file:JvmName("ProjectRectManagerKt")

package androidx.compose.ui.spatial

import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.unit.IntOffset

private fun IntOffset.isSet(): Boolean =
    this != IntOffset.Max

private fun Matrix.analyzeComponents(): Int {
    // An array shorter than 16 yields 0, which reads as neither identity nor translation-only.
    if (values.size < 16) return 0

    val isUpper3x3Identity = values[0] == 1f && values[1] == 0f && values[2] == 0f &&
        values[4] == 0f && values[5] == 1f && values[6] == 0f &&
        values[8] == 0f && values[9] == 0f && values[10] == 1f
    val hasNoTranslation = values[12] == 0f && values[13] == 0f &&
        values[14] == 0f && values[15] == 1f
    // bit 1: upper 3x3 is identity, bit 0: no translation; 3 means identity matrix
    return (isUpper3x3Identity.toInt() shl 1) or hasNoTranslation.toInt()
}

private val Int.isIdentity get() = this == 3
/**
 * True whenever the upper 3x3 is not identity, whatever the translation entries hold.
 */
private val Int.hasNonTranslationComponents get() = (this and 2) == 0

fun Boolean.toInt(): Int = if (this) 1 else 0
