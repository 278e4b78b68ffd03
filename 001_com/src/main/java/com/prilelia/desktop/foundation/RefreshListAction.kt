/*
 * Action that asks the given ObservableContactList to refresh.
 */
package com.prilelia.desktop.foundation

internal class RefreshListAction(private val list: ObservableContactList<Any?>) : () -> Unit {
    override operator fun invoke() {
        list.refresh()
    }
}
