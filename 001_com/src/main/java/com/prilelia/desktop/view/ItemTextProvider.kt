/*
 * Supplies an item's text, which the camel-case filter matches against.
 */
package com.prilelia.desktop.view

interface ItemTextProvider<T> {
	fun toText(item: T): String
}
