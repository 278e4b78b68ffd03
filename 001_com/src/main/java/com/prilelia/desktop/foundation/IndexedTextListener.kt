/*
 * Callback interface that receives a piece of text together with an integer index.
 */
package com.prilelia.desktop.foundation

fun interface IndexedTextListener {
    fun accept(index: Int, text: String)
}
