/*
 * Shows the mails of one chosen folder, or of the unified inbox, either as a list of threads or as
 * a list of messages, and runs the toolbar actions on the selected messages. A folder selection
 * loads that folder's messages on a background scheduler and hands them back on the JavaFX thread;
 * setListViewMails stores them in mailItems, and applySearchFilter wraps that list in a search
 * filter and a date-sorted view. Each new visible list recounts unread mails into a badge for the
 * tab. Changes in mail storage trigger a debounced reload, which is held back while server search
 * results are shown. The selected folder is saved as JSON and restored on construction, with -10
 * standing for the unified inbox.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.ChangeObserver2
import com.prilelia.desktop.foundation.ColorStyle
import com.prilelia.desktop.foundation.Debouncer
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.MailSignInException
import com.prilelia.desktop.foundation.MergedObservableList
import com.prilelia.desktop.foundation.StyleBuilder
import com.prilelia.desktop.foundation.ValueListener
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.model.db.mails.MailThread2
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailRepository
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.network.mail.StringPair
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.custom.ModuleBasePane
import com.prilelia.desktop.view.fxml.ButtonAdaptive
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.modularlayout.TabGraphicModule
import com.sun.javafx.collections.ObservableListWrapper
import io.reactivex.Single
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.SelectionMode
import javafx.scene.control.SplitMenuButton
import javafx.scene.control.TextField
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javax.mail.AuthenticationFailedException
import javax.mail.MessagingException
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.node.JsonNodeFactory

/**
 * Acts as the FXML controller of the mail list module. The init block reads comboLabel,
 * listViewMails and the buttons, so the FXML fields must already be injected before it runs; a
 * lateinit field read earlier throws.
 */
class MailListView(programSettings: LayoutContext, baseSettings: NodeColorBinding, val leafSettings: String?) : ModuleBasePane(programSettings, baseSettings), MailListItemRemover, TabGraphicModule, Initializable {

    @FXML
    lateinit var listView: ListView<MailThread>
    @FXML
    lateinit var listViewMails: ListView<MailMessage>
    @FXML
    lateinit var comboLabel: ComboBox<MailLabel>
    @FXML
    lateinit var progressMailSync: ProgressIndicator
    @FXML
    lateinit var buttonRefresh: Button
    @FXML
    lateinit var buttonArchive: Button
    @FXML
    lateinit var buttonReply: SplitMenuButton
    @FXML
    lateinit var buttonForward: SplitMenuButton
    @FXML
    lateinit var buttonDelete: Button
    @FXML
    lateinit var buttonTrash: Button
    @FXML
    lateinit var buttonSpam: ButtonAdaptive
    @FXML
    lateinit var buttonSend: Button
    @FXML
    lateinit var buttonSearchServer: Button
    @FXML
    lateinit var tfSearch: TextField
    @FXML
    lateinit var hboxFilter: HBox
    @FXML
    lateinit var labelFilter: Label
    @FXML
    lateinit var listViewProgressIndicator: Pane

    /**
     * Unfiltered source list of the current folder; applySearchFilter wraps it, so removing an
     * item here also removes it from the filtered and sorted view.
     */
    internal var mailItems: ObservableList<MailMessage>? = null
    /**
     * Set by onSearchOnServer and reset only when the search text becomes blank; while it is true
     * and the filter box is visible, storage changes do not reload the list.
     */
    internal var searchingOnServer: Boolean = false

    /**
     * Holds the unread badge label, or null when no badge should be shown.
     */
    val mTabGraphicProperty = SimpleObjectProperty<Node?>()
    override val tabGraphicProperty: ObjectProperty<Node?>
        get() = mTabGraphicProperty

    private val settingsBinding = MailListRedrawListener(this)
    internal val mailSyncListener = LabelWatchers(FolderChangeHandler(this))
    /**
     * JSON key written by getSettingsString and read back in the init block.
     */
    private val selectedFolderKey = "selectedFolder"

    private var unreadBadge: StyleBuilder? = null
    private lateinit var listViewPlaceholder: Node
    private var updatingMailList = false

    /**
     * Only an empty StringPair causes the thread list to redraw its cells; any other notification
     * is ignored here.
     */
    private val mailsListener = ValueListener<StringPair> { rs ->
        if (rs.isEmpty()) {
            listView.refresh()
        }
    }

