/*
 * Defines one dark Material 3 palette, with an amber primary, black backgrounds and white text,
 * and wraps any composable content in it.
 */
package org.fenvato.digitalclock.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val colors = darkColorScheme(
    primary = Color(0xFFFFC000), onPrimary = Color.Black, background = Color.Black, surface = Color.Black,
    onBackground = Color.White, onSurface = Color.White,
)

@Composable
fun DigitalClockTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = colors, content = content)
