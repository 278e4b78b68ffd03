/*
 * Change listener that maps a selected string before passing it on. With mapping on, a non-null
 * mapped value comes first, then a known value passes unchanged. Any other value sends the
 * fallback and reports the raw value to the optional unknown handler.
 */
package com.prilelia.desktop.view

internal class SelectionCallbackAction(private val useMapping: Boolean, private val mapping: Map<String, String?>, private val onSelected: (value: String?) -> Unit, private val knownValues: Set<String>, private val fallbackValue: String?, private val onUnknown: ((value: String?) -> Unit)?) : (Any?, Any?, Any?) -> Unit {
	override fun invoke(p0: Any?, p1: Any?, p2: Any?) {
		val value = p2 as String
		if (useMapping) {
			if (mapping[value] != null) {
				onSelected(mapping[value])
			} else if (knownValues.contains(value)) {
				onSelected(value)
			} else {
				onSelected(fallbackValue)
				onUnknown?.invoke(value)
			}
		} else {
			onSelected(value)
		}
	}
}
