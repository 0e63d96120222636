/*
 * The app's dark Material3 theme; every screen is drawn inside it.
 */
package com.pelrerio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val PelreRioColors = darkColorScheme(
    primary = Color(0xFF00E676),
    secondary = Color(0xFFFFC107),
    background = Color(0xFF0E1621),
    surface = Color(0xFF14181D)
)

@Composable
fun PelreRioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PelreRioColors, content = content)
}
