/*
 * Passes the third argument, cast to a nullable String, straight to a callback.
 */
package com.prilelia.desktop.controller.contacts

internal class ForwardStringListener(private val callback: (String?) -> Unit) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(observableValue: Any?, s: Any?, t1: Any?) {
        callback(t1 as String?)
    }
}
