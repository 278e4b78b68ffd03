/*
 * Change listener that checks the box only when the new value equals the given value, and unchecks
 * it otherwise.
 */
package com.prilelia.desktop.view

import javafx.scene.control.CheckBox

internal class CheckBoxSelectAction(private val checkBox: CheckBox, private val value: Any?) : (Any?, Any?, Any?) -> Unit {
	override fun invoke(p0: Any?, p1: Any?, p2: Any?) {
		checkBox.isSelected = p2 == value
	}
}
