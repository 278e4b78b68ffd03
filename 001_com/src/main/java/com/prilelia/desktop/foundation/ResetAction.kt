/*
 * Wraps the owner list's reset call as a no-argument function.
 */
package com.prilelia.desktop.foundation

internal class ResetAction(private val owner: MergedObservableList<*>) : () -> Unit {
    override fun invoke() {
        owner.reset()
    }
}