    /**
     * Groups bursts of storage change notifications so one reload follows many changes instead of
     * one reload per change.
     */
    private val refreshDebouncer = Debouncer(1000L, true)
    private val refreshTask = ChangeObserver2 {
        // Wait for more mail changes before reloading the list
        refreshDebouncer.debounce(Runnable {
            // Reloads unless a server search is active with its filter bar showing, because
            // reloadList would replace the server results with the local folder.
            if (!hboxFilter.isVisible || !searchingOnServer) {
                // The reload touches controls, so it is handed to the JavaFX thread.
                Platform.runLater {
                    reloadList()
                }
            }
        }, null)
    }

    private val displaySettings = MailListRedrawListener2(this)

    init {
        programSettings.actions.registerMailListView(this)

        PropertyUtils.registerRedrawableForKeys(settingsBinding,
                "emailsepbgcols",
                "emailcolbgonlyunread",
                "emailunreadcounter")
        MailManager.mailStorage.threads.cache.addListener(mailsListener)
        // Added as a weak listener; the refreshTask field keeps it reachable for as long as this
        // view lives.
        MailManager.mailStorage.messagesChangedNotifier.addWeakListener(refreshTask)


        var curLabel: MailLabel? = null
        // leafSettings is the JSON from getSettingsString, e.g. {"selectedFolder": 42} selects the
        // label whose pk is 42, and {"selectedFolder": -10} selects the unified inbox.
        if (!StringUtils.isBlank(leafSettings)) {
            val rootNode = ObjectMapper().readTree(leafSettings)
            val selectedFolder = rootNode.get(selectedFolderKey)?.intValue
            if (selectedFolder != null) {
                // -10 stands for the unified inbox
                if (selectedFolder == -10) {
                    curLabel = MailManager.mailStorage.unifiedInbox
                } else {
                    curLabel = MailManager.mailStorage.labels.items.firstOrNull { it.pk==selectedFolder }
                }
            }
        }
        // Falls back to the label named INBOX when nothing was saved or no label has the saved pk;
        // if that is missing too, nothing is selected.
        if (curLabel == null) {
            curLabel = MailManager.mailStorage.labels.items.firstOrNull { StringUtils.equals(it.label, "INBOX") }
        }
        if (curLabel != null) {
            comboLabel.selectionModel.select(curLabel)
        }

        // These message actions are enabled only while at least one message is selected in the
        // message list; a selection in the thread list does not enable them.
        buttonArchive.disableProperty().bind(Bindings.isEmpty(listViewMails.selectionModel.selectedItems))
        buttonDelete.disableProperty().bind(Bindings.isEmpty(listViewMails.selectionModel.selectedItems))
        buttonTrash.disableProperty().bind(Bindings.isEmpty(listViewMails.selectionModel.selectedItems))
        buttonSpam.disableProperty().bind(Bindings.isEmpty(listViewMails.selectionModel.selectedItems))
        buttonReply.disableProperty().bind(Bindings.isEmpty(listViewMails.selectionModel.selectedItems))
        buttonForward.disableProperty().bind(Bindings.isEmpty(listViewMails.selectionModel.selectedItems))
        listViewMails.onKeyPressed = MailListDeleteKeyHandler(this)

        PropertyUtils.registerRedrawableForKeys(displaySettings,
                "emaillistdesign",
                "emailsreadbold",
                "emailsubfont")

        updateArchiveButtonVisibility()
        updateTrashButtonVisibility()
        updateSpamButtonLabel()

        // onCompose reads the selected label's account, so composing is only offered while a
        // folder is selected.
        buttonSend.disableProperty().bind(comboLabel.selectionModel.selectedItemProperty().isNull)

        listViewMails.onDragDetected = MailDragHandler(this, programSettings)
    }

    /**
     * A null list is ignored; otherwise the unread counter is recomputed now and after each later
     * change to this list.
     */
    private fun bindMailItems(list: ObservableList<MailMessage>?) {
        list?.let { items ->
            // (Re-)calculate Unread counter for each change
            items.addListener(ListChangeListener { scheduleUnreadCounterUpdate(items) })

            scheduleUnreadCounterUpdate(items)
        }
    }

