package com.dranotix.watermarkandroid.ui.components

/** One tag chip occupying [start, end) of the raw text and [tStart, tEnd) of the
 *  displayed (transformed) text. */
internal class Chip(val start: Int, val end: Int, val tStart: Int, val tEnd: Int,
                   val tClose: Int, val tBg: Int, val lead: Int) {
    /**
     * Column where chip content is drawn, offset by lead from the chip's transformed start.
     */
    val tDraw: Int get() = tStart + lead
}
