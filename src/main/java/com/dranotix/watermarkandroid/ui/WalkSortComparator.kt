/*
 * Orders pairs by their second element, lowercased with Locale.ROOT, so ("x", "A") sorts before
 * ("y", "b"); the second element must be a String.
 */
package com.dranotix.watermarkandroid.ui

import java.util.Locale
import kotlin.comparisons.compareValues

class WalkSortComparator<T> : Comparator<Pair<*, *>> {
    override fun compare(left: Pair<*, *>, right: Pair<*, *>): Int {
        val leftName = (left.second as String).lowercase(Locale.ROOT)
        val rightName = (right.second as String).lowercase(Locale.ROOT)
        return compareValues(leftName, rightName)
    }
}
