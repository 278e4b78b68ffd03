/*
 * Change listener that reparses the date picker's editor text with one formatter and hands the
 * date, reformatted with another pattern, to the callback.
 */
package com.prilelia.desktop.view

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import javafx.scene.control.DatePicker

internal class DatePickerFormatAction(private val onDateParsed: (date: String) -> Unit, private val picker: DatePicker, private val formatter: DateTimeFormatter, private val pattern: String) : (Any?, Any?, Any?) -> Unit {
	override fun invoke(p0: Any?, p1: Any?, p2: Any?) {
		// Parse the date using the current formatter
		val date = LocalDate.parse(picker.editor.text, formatter)
		// If the editor text does not fit the formatter, LocalDate.parse above throws
		// DateTimeParseException and the callback is never reached.
		val format = DateTimeFormatter.ofPattern(pattern)
		onDateParsed(date.format(format))
	}
}
