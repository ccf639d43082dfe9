package com.dranotix.watermarkandroid.ui.screens

// Text effect options
enum class Fx { Shadow, Glow, Stroke, Hollow, Scatter }
