/*
 * Parses a date picker's typed text into its value when the watched focus value turns false, using
 * the picker's converter.
 */
package com.prilelia.desktop.controller

import java.time.format.DateTimeParseException
import javafx.beans.value.ObservableValue
import javafx.scene.control.DatePicker
import kotlin.jvm.functions.Function3

private class DatePickerFocusHandler(private val picker: DatePicker) : Function3<ObservableValue<out Boolean>, Boolean, Boolean, Unit> {
    override fun invoke(observable: ObservableValue<out Boolean>, oldLostFocus: Boolean, lostFocus: Boolean) {
        if (!lostFocus) {
            try {
                picker.value = picker.converter.fromString(picker.editor.text)
            } catch (ex: DateTimeParseException) {
                // On text that cannot be parsed, the editor is reset to the current value,
                // formatted back, so text and value match.
                picker.editor.text = picker.converter.toString(picker.value)
            }
        }
    }
}