    /**
     * Schedules an update of the unread counter on the JavaFX thread
     */
    private fun scheduleUnreadCounterUpdate(items: ObservableList<MailMessage>) {
        // Runs on the JavaFX thread because it replaces the tab graphic. The lazy count is
        // computed at most once even though it is read twice, and not at all when the counter
        // setting is off, e.g. with 3 unread mails the badge shows "3", with 0 the tab graphic is
        // cleared.
        Platform.runLater {
            val unreadCount = lazy(UnseenMailCounter(items))
            if (PropertyUtils.getBooleanPropertyOrDefault("emailunreadcounter", true) && countUnread(unreadCount) > 0) {
                // Display a badge with the unread count
                val badge = Label(countUnread(unreadCount).toString())
                badge.styleClass.add("email-unread-counter")

                unreadBadge = StyleBuilder(badge)
                    .addStyle(ColorStyle("background-unread-counter", PropertyUtils.colorPreference("emailunreadcountercolor", -1)))
                    .applyStyles()

                mTabGraphicProperty.set(badge)
            } else {
                mTabGraphicProperty.set(null)
            }
        }
    }

    /**
     * Returns the lazily counted number of unread messages
     */
    private fun countUnread(unreadCount: Lazy<Int>): Int {
        return unreadCount.value
    }

    /**
     * Visible for the unified inbox, or for an inbox folder of a GOOGLE, GOOGLE_IMAP or EXCHANGE
     * account; hidden when nothing is selected, when the account is not found (its type is then
     * null) or for any other folder.
     */
    internal fun updateArchiveButtonVisibility() {
        // Only show the archive button for Google and Exchange inbox folders (or the unified inbox)
        val selectedLabel = comboLabel.selectionModel.selectedItem
        if (selectedLabel != null) {
            if (selectedLabel == MailManager.mailStorage.unifiedInbox) {
                DialogUtils.setNodeVisible(buttonArchive, true)
            } else {
                val account = MailManager.mailStorage.accountStore.getByPk(selectedLabel.fkMailAccount)
                val type = account?.accountType
                DialogUtils.setNodeVisible(buttonArchive, listOf(MailAccount.MailAccountType.GOOGLE, MailAccount.MailAccountType.GOOGLE_IMAP, MailAccount.MailAccountType.EXCHANGE).contains(type) && (selectedLabel.isInboxFolder))
            }
        } else {
            DialogUtils.setNodeVisible(buttonArchive, false)
        }
    }

    /**
     * Visibility follows only whether a folder is selected, not the folder's type.
     */
    private fun updateButtonVisibility(button: Button) {
        // Only show the button if there is a folder selected
        val selectedLabel = comboLabel.selectionModel.selectedItem
        if (selectedLabel != null) {
            DialogUtils.setNodeVisible(button, true)
        } else {
            DialogUtils.setNodeVisible(button, false)
        }
    }

    internal fun updateTrashButtonVisibility() {
        updateButtonVisibility(buttonTrash)
    }

    /**
     * The same button toggles between marking and unmarking, matching the two branches of onSpam.
     */
    internal fun updateSpamButtonLabel() {
        updateButtonVisibility(buttonSpam)
        val selectedLabel = comboLabel.selectionModel.selectedItem
        if (selectedLabel != null && selectedLabel.isSpamFolder) {
            buttonSpam.label = programSettings.resourceBundle.getString("notspam")
        } else {
            buttonSpam.label = programSettings.resourceBundle.getString("spam")
        }
    }

    override fun getXMLFilename(): String
        {
            return "/com/prilelia/desktop/controller/maillistview.fxml"
        }

    /**
     * Produces {"selectedFolder": -10} for the unified inbox, the label pk for a normal folder,
     * and -1 when nothing is selected. The unified inbox is detected by identity, mirroring the
     * check in the init block.
     */
    override fun getSettingsString(): String? {
            val rootNode = JsonNodeFactory.instance.objectNode()
            val prefLabel = comboLabel.selectionModel?.selectedItem
            // -10 stands for the unified inbox
            val selectedFolder: Int =
            if (prefLabel === MailManager.mailStorage.unifiedInbox) -10 else comboLabel.selectionModel?.selectedItem?.pk ?: -1
            rootNode.put(selectedFolderKey, selectedFolder)
            return ObjectMapper().writeValueAsString(rootNode)
        }

    override fun getNodeName(layoutContext: LayoutContext?): String? {
        return layoutContext?.resourceBundle?.getString("emails")
    }

