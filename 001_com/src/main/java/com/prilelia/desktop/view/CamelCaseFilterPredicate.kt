/*
 * Matches an item when the camel-case parts of the entered text occur in order, ignoring case, in
 * the item's text; blank text matches every item.
 */
package com.prilelia.desktop.view

import java.util.function.Predicate

import org.apache.commons.lang.StringUtils

class CamelCaseFilterPredicate<T>(private val text: String?, private val converter: ItemTextProvider<T>) : Predicate<T> {
	override fun test(arg0: T): Boolean {
		if (StringUtils.isBlank(text)) {
			return true
		}
		// Split by camel case
		val enteredStrings = StringUtils.splitByCharacterTypeCamelCase(text)
		val text = converter.toText(arg0)
		var position = 0
		for (s in enteredStrings) {
			// Each search starts after the previous match, so "MiFi" splits into "Mi" and "Fi" and
			// matches "minor fix" but not "final mix".
			position = StringUtils.indexOfIgnoreCase(text, s, position)
			if (position == -1) {
				position = -1
				break
			}
			position += s.length
		}
		return position != -1
	}
}
