package com.dranotix.watermarkandroid.ui.screens

import com.dranotix.watermarkandroid.R

/**
 * A tool entry with its icon drawable and its label string resource.
 */
enum class Tool(
    val icon: Int,
    val label: Int,
) {
    /**
     * Declaration order sets ordinals and entries order; icon and label hold drawable and string
     * resource ids.
     */
    Content(R.drawable.ic_type, R.string.tab_content),
    Picture(R.drawable.ic_image, R.string.tab_image),
    Font(R.drawable.ic_a_large_small, R.string.style_font),
    Colour(R.drawable.ic_palette, R.string.color_title),
    Layout(R.drawable.ic_grid_3x3, R.string.tab_position),
    Adjust(R.drawable.ic_sliders_horizontal, R.string.tool_adjust),
    Effects(R.drawable.ic_sparkles, R.string.tab_effects),
}
