/*
 * Finds bracketed placeholders in text and gives each a display label, either from names or, for
 * runs of #, from serial.
 */
package com.dranotix.watermarkandroid.ui.components

class TokenLabels(private val names: Map<String, String>, private val serial: (Int) -> String) {

    /**
     * For [###], the length is 5, so serial receives 3, the number of # characters.
     */
    fun label(token: String): String? =
        names[token] ?: SERIAL.matchEntire(token)?.let { serial(it.value.length - 2) }

    fun find(text: String): List<IntRange> = TOKEN.findAll(text).filter { label(it.value) != null }.map { it.range }.toList()

    private companion object {
        val TOKEN = Regex("""\[[a-z_#]+]""")
        val SERIAL = Regex("""\[#+]""")
    }
}
