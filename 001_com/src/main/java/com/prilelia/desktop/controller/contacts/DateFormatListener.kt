/*
 * Turns each new date into text in the given pattern and passes it to a callback.
 */
package com.prilelia.desktop.controller.contacts

import java.time.LocalDate
import java.time.format.DateTimeFormatter

internal class DateFormatListener(
        private val callback: (String) -> Unit,
        private val pattern: String) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?, newValue: Any?) {
        val date = newValue as LocalDate?
        val formatted = date?.format(DateTimeFormatter.ofPattern(pattern)) ?: ""
        callback(formatted)
    }
}
