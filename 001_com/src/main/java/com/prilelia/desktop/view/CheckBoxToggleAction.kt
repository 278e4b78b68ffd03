/*
 * Change listener for a checkbox state: passes the new Boolean to the callback and, only when
 * checked, stores the value in the property.
 */
package com.prilelia.desktop.view

import javafx.beans.property.SimpleObjectProperty

internal class CheckBoxToggleAction<U>(private val callback: (newValue: Boolean) -> Unit, private val property: SimpleObjectProperty<U>?, private val value: U) : (Any?, Any?, Any?) -> Unit {
	override fun invoke(p0: Any?, p1: Any?, p2: Any?) {
		callback(p2 as Boolean)
		if (p2) {
			property?.set(value)
		}
	}
}
