/*
 * String converter that formats only strings in the set through the label formatter, shows other
 * strings unchanged and null as empty, and returns input unchanged.
 */
package com.prilelia.desktop.view

import javafx.util.StringConverter

class SetAwareStringConverter(private val set: Set<String>, private val labelFormatter: (value: String) -> String) : StringConverter<String>() {
	override fun toString(s: String?): String {
		return if (s != null && set.contains(s)) {
			labelFormatter(s)
		} else {
			s ?: ""
		}
	}

	override fun fromString(s: String?): String? {
		return s
	}
}
