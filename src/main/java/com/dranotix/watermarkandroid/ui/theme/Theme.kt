/*
 * Builds the app's Material 3 theme from the palette constants: two fixed color schemes, one shape
 * scale and a canvas color exposed through a composition local. WatermarkandroidTheme chooses the
 * dark or light variant from one flag, which defaults to the system setting, and applies that
 * choice to both the canvas local and MaterialTheme so they always agree.
 */
package com.dranotix.watermarkandroid.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Roles not listed keep lightColorScheme's defaults; three of the five surfaceContainer tiers
 * reuse CardLight, so those containers look the same as plain cards.
 */
private val LightColors = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = BrandContainer,
    onPrimaryContainer = BrandContainerDark,
    secondary = Color(0xFF475467),
    secondaryContainer = Color(0xFFEAECF0),
    onSecondaryContainer = Color(0xFF101828),
    background = SurfaceLight,
    surface = CardLight,
    onSurface = Color(0xFF101828),
    onBackground = Color(0xFF101828),
    surfaceVariant = Color(0xFFF2F4F7),
    onSurfaceVariant = Color(0xFF667085),
    surfaceContainerLowest = CardLight,
    surfaceContainerLow = CardLight,
    surfaceContainer = Color(0xFFF2F4F7),
    surfaceContainerHigh = CardLight,
    surfaceContainerHighest = Color(0xFFEFF1F4),
    outline = Color(0xFFD0D5DD),
    outlineVariant = Color(0xFFEAECF0),
    error = Danger,
)

/**
 * Unlike the light scheme, this one sets no onSurface or onBackground, so those take
 * darkColorScheme's defaults, and only the two lowest container tiers reuse CardDark.
 */
private val DarkColors = darkColorScheme(
    primary = BrandDark,
    onPrimary = Color(0xFF053321),
    primaryContainer = BrandContainerDark,
    onPrimaryContainer = BrandContainer,
    secondary = Color(0xFFD0D5DD),
    secondaryContainer = Color(0xFF2B2D31),
    onSecondaryContainer = Color(0xFFF2F4F7),
    background = SurfaceDark,
    surface = CardDark,
    surfaceVariant = Color(0xFF26282C),
    onSurfaceVariant = Color(0xFF98A2B3),
    surfaceContainerLowest = CardDark,
    surfaceContainerLow = CardDark,
    surfaceContainer = Color(0xFF232428),
    surfaceContainerHigh = Color(0xFF232428),
    surfaceContainerHighest = Color(0xFF2A2C30),
    outline = Color(0xFF475467),
    outlineVariant = Color(0xFF2B2D31),
    error = Danger,
)

/**
 * Radii grow from 8dp to 32dp across the five Material shape sizes, so changing one radius
 * restyles every component drawn at that size.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

// Canvas color behind the main content; defaults to the light canvas.
val LocalCanvasColor = staticCompositionLocalOf { CanvasLight }

@Composable
fun WatermarkandroidTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Being a static local, a change of canvas color recomposes the whole content rather than just
    // its readers.
    CompositionLocalProvider(
        LocalCanvasColor provides if (darkTheme) CanvasDark else CanvasLight,
    ) {
        // Content is passed straight through, so it sees the canvas local together with these
        // colors and shapes.
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            shapes = AppShapes,
            typography = Typography,
            content = content,
        )
    }
}