    override fun initialize(location: URL?, resources: ResourceBundle) {
        progressMailSync.visibleProperty().bind(MailManager.syncRegistry)
        listView.selectionModel.selectionMode = SelectionMode.MULTIPLE
        listViewMails.selectionModel.selectionMode = SelectionMode.MULTIPLE

        // The placeholder hint differs depending on whether any mail account exists.
        val labelPlaceholder = DialogUtils.createHintLabel(if (MailManager.mailStorage.hasAccounts()) resources.getString("emptyemailfolder") else resources.getString("emptyemailfoldernoaccount"), 200.0)
        val labelOnServerSearch = Button(resources.getString("searchonserver"))
        labelOnServerSearch.onMouseClicked = SearchOnServerEventHandler(this)
        // The server search button in the placeholder appears only while search text is entered.
        labelOnServerSearch.visibleProperty().bind(tfSearch.textProperty().isNotEmpty)
        val vBox = VBox(15.0, labelPlaceholder, labelOnServerSearch)
        // NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so the box keeps its preferred size
        // and stays centered instead of stretching.
        vBox.maxHeight = Double.NEGATIVE_INFINITY
        vBox.maxWidth = Double.NEGATIVE_INFINITY
        vBox.alignment = Pos.CENTER
        val container = StackPane(vBox)
        StackPane.setAlignment(vBox, Pos.CENTER)
        // Kept so onSearchOnServer can restore this placeholder after temporarily replacing it.
        listViewPlaceholder = container
        listViewMails.placeholder = container

        buttonSearchServer.onMouseClicked = SearchOnServerClickHandler(this)

        // Load labels either for the unified inbox or the selection in the combo box
        reloadList()

        // Change the combo box to show labels and the unified inbox
        MailLabelComboHelper.setupComboLabel(comboLabel)

        // Combo box to choose between the thread and the message display
        val displayStyleCombobox = ComboBox<DisplayStyle>()

        comboLabel.selectionModel.selectedItemProperty().addListener(DisplayStyleChangeListener(displayStyleCombobox, this)::invoke)

        // The items must stay in the same order as the DisplayStyle enum, because the saved
        // "emaildisstyle" index selects here and is also used as an enum ordinal in reloadList.
        displayStyleCombobox.items = ObservableListWrapper(listOf(DisplayStyle.THREADS, DisplayStyle.MESSAGES))

        displayStyleCombobox.setCellFactory { DisplayStyleListCell(this) }

        // Default index 1 selects MESSAGES.
        displayStyleCombobox.selectionModel.select(PropertyUtils.getIntegerProperty("emaildisstyle", 1))
        displayStyleCombobox.selectionModel.selectedItemProperty().addListener(DisplayStylePersister(this)::invoke)

        // disable the refresh button while loading mails
        buttonRefresh.disableProperty().bind(MailManager.syncRegistry)

        // Selecting a thread opens it wrapped as MailThread2; a cleared selection (null) opens
        // nothing.
        listView.selectionModel.selectedItemProperty().addListener { _, _, v ->
            v?.let { mailThread ->
                programSettings.actions.openMailThread(MailThread2(mailThread), this, false)
            }
        }

        // Implement the context menu
        listViewMails.onContextMenuRequested = ContextMenuHandler(this)

        // Show the message when a row was clicked on the message list
        listViewMails.addEventFilter(MouseEvent.MOUSE_RELEASED, MessageClickHandler(this))

        // Add the search listener
        tfSearch.textProperty().addListener { _, _, _ ->
            applySearchFilter()
        }
    }

    /**
     * Does nothing when the folder is already selected, so repeated calls do not trigger extra
     * syncs and loads.
     */
    fun selectFolder(selectedMailLabel: MailLabel?) {
        if (comboLabel.selectionModel.selectedItem != selectedMailLabel) {
            comboLabel.selectionModel.select(selectedMailLabel)
            loadAndDisplayMailsForFolder(selectedMailLabel)
        }
    }

    /**
     * The sync is only submitted to the executor; the local mails are loaded right afterwards
     * without waiting for it.
     */
    internal fun loadAndDisplayMailsForFolder(label: MailLabel?) {
        MailManager.executor.submit {
            try {
                MailManager.syncIfNecessary(label)
            } catch (aq: MailSignInException) {
                aq.printStackTrace()
                handleLoadError(label, aq)
            } catch (e: AuthenticationFailedException) {
                e.printStackTrace()
                handleLoadError(label, e)
            } catch (e: MessagingException) {
                if (label != null) {
                    val account = MailManager.mailStorage.accountStore.getByPk(label.fkMailAccount)
                    DialogUtils.showError("Load Mails ${account?.emailaddress}: ", e)
                } else {
                    DialogUtils.showError("Load Mails: No label selected", e)
                }
            }
        }
        loadMailsForFolder(label)
    }

