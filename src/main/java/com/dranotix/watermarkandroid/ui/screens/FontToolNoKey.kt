/*
 * Stands for no key: it returns null for any item.
 */
package com.dranotix.watermarkandroid.ui.screens

object FontToolNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
