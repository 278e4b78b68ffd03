/*
 * Converts LocalDate to and from text with one formatter; a null date gives an empty string.
 */
package com.prilelia.desktop.view

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javafx.util.StringConverter

class DateFormatStringConverter(private val formatter: DateTimeFormatter) : StringConverter<LocalDate>() {
    override fun toString(date: LocalDate?) = date?.format(formatter)?: ""

    /**
     * Only null text returns null; empty or mismatched text makes parse throw
     * DateTimeParseException.
     */
    override fun fromString(string: String?) = string?.let {
        LocalDate.parse(string, formatter)
    }
}