    /**
     * Opens the account settings on the JavaFX thread so the user can correct the sign-in; if the
     * account is not found an error is shown instead, and a null label does nothing.
     */
    private fun handleLoadError(label: MailLabel?, e: Exception) {
        if (label != null) {
            val account = MailManager.mailStorage.accountStore.getByPk(label.fkMailAccount)
            if (account != null) {
                Platform.runLater {
                    MailComposerHelper.openAccountSettings(account, programSettings)
                }
            } else {
                DialogUtils.showError("Load Mails ${null}: ", e)
            }
        }
    }

    internal fun applySearchFilter() {
        val newMailList: ObservableList<MailMessage>
        val searchText = tfSearch.text
        // A blank search shows the full folder again, hides the filter bar and ends server search
        // mode.
        if (searchText == null || searchText.isBlank()) {
            // Show the full list again when the search is deleted
            newMailList = mailItems ?: FXCollections.emptyObservableList()

            DialogUtils.setNodeVisible(hboxFilter, false)
            searchingOnServer = false
        } else {
            // Case-insensitive substring match on the formatted sender, the formatted recipients
            // or the subject; a null field never matches, e.g. "inv" matches the subject
            // "Invoice".
            newMailList = FilteredList(mailItems ?: FXCollections.emptyObservableList<MailMessage>()) { message ->
                AppUtils.formatEmailAddressesPlain(message.mailFrom)?.contains(searchText, true) == true
                        || AppUtils.formatEmailAddressesPlain(message.mailTo)?.contains(searchText, true) == true
                        || message.subject?.contains(searchText, true) == true
            }
            DialogUtils.setNodeVisible(hboxFilter, true)

            labelFilter.text = programSettings.resourceBundle.getString("search") + ": " + searchText
        }

        updatingMailList = true
        // Each call builds a new SortedList, so the selection of the previous list is dropped;
        // setListViewMails restores it.
        listViewMails.items = SortedList(newMailList, MailDateComparator2())
        updatingMailList = false

        // Binds the counter to the list that is visible now, so a search also narrows the unread
        // count.
        bindMailItems(listViewMails.items)
    }

    internal fun reloadList() {
        // only allow either the thread list or the mail list to be visible
        val displayStyle = DisplayStyle.values()[PropertyUtils.getIntegerProperty("emaildisstyle", 1)]
        when (displayStyle) {
            DisplayStyle.THREADS -> {
                DialogUtils.setNodeVisible(listViewMails, false)
                DialogUtils.setNodeVisible(listView, true)
                listView.setCellFactory { MailThreadListCell(this) }
                // The thread list shows the storage's thread items directly, without the
                // per-folder loading used for messages.
                listView.items = MailManager.mailStorage.threads.items
            }
            DisplayStyle.MESSAGES -> {
                DialogUtils.setNodeVisible(listViewMails, true)
                DialogUtils.setNodeVisible(listView, false)
                listViewMails.setCellFactory { MailMessageListCell(this) }
                // Messages are loaded asynchronously; the list is filled when the callback runs.
                loadMailsForFolder(comboLabel.selectionModel.selectedItem)
            }
        }
    }

    private fun loadMailsForFolder(label: MailLabel?) {
        // Loading runs on the single-thread scheduler, so loads run one after another in order,
        // and the result is delivered on the JavaFX thread.
        Single.fromCallable {
            loadMailsForLabel(label)
        }.subscribeOn(Schedulers.single())
                .observeOn(JavaFxScheduler.platform())
                .subscribe(MailListSetMailsCallback(this@MailListView)::invoke)
    }

    /**
     * Returns the mails of the label, for the unified inbox the merged mails of all inbox folders.
     */
    private fun loadMailsForLabel(label: MailLabel?): ObservableList<MailMessage>? {
        // For the unified inbox, merges the message lists of every folder flagged for the unified
        // inbox and skips folders whose list is null; any other label returns its own list.
        if (label === MailManager.mailStorage.unifiedInbox) {
            val mergedList = MergedObservableList<MailMessage>(true)
            for (folder in MailManager.mailStorage.labels.items) {
                if (folder.isInboxFolderForUnifiedInbox) {
                    val folderMails = MailManager.mailStorage.messages.getMessagesForLabel(folder)
                    if (folderMails != null) {
                        mergedList.addList(folderMails)
                    }
                }
            }
            return mergedList
        }
        return MailManager.mailStorage.messages.getMessagesForLabel(label)
    }

