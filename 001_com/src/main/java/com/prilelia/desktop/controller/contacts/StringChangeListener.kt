/*
 * Passes each new value, cast to String, to the callback.
 */
package com.prilelia.desktop.controller.contacts

internal class StringChangeListener(
        private val callback: (String) -> Unit) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?, newValue: Any?) {
        callback(newValue as String)
    }
}
