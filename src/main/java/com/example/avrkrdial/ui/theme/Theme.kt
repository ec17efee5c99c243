/*
 * Wraps app content in Material 3 with a fixed dark colour scheme and the custom typography. It
 * also sets the default content colour, so text outside a Surface still draws in the light text
 * colour.
 */
package com.example.avrkrdial.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Roles not named here keep the darkColorScheme defaults. Outline reuses the raised surface
 * colour, so outlines blend into raised surfaces.
 */
private val Scheme = darkColorScheme(
    primary = BrandBlue,
    onPrimary = TextHigh,
    secondary = BrandGreen,
    tertiary = BrandBlueLight,
    background = Night,
    onBackground = TextHigh,
    surface = NightSurface,
    onSurface = TextHigh,
    surfaceVariant = NightSurfaceHigh,
    onSurfaceVariant = TextLow,
    error = HangupRed,
    outline = NightSurfaceHigh,
    surfaceContainer = NightSurface,
    surfaceContainerHigh = NightSurfaceHigh,
)

/**
 * App-wide dark theme. Provides [TextHigh] as LocalContentColor for the
 * whole content subtree.
 */
@Composable
fun VaaktoTheme(content: @Composable () -> Unit) {
    // Typography here is the same-package value from Type.kt, not the Material class of the same
    // name.
    MaterialTheme(colorScheme = Scheme, typography = Typography) {
        // Without this, content not inside a Surface would get the default content colour instead
        // of TextHigh and show poorly on the dark background.
        CompositionLocalProvider(LocalContentColor provides TextHigh) {
            content()
        }
    }
}
