/*
 * Relays each boolean change to a callback and, on true, writes a preset value into an optional
 * property.
 */
package com.prilelia.desktop.controller.contacts

import javafx.beans.property.SimpleObjectProperty

internal class BooleanChangeListener<T>(
        private val listener: (Boolean) -> Unit,
        private val property: SimpleObjectProperty<T>?,
        private val value: T) : (Any?, Any?, Boolean) -> Unit {
    override fun invoke(p1: Any?, p2: Any?, newValue: Boolean) {
        listener(newValue)
        // False leaves the property unchanged.
        if (newValue) {
            property?.set(value)
        }
    }
}
