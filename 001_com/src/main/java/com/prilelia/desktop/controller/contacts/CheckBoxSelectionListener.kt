/*
 * Keeps a check box selected exactly while the observed value equals the value it stands for.
 */
package com.prilelia.desktop.controller.contacts

import javafx.scene.control.CheckBox

internal class CheckBoxSelectionListener(
        private val checkBox: CheckBox,
        private val value: Any?) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?, newValue: Any?) {
        checkBox.isSelected = (newValue == value)
    }
}
