/*
 * Displays strings through the formatter only when they are in the key set, and shows any other
 * string as it is.
 */
package com.prilelia.desktop.controller.contacts

import javafx.util.StringConverter

class SetAwareStringConverter(
        private val keys: Set<String>,
        private val formatter: (String) -> String) : StringConverter<String>() {
    override fun toString(value: String?): String {
        return if (value in keys) {
            formatter(value ?: "")
        } else {
            // Null is shown as empty text, and fromString returns its input unchanged.
            value ?: ""
        }
    }

    override fun fromString(value: String?): String? {
        return value
    }
}
