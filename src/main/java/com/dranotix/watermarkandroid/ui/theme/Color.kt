/*
 * Color constants shared by the theme: most come in light and dark pairs that Theme.kt picks
 * between, while Danger is the error color in both schemes.
 */
package com.dranotix.watermarkandroid.ui.theme

import androidx.compose.ui.graphics.Color

val Brand = Color(0xFF12B76A)
val BrandDark = Color(0xFF32D583)
val BrandContainer = Color(0xFFD1FADF)
val BrandContainerDark = Color(0xFF054F31)

val SurfaceLight = Color(0xFFF5F6F8)
val CardLight = Color(0xFFFFFFFF)
val SurfaceDark = Color(0xFF0F1012)
val CardDark = Color(0xFF1A1B1E)

val Danger = Color(0xFFF04438)

val CanvasLight = Color(0xFFE6E8EC)
val CanvasDark = Color(0xFF050506)
