/*
 * Syncs a check box's ticked state to whether a changed value equals one expected value.
 */
package com.prilelia.desktop.controller.contacts

import javafx.scene.control.CheckBox

internal class CheckBoxSelectionBinder(private val checkBox: CheckBox, private val expectedValue: Any?) :
    (Any?, Any?, Any?) -> Unit {
    override fun invoke(
        p0: Any?,
        p1: Any?,
        p2: Any?
    ) {
        // Uses equals, so a null value matches only a null expected value.
        checkBox.isSelected = p2 == expectedValue
    }
}
