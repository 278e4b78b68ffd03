/*
 * Callback that IcsFileParser invokes after each completed VEVENT reaches addEvent.
 */
package com.prilelia.desktop.persistency.icsimport

interface ParseListener {
    fun onEvent()
}