    internal fun setListViewMails(list: ObservableList<MailMessage>?) {
        // Remember the selection to restore it in the new list
        val selectedKeys = listViewMails.selectionModel.selectedItems.map { "${it.messageId}_${it.internalDate}" }
        mailItems = list
        applySearchFilter()
        listViewMails.selectionModel.clearSelection()
        // Reselects each message of the new list whose key matches a previously selected one.
        if (list != null) {
            list.filter { selectedKeys.contains("${it.messageId}_${it.internalDate}") }
                    .forEach { listViewMails.selectionModel.select(it) }
        }
    }

    internal fun onSearchOnServer() {
        listViewProgressIndicator.isVisible = true
        // An empty placeholder hides the "empty folder" hint while results are pending; the
        // progress pane is shown instead.
        listViewMails.placeholder = Label()
        // Set before the background work starts, so debounced reloads stop replacing the list
        // during the search.
        searchingOnServer = true
        MailManager.executor.submit {
            val selectedLabel = comboLabel.selectionModel.selectedItem
            val searchText = tfSearch.text
            // Restores the placeholder when the search on the server is finished
            val onFinished = Runnable {
                listViewProgressIndicator.isVisible = false
                listViewMails.placeholder = listViewPlaceholder
            }
            // Without a selected folder or with null search text, the result is an empty list.
            val mailsOnServer: ObservableList<MailMessage> = if (selectedLabel != null && searchText != null) {
                val account = MailManager.mailStorage.accountStore.getByPk(selectedLabel.fkMailAccount)!!
                MailManager.getSyncAdapterFor(account).getMessages2(searchText, selectedLabel, onFinished)
            } else {
                ObservableListWrapper(emptyList())
            }
            // The result replaces the visible items directly, bypassing mailItems and the local
            // filter.
            Platform.runLater {
                listViewMails.items = mailsOnServer
            }
        }
    }

    /**
     * Syncs the mails of the selected folder.
     */
    fun onRefresh(event: ActionEvent?) {
        // Sync all mails for refresh (and execute threaded)
        MailManager.executor.submit {
            // Each label returned for the current selection is synced in turn on the executor,
            // away from the JavaFX thread.
            val labels = MailRepository.labelsFor(comboLabel.selectionModel.selectedItem)

            for (label in labels) {
                MailManager.syncAllMails(syncOptions = MailSyncOptions(label))
            }
        }
    }

    /**
     * Archive the email.
     */
    fun onArchive(event: ActionEvent?) {
        // Copied first, because removing items from the list also changes the live selectedItems
        // list.
        val selectedItems = listViewMails.selectionModel.selectedItems.toList()

        // Remove from the list immediately
        mailItems!!.removeAll(selectedItems)
        listViewMails.selectionModel.clearSelection()

        MailManager.archive(selectedItems)
    }

    fun onCompose(event: ActionEvent) {
        val selectedLabel = comboLabel.selectionModel.selectedItem
        // In the unified inbox, use the first visible account
        val preselectedAccount = if (selectedLabel === MailManager.mailStorage.unifiedInbox) {
            // In the unified inbox the first account with isSync set is preselected; first throws
            // if no account qualifies.
            MailManager.mailStorage.accountStore.items.first { it.isSync }.pk
        }
        else selectedLabel.fkMailAccount
        MailComposerHelper.openNewMail(preselectedAccount, programSettings)
    }

    fun onReply(event: ActionEvent?) {
        val mailMessage = listViewMails.selectionModel.selectedItem
        MailComposerHelper.openReply(mailMessage, programSettings, false)
    }

    fun onReplyAll(event: ActionEvent?) {
        val mailMessage = listViewMails.selectionModel.selectedItem
        MailComposerHelper.openReply(mailMessage, programSettings, true)
    }

    fun onForward(event: ActionEvent?) {
        // Forward with images
        val mail = listViewMails.selectionModel.selectedItem
        AppUtils.openForwardMail(programSettings, mail, mail.fkMailAccount, true)
    }

