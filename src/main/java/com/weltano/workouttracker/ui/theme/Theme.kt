/*
 * Wraps composable content in a Material 3 theme whose fixed color scheme follows the system
 * dark-mode setting.
 */
package com.weltano.workouttracker.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Public so screens can use them directly; Panel is also the dark surface and the light scheme's
 * onBackground and onSurface color.
 */
val Lime = Color(0xFFA8FF3E)
val Ink = Color(0xFF0C0E12)
val Panel = Color(0xFF171A20)
val Muted = Color(0xFFA4AAB6)

private val DarkColors = darkColorScheme(
    primary = Lime,
    onPrimary = Ink,
    secondary = Color(0xFF67D5FF),
    background = Ink,
    onBackground = Color(0xFFF5F7FA),
    surface = Panel,
    onSurface = Color(0xFFF5F7FA),
    surfaceVariant = Color(0xFF242832),
    onSurfaceVariant = Color(0xFFC2C7D0),
    error = Color(0xFFFF6B6B)
)

/**
 * Unlisted roles, including error, keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF4D7D00),
    onPrimary = Color.White,
    secondary = Color(0xFF006684),
    background = Color(0xFFF6F7F2),
    onBackground = Panel,
    surface = Color.White,
    onSurface = Panel,
    surfaceVariant = Color(0xFFE8EBE1),
    onSurfaceVariant = Color(0xFF454A51),
)

/**
 * isSystemInDarkTheme is read during composition, so the chosen scheme matches the system setting
 * each time this recomposes.
 */
@Composable
fun DuncFitTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
    content = content
)
