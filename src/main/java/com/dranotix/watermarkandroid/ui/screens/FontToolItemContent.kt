/*
 * Renders one font card of a lazy list. It looks up the string-resource name and the family at the
 * given index, and marks the card selected when that family equals current. It also wires a click
 * that reports the family to onChange.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

/** One card of the editor's font list, by index into [items]. */
class FontToolItemContent(
    private val items: List<Pair<Int, String>>,
    private val current: String,
    private val onChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val (nameRes, family) = items[index]
        val name = stringResource(nameRes)
        val selected = current == family
        // Remembered on onChange and family, so recompositions reuse the same click object while
        // both stay equal.
        val onClick = remember(onChange, family) { FontToolSelectAction(onChange, family) }
        FontCard(
            name = name,
            selected = selected,
            onClick = onClick,
            sample = { FontSampleContent(family)() },
        )
    }
}