    fun onForwardWithoutImages(event: ActionEvent?) {
        // Forward without images
        val mail = listViewMails.selectionModel.selectedItem
        AppUtils.openForwardMail(programSettings, mail, mail.fkMailAccount, false)
    }

    fun onDelete(event: ActionEvent?) {
        // The live selection list is handed to MailMessageContextMenu, which performs the delete
        // and its confirmation.
        val messages = listViewMails.selectionModel.selectedItems
        val window = listViewMails.scene.window
        val selectedLabel = comboLabel.selectionModel.selectedItem
        MailMessageContextMenu(programSettings, messages, window, selectedLabel).deleteMessages()
    }

    fun onTrash(event: ActionEvent?) {
        val messages = listViewMails.selectionModel.selectedItems
        val window = listViewMails.scene.window
        val selectedLabel = comboLabel.selectionModel.selectedItem
        MailMessageContextMenu(programSettings, messages, window, selectedLabel).trashMessages()
    }

    /**
     * Marks the selected mails as spam or, in the spam folder, as not spam.
     */
    fun onSpam(event: ActionEvent?) {
        val selectedItems = listViewMails.selectionModel.selectedItems
        // The branch depends on the selected folder's spam flag, matching the label set by
        // updateSpamButtonLabel.
        if (comboLabel.selectionModel.selectedItem.isSpamFolder) {
            // remove mails from spam folder by moving them back to Inbox (de-spamming)
            val alertSpam = Alert(Alert.AlertType.WARNING)
            // The singular or plural confirmation text is chosen by the number of selected mails.
            alertSpam.contentText = programSettings.resourceBundle.getString(if (selectedItems.size > 1) "reallyunspamemails" else "reallyunspamemail")
            val noSpamBtn = ButtonType(programSettings.resourceBundle.getString("notspam"), ButtonBar.ButtonData.OK_DONE)
            alertSpam.buttonTypes.setAll(ButtonType.CANCEL, noSpamBtn)
            (alertSpam.dialogPane.lookup(".button-bar") as ButtonBar).buttonOrder = ""
            val useSpam = alertSpam.showAndWait()
            if (useSpam.isPresent && useSpam.get() == noSpamBtn) {
                // Moves the mails by the folder name "Inbox"; only the confirm button triggers it,
                // and Cancel or closing the dialog does nothing.
                MailManager.moveMessagesToFolder(selectedItems, "Inbox")
            }
        } else {
            val alertSpam = Alert(Alert.AlertType.WARNING)
            alertSpam.contentText = programSettings.resourceBundle.getString(if (selectedItems.size > 1) "reallyspamemails" else "reallyspamemail")
            val yesSpamBtn = ButtonType(programSettings.resourceBundle.getString("spam"), ButtonBar.ButtonData.OK_DONE)
            alertSpam.buttonTypes.setAll(ButtonType.CANCEL, yesSpamBtn)
            (alertSpam.dialogPane.lookup(".button-bar") as ButtonBar).buttonOrder = ""
            val useSpam = alertSpam.showAndWait()
            if (useSpam.isPresent && useSpam.get() == yesSpamBtn) {
                // Moves the mails by the folder name "Junk" after confirmation.
                MailManager.moveMessagesToFolder(selectedItems, "Junk")
            }
        }
    }

    fun deselectMails() {}

    /**
     * Removes the message from the source list, which also updates the filtered view; when
     * mailItems is null nothing happens.
     */
    override fun removeListItem(mailMessage: MailMessage) {
        try {
            mailItems?.remove(mailMessage)
        } catch (e: UnsupportedOperationException) {
            // The list cannot be modified, so reload it instead
            reloadList()
        }
    }

    fun onSearch(event: ActionEvent?) {
        applySearchFilter()
    }

    fun onCloseSearch(mouseEvent: MouseEvent) {
        onClear(null)
    }

    /**
     * Clearing the text fires the search text listener, which runs applySearchFilter, hides the
     * filter bar and ends server search mode.
     */
    fun onClear(event: ActionEvent?) {
        // Set to empty and trigger reload
        tfSearch.text = ""
    }


    /**
     * Its ordinal is stored in the "emaildisstyle" property, so reordering the constants would
     * change the meaning of saved values.
     */
    enum class DisplayStyle {
        THREADS, MESSAGES
    }

}
