/*
 * Converts strings for display: known values go through a display function, anything else shows as
 * it is, and parsing returns the text unchanged.
 */
package com.prilelia.desktop.controller.contacts

import javafx.util.StringConverter

class LabelStringConverter(
        private val knownValues: Set<String>,
        private val displayFunction: (String?) -> String
    ) :
        StringConverter<String?>() {
        override fun toString(s: String?): String? {
            // Null is not a known value, so it displays as an empty string.
            return if (knownValues.contains(s)) {
                displayFunction(s ?: "")
            } else s ?: ""
        }

        override fun fromString(string: String?): String? {
            return string
        }
    }
