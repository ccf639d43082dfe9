package com.dranotix.watermarkandroid.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Drawable icon of [size] square, tinted like Material's Icon; the tint follows the surrounding
 * content color unless one is given.
 */
@Composable
fun LIcon(
    resId: Int,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
) = Icon(painterResource(resId), contentDescription, modifier.size(size), tint)
