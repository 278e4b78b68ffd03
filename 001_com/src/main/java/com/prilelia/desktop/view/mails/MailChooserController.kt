/*
 * Backs a mail picker view: a label combo box picks which stored messages are listed, a search
 * field filters that list, and a refresh button starts a sync of the chosen label. initialize
 * wires the FXML controls in order. The combo is set up and bound to a saved selection before its
 * change listener is added. The filterable list starts empty until refreshSearchResults fills it
 * with the label's messages, sorted by MailDateComparator. MailManager's sync state drives the
 * spinner and the refresh button, and the storage's change notifier is subscribed through
 * mailSyncListener.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.FilterableListView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import java.net.URL
import java.util.Collections
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.transformation.SortedList
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.TextField
import javafx.scene.layout.Pane
import org.apache.commons.lang.StringUtils

class MailChooserController : ProgramSettingsAware2, Initializable {

    /**
     * Holds the layout context passed in through setProgramSettings; mail cells read it when they
     * build and fill their item views.
     */
    private val programSettingsStore = ProgramSettingsHolder()

    override fun setProgramSettings(programSettings: LayoutContext) {
        this.programSettingsStore.programSettings = programSettings
    }

    fun getProgramSettings(): LayoutContext = programSettingsStore.programSettings

    @FXML
    lateinit var comboLabel: ComboBox<MailLabel>

    @FXML
    lateinit var buttonRefresh: Button

    @FXML
    lateinit var textFieldSearch: TextField

    @FXML
    lateinit var listViewMails: ListView<MailMessage>

    @FXML
    lateinit var progressMailSync: ProgressIndicator

    private lateinit var autoSearchTextFieldListView: FilterableListView<MailMessage>

    var selectionListener: MailMessageSelectionListener? = null

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        MailLabelComboHelper.setupComboLabel(comboLabel)

        // While the sync registry is true, the spinner shows and refresh is disabled, so this
        // button cannot start a second sync.
        progressMailSync.visibleProperty().bind(MailManager.syncRegistry)
        buttonRefresh.disableProperty().bind(MailManager.syncRegistry)

        val labels = MailManager.mailStorage.labels.items
        // Picks the first label whose label text is exactly INBOX; it is null when none matches,
        // since StringUtils.equals is null-safe.
        val defaultLabel = labels.filter { StringUtils.equals(it.label, "INBOX") }.firstOrNull()

        PropertyUtils.bindComboBoxSelection(comboLabel, "emailchooserlabelpk", defaultLabel, MailLabelKeyMapper())

        comboLabel.selectionModel.selectedItemProperty().addListener(MailChooserLabelListener(this))

        listViewMails.setCellFactory { createMailCell(this, it) }

        // Created with an empty list; refreshSearchResults supplies the real items right after,
        // and again from onRefresh.
        autoSearchTextFieldListView = FilterableListView(ObservableListWrapper(Collections.emptyList<MailMessage>()),
                MailMessageStringConverter(),
                MailItemSelectionAdapter(this),
                textFieldSearch, listViewMails)

        refreshSearchResults()

        MailManager.mailStorage.messagesChangedNotifier.addListener(mailSyncListener)

        Platform.runLater { focusSearchField(this) }
    }

    internal fun refreshSearchResults() {
        // An empty list is used when the lookup gives null, so updateItems always receives a
        // sorted list.
        val messagesFor = MailManager.mailStorage.messages.getMessagesForLabel(comboLabel.selectionModel.selectedItem)
                ?: FXCollections.emptyObservableList()

        autoSearchTextFieldListView.updateItems(SortedList(messagesFor, MailDateComparator()))
    }

    fun onRefresh() {
        // The sync runs on MailManager's executor and is not awaited, so the list rebuilt next
        // shows the messages already stored.
        MailManager.executor.submit { syncSelectedLabel(this) }
        refreshSearchResults()
    }

    /**
     * Initialised at construction, before the FXML loader calls initialize, so it is non-null when
     * it is registered there.
     */
    private val mailSyncListener = MailChooserChangeListener(this)

    companion object {

        private fun createMailCell(controller: MailChooserController, view: ListView<MailMessage>): ListCell<MailMessage?> {
            return object : ListCell<MailMessage?>() {

                var panePair: Pair<MailListViewItem, Pane>? = null

                override fun updateItem(item: MailMessage?, empty: Boolean) {
                    super.updateItem(item, empty)

                    // Text and graphic are cleared on every update, so a reused cell that becomes
                    // empty shows nothing from its previous message.
                    text = ""
                    graphic = null

                    if (!empty && item != null) {
                        // the item view is created once per cell and reused
                        if (panePair == null) {
                            panePair = MailListViewItemFactory.createItem(controller.getProgramSettings(), false)
                        }

                        val listViewItem = panePair!!.first
                        listViewItem.setData(item, MailManager.mailStorage.labelMessages.getMessageLabels(item), controller.getProgramSettings(), MailThread(), item.fkMailAccount)

                        val pane = panePair!!.second
                        // Width follows the list's width minus 30, e.g. a 400 px list gives a 370
                        // px pane; binding again on each update replaces the earlier binding.
                        pane.prefWidthProperty().bind(listView.widthProperty().add(-30))
                        pane.maxWidthProperty().bind(listView.widthProperty().add(-30))

                        graphic = pane
                    }
                }
            }
        }

        private fun focusSearchField(controller: MailChooserController) {
            controller.textFieldSearch.requestFocus()
        }

        private fun syncSelectedLabel(controller: MailChooserController) {
            val selectedLabel = controller.comboLabel.selectionModel.selectedItem
            // With no label selected, nothing is synced.
            if (selectedLabel != null) {
                MailManager.syncAllMails(syncOptions = MailSyncOptions(selectedLabel))
            }
        }
    }
}
