package com.dranotix.watermarkandroid.ui.screens

import com.dranotix.watermarkandroid.ui.AppViewModel
import com.dranotix.watermarkandroid.ui.HomeTab

/** Filmstrip row: tapping the selected photo switches to the Photo tab; others select. */
internal class FilmstripItemClick(
    private val selected: Boolean,
    private val vm: AppViewModel,
    private val index: Int,
) : () -> Unit {
    /**
     * A second tap on the already selected thumbnail opens the Photo tab instead of reselecting
     * it.
     */
    override fun invoke() {
        if (selected) { vm.homeTab = HomeTab.Photo } else { vm.select(index) }
    }
}
