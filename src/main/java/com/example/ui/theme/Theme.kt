/*
 * Builds light and dark Material 3 color schemes from the shared palette and wraps content in
 * MaterialTheme with whichever one darkTheme selects.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark mode uses the blue accent as primary and the navy for containers; roles not set keep
 * darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = BlueAccent,
    onPrimary = SurfaceWhite,
    primaryContainer = NavyPrimary,
    onPrimaryContainer = DarkTextPrimary,
    secondary = AmberGold,
    onSecondary = SurfaceWhite,
    background = DarkBackground,
    onBackground = DarkTextPrimary,
    surface = DarkSurface,
    onSurface = DarkTextPrimary,
    outline = TextSecondary
)

/**
 * Light mode reverses this: navy is primary and the blue accent colors text on pale blue
 * containers.
 */
private val LightColorScheme = lightColorScheme(
    primary = NavyPrimary,
    onPrimary = SurfaceWhite,
    primaryContainer = Color(0xFFEFF6FF),
    onPrimaryContainer = BlueAccent,
    secondary = AmberGold,
    onSecondary = SurfaceWhite,
    secondaryContainer = Color(0xFFFEF3C7),
    onSecondaryContainer = AmberGold,
    background = SoftBackground,
    onBackground = TextPrimary,
    surface = SurfaceWhite,
    onSurface = TextPrimary,
    outline = BorderLight
)

@Composable
fun PustakaDigitalTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkTheme defaults to the system setting, so callers pass it only to force a mode.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}
