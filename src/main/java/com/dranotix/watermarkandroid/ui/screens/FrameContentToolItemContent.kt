/*
 * Draws one option chip with its label taken from the triple at index, highlighted while target
 * holds that index.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dranotix.watermarkandroid.ui.components.PillChip

// content only – no item {} here
@Composable
fun LazyItemScope.FrameContentToolItemContent(
    index: Int,
    items: List<Triple<Int, *, *>>,
    target: MutableIntState
) {
    val (labelRes, _, _) = items[index]
    val selected = index == target.intValue
    // The click lambda is remembered per target and index, and tapping stores index in target,
    // which selects this chip.
    PillChip(stringResource(labelRes), selected, remember(target, index) { { target.intValue = index } })
}
