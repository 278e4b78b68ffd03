package com.prilelia.desktop.view.edit

/**
 * Receives the location the user picked in the [LocationSearchDialog].
 */
fun interface LocationSelectedListener {
    fun locationSelected(location: String)
}
