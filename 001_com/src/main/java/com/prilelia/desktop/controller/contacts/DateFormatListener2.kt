/*
 * Turns a changed date into text with the given pattern and forwards that text, or null for no
 * date, to a callback.
 */
package com.prilelia.desktop.controller.contacts

import java.time.LocalDate
import java.time.format.DateTimeFormatter

internal class DateFormatListener2(
    private val callback: (String?) -> Unit,
    private val pattern: String
) :
    (Any?, Any?, Any?) -> Unit {
    override fun invoke(p0: Any?, p1: Any?, p2: Any?) {
        // A value that is not a LocalDate throws ClassCastException; null passes the cast.
        p2 as LocalDate?
        val formatter = DateTimeFormatter.ofPattern(pattern)
        callback(p2?.format(formatter))
    }
}
