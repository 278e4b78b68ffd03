/*
 * A shared callback that accepts any value, including null, and does nothing.
 */
package com.prilelia.desktop.controller

object EmptyUnitFunction : (Any?) -> Unit {
    override fun invoke(ignored: Any?) {
    }
}
