/*
 * Defines the app's fixed colour palette and one brand gradient. The Theme file maps these colours
 * onto Material colour roles, and UI code can also use them directly.
 */
package com.example.avrkrdial.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val BrandNavy = Color(0xFF0A2C52)
val Night = Color(0xFF061427)
val NightSurface = Color(0xFF0C2140)
val NightSurfaceHigh = Color(0xFF15304F)

val BrandBlue = Color(0xFF1A73C2)
val BrandBlueLight = Color(0xFF6FB2EA)
val BrandTeal = Color(0xFF30A890)
val BrandGreen = Color(0xFF5CC66E)

val CallGreen = Color(0xFF22C55E)
val HangupRed = Color(0xFFEF4444)
val StatusAmber = Color(0xFFF59E0B)

val TextHigh = Color(0xFFF1F5FB)
val TextLow = Color(0xFF9FB3CC)

/**
 * With no start or end given, the gradient runs from the top-left corner to the bottom-right
 * corner of whatever it fills, blending blue through teal to green.
 */
val BrandGradient = Brush.linearGradient(
    listOf(BrandBlue, BrandTeal, BrandGreen),
)
