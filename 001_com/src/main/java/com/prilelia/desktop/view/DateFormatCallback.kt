/*
 * Turns a three-argument callback into formatted text for callback; the first two arguments are
 * ignored and a null date sends an empty string.
 */
package com.prilelia.desktop.view

import java.time.LocalDate
import java.time.format.DateTimeFormatter

internal class DateFormatCallback(private val callback: ((String) -> Unit), private val pattern: String) : (Any?, Any?, LocalDate?) -> Unit {

    override fun invoke(t1: Any?, t2: Any?, date: LocalDate?) =
            if (date == null) {
                callback("")
            } else {
                callback(date.format(DateTimeFormatter.ofPattern(pattern)))
            }

}
