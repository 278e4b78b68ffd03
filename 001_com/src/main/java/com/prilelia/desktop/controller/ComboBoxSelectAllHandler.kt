/*
 * Selects all text in a combo box's editor whenever its focus goes from false to true, used as a
 * focus-change listener.
 */
package com.prilelia.desktop.controller

import javafx.application.Platform
import javafx.beans.value.ObservableValue
import javafx.scene.control.ComboBox
import kotlin.jvm.functions.Function3

private class ComboBoxSelectAllHandler(private val comboBox: ComboBox<*>) : Function3<ObservableValue<out Boolean>, Boolean, Boolean, Unit> {
    override fun invoke(unused: ObservableValue<out Boolean>, oldFocused: Boolean, newFocused: Boolean) {
        if (!oldFocused && newFocused) {
            // Deferred with runLater, so the selection runs after the current focus event handling
            // has finished.
            Platform.runLater { selectAllText(comboBox); }
        }
    }

    private fun selectAllText(comboBox: ComboBox<*>) {
        comboBox.editor.selectAll();
    }
}
