/*
 * Draws one never-selected chip labelled from the pair at index, and tapping it passes the pair's
 * token to onInsert.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dranotix.watermarkandroid.ui.components.PillChip

// Helper function for token chip content
@Composable
fun LazyItemScope.TokenChipItemContent(
    index: Int,
    items: List<Pair<Int, String>>,
    onInsert: (String) -> Unit
) {
    val (labelRes, tok) = items[index]
    // The action is remembered per onInsert and token, so one instance is kept across
    // recompositions.
    PillChip(stringResource(labelRes), false, remember(onInsert, tok) { TokenChipInsertAction(onInsert, tok) })
}
