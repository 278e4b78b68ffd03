/*
 * Change listener that casts the new value to String and passes it to the callback.
 */
package com.prilelia.desktop.view

internal class ForwardStringAction(private val callback: (value: String) -> Unit) : (Any?, Any?, Any?) -> Unit {
	override fun invoke(p0: Any?, p1: Any?, p2: Any?) {
		callback(p2 as String)
	}
}
