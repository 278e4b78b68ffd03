/*
 * Forwards a changed Boolean to a callback and, only when it is true, stores a fixed value in an
 * optional property.
 */
package com.prilelia.desktop.controller.contacts

import javafx.beans.property.SimpleObjectProperty

internal class RadioSelectionListener(
    private val callback: (Boolean) -> Unit, private val property: SimpleObjectProperty<Any?>?, private val value: Any?
) :
    (Any?, Any?, Any?) -> Unit {
    override fun invoke(p0: Any?, p1: Any?, p2: Any?) {
        p2 as Boolean?
        callback(p2!!)
        if (p2) {
            property?.set(value)
        }
    }
}
