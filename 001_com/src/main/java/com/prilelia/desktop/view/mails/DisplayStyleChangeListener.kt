/*
 * Reacts to a change of the selected label, which arrives as the third argument, by refilling the
 * list for the current display style. It then updates the sync watcher, the toolbar buttons and
 * the saved settings. The message style reloads mails for the combo's selected folder. The thread
 * style shows storage threads filtered to the new label.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.scene.control.ComboBox
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3

internal class DisplayStyleChangeListener internal constructor(
    private val displayStyleBox: ComboBox<MailListView.DisplayStyle>,
    private val listView: MailListView
) :
    Function3<Any?, Any?, MailLabel?, Unit> {
    override fun invoke(obs: Any?, oldVal: Any?, newVal: MailLabel?) {
        when (displayStyleBox.selectionModel.selectedItem) {
            MailListView.DisplayStyle.MESSAGES -> {
                val selectedFolder = listView.comboLabel.selectionModel.selectedItem
                listView.loadAndDisplayMailsForFolder(selectedFolder)
            }

            MailListView.DisplayStyle.THREADS -> {
                val threads = MailManager.getMailStorage()
                    .threads.items as ObservableList<MailThread>
                val labelThreadFilter = LabelThreadFilter(newVal)
                // FilteredList is a live view, so threads added to storage later are tested by the
                // same filter without rebuilding the list.
                val filteredList =
                    FilteredList(threads) { matchesFilter(labelThreadFilter, it) }
                listView.listView.items = filteredList
            }

            else -> {}
        }

        // This runs for every style, including unmatched ones, so the sync watcher and the buttons
        // follow the selected label even when the list is left unchanged.
        listView.mailSyncListener.watchLabel(listView.comboLabel.selectionModel.selectedItem)
        listView.updateArchiveButtonVisibility()
        listView.updateTrashButtonVisibility()
        listView.updateSpamButtonLabel()
        listView.saveModuleSettings()
    }

    private fun matchesFilter(filter: Function1<Any?, Boolean>, o: Any?): Boolean {
        return filter.invoke(o)
    }
}
