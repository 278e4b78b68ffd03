/*
 * On each screen position it asks addEntryToList to add an entry there, passing a
 * RemovableRowFactory built from the list, entry view and reset function.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.view.custom.OptionPanelBuilder

import javafx.collections.ObservableList

internal class ContactMenuOpener<T>(
        private val addEntryToList: (ScreenPosition, RemovableRowFactory<T>) -> Unit,
        private val list: ObservableList<T>,
        private val entryView: OptionPanelBuilder,
        private val resetEntries: (T) -> javafx.scene.Node) : (ScreenPosition) -> Unit {
    override fun invoke(buttonContext: ScreenPosition) {
        // A new factory is built on every call.
        addEntryToList(buttonContext, RemovableRowFactory(this.list, this.entryView, this.resetEntries))
    }
}
