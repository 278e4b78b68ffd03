package com.prilelia.desktop.view.mails

import com.prilelia.common.http.OkHttpHelper
import com.prilelia.common.http.NotFoundException
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.controller.MailPrinter
import com.prilelia.desktop.foundation.ListenerBinding
import com.prilelia.desktop.foundation.ViewLifecycle
import com.prilelia.desktop.foundation.EmojiHandler
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.FxUtils
import com.prilelia.desktop.foundation.LinkClickAttacher
import com.prilelia.desktop.foundation.ConfigException
import com.prilelia.desktop.foundation.ChangeObserver2
import com.prilelia.desktop.foundation.ResultCallback
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.Debouncer
import com.prilelia.desktop.foundation.TimerScheduler
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.ValueListener
import com.prilelia.desktop.foundation.ListenerRegistry
import com.prilelia.desktop.foundation.HyperlinkBroadcaster
import com.prilelia.desktop.foundation.mails.EmailPriority
import com.prilelia.desktop.model.db.mails.MailThread2
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailImageDownloadAllowedEmail
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.json.PicasaEntry
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailMessagesListener
import org.apache.commons.codec.digest.DigestUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.FileChooserDialog
import com.prilelia.desktop.view.modularlayout.ModularLayoutView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URI
import java.net.URLEncoder
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.logging.Logger
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.beans.value.WeakChangeListener
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.collections.WeakListChangeListener
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.MenuItem
import javafx.scene.control.ProgressBar
import javafx.scene.control.SelectionMode
import javafx.scene.control.SplitMenuButton
import javafx.scene.control.SplitPane
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableColumn.SortType
import javafx.scene.control.TableView
import javafx.scene.control.TextArea
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import javafx.scene.web.HTMLEditor
import javafx.scene.web.WebView
import javafx.stage.FileChooser.ExtensionFilter
import javafx.util.Callback
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import javax.swing.event.HyperlinkListener
import okhttp3.Request
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import org.controlsfx.control.PopOver

/**
 * Shows one mail thread: a table of related messages plus the header and body of the selected
 * message. threadValue holds its listener only weakly, so it does not keep this view alive.
 */
class EmailView(settings: LayoutContext, threadValue: ObservableValue<MailThread2>, mode: DisplayMode,
                hideWhenEmpty: Boolean) : NotCalendarView(settings.bundle), ViewLifecycle {

    lateinit var tableViewEmails: TableView<MailMessage>
    lateinit var tableColumnFrom: TableColumn<MailMessage, MailMessage>
    lateinit var tableColumnSubject: TableColumn<MailMessage, MailMessage>
    lateinit var tableColumnDate: TableColumn<MailMessage, MailMessage>
    lateinit var vBoxEmailHeader: VBox
    lateinit var specialContentPane: StackPane
    lateinit var webViewSingleEmail: WebView
    lateinit var splitPaneEmail: SplitPane
    lateinit var paneQuickReply: Pane
    lateinit var textAreaQuickReply: TextArea
    lateinit var paneHtmlEditor: Pane
    lateinit var htmlEditor: HTMLEditor
    lateinit var progressLoadMail: StackPane
    lateinit var buttonReply: SplitMenuButton
    lateinit var progressLoadRelated: ProgressBar

    lateinit var listViewAttachments: ListView<MailAttachment>

    lateinit var splitPaneEditorAttachments: SplitPane

    lateinit var buttonSave: Button

    lateinit var buttonPrint: Button

    lateinit var buttonActions: Button

    lateinit var imageViewCheckmark: ImageView
    lateinit var panePleaseWait: Pane
    lateinit var vBoxPleaseWait: Pane

    private lateinit var programSettings: LayoutContext

    private lateinit var emailThreadValue : ObservableValue<MailThread2>
    private lateinit var displayMode : DisplayMode

    private var hideWindowWhenEmpty: Boolean = false

    private lateinit var hyperlinkSupport: HyperlinkBroadcaster
    private lateinit var emailThreadChangeListener: ChangeListener<MailThread2>

    var showImages: Boolean = false

    private lateinit var itemsChangeListener: ListChangeListener<MailMessage>

    /**
     * Reset to false for each new thread. loadRelatedMessages sets it, so related messages load at
     * most once per thread.
     */
    private var relatedLoaded: Boolean? = java.lang.Boolean.FALSE

    var selectedMessage: MailMessage? = null
    private var labelsView: MailLabelBar? = null
    private var accelerators: MutableMap<KeyCombination, Runnable>

    /**
     * Avatar caches keyed by sender address. They are written from Schedulers.io() threads and are
     * never cleared while this view lives.
     */
    private  var picasaCache = HashMap<String, ImageUriPair>()
    private  var gravatarCache = HashMap<String, ImageUriPair>()
    var messageViewState = LinkHoverManager()

    var currentMessage: MailMessage? = null

    // Änderungen an der angezeigten Mail übernehmen
    private val changeBinding = ListenerBinding<MailMessage.ChangeType>({ types ->
        for (type in types) {
            // LABELS redraws with auto-mark-read. FLAGS redraws without it, so changing a flag
            // does not schedule marking the message read.
            when (type) {
                MailMessage.ChangeType.LABELS, MailMessage.ChangeType.FLAGS ->
                    showMessage(currentMessage, type != MailMessage.ChangeType.FLAGS)
                // A deleted message clears the view.
                MailMessage.ChangeType.DELETED -> showMessage(null, true)
                else -> {
                }
            }
        }
    }, null)
    private var attachmentsLoader : MailAttachmentsPanel? = null
    private val lock = Any()
    val delayedThrottle = Debouncer(1000, true, true)
    /**
     * A single thread, so related-message loads run one after another and never in parallel.
     */
    private val relatedExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Each load gets a fresh flag. Setting the previous flag to false makes results from an
     * earlier load be dropped when they arrive.
     */
    private var relatedLoading: BooleanProperty = SimpleBooleanProperty()

    val emailThreadListener = ListenerRegistry<MailThread2>()

    private lateinit var selectionListener: ChangeListener<MailMessage>
    private lateinit var hyperlinkListener: HyperlinkListener
    /**
     * These Redrawables are registered for property keys at the end of init and are held in fields
     * for as long as the view lives.
     */
    private var headerColorListener = Redrawable { this.applyHeaderColor() }
    /**
     * MailManager gets this only through a WeakReference, so this field is what keeps it
     * registered. It redraws when an updated copy of the current message arrives.
     */
    private var messageChangedListener = object: MailMessagesListener { override fun onMessages(messages: List<MailMessage>) { messages.filter { currentMessage?.isEqualTo(it) == true }.forEach { showMessage(it, true) } }}
    private var buttonsPropertyListener = Redrawable { currentMessage?.let { showHeader(it) } }
    private var gRedraw = Redrawable { refreshContent() }
    var refreshThrottle = Debouncer(1000, true)
    private var refreshListener = ChangeObserver2 { refreshContent() }

    private var contentLoader : MailContentPrefetcher? = null
    var htmlContent : String? = null

    /**
     * Uses the injected controls directly, so they must already be set when this block runs.
     */
    init {
        this.programSettings = settings
        this.emailThreadValue = threadValue
        this.displayMode = mode
        this.hideWindowWhenEmpty = hideWhenEmpty
        // Keeps the selected message scrolled into view whenever the list contents change.
        this.itemsChangeListener = ListChangeListener { _ ->
            val selectedItem = tableViewEmails.selectionModel.selectedItem
            selectedItem?.let {
                tableViewEmails.scrollTo(it)
            }

        }

        DialogUtils.setNodeVisible(paneQuickReply, false)
        DialogUtils.setNodeVisible(paneHtmlEditor, false)
        DialogUtils.configureWebView(webViewSingleEmail)

        AppUtils.attachKeyLogger(textAreaQuickReply)

        // Scripts in mail content never run.
        webViewSingleEmail.engine.isJavaScriptEnabled = false
        webViewSingleEmail.engine.loadWorker.stateProperty()
                .addListener(WorkerStateListener(this))
        webViewSingleEmail.engine.locationProperty()
                .addListener(ChangeListener { _, _, location -> if (!StringUtils.isBlank(location)) Platform.runLater {
            // Links nicht in der WebView öffnen, sondern im Browser bzw. Mailprogramm, danach die Mail neu anzeigen
            Browser.openURLWithSystemBrowserOrMailComposer(URI.create(location), programSettings)
            refreshContent()
        } })

        hyperlinkSupport = HyperlinkBroadcaster(true)
        hyperlinkListener = EmailHyperlinkListener(this, settings)
        hyperlinkSupport.hyperlinkListeners.add(hyperlinkListener)

        webViewSingleEmail.engine.loadWorker.stateProperty()
                .addListener(LinkClickAttacher(hyperlinkSupport, webViewSingleEmail))


        // Spalten konfigurieren
        tableColumnFrom.setCellValueFactory { param -> SimpleObjectProperty(param.value) }
        // The widths are saved under the same keys by the listeners further down. The default is
        // 200.
        tableColumnFrom.prefWidth = PropertyUtils.getDoublePropertyOrDefault("emailsinglecol1width", 200.0)
        tableColumnFrom.cellFactory = Callback<TableColumn<MailMessage, MailMessage>, TableCell<MailMessage, MailMessage>> { SenderTableCell() }

        tableColumnDate.setCellValueFactory { param -> SimpleObjectProperty(param.value) }
        tableColumnDate.prefWidth = PropertyUtils.getDoublePropertyOrDefault("emailsinglecol3width", 200.0)
        tableColumnDate.cellFactory = Callback<TableColumn<MailMessage, MailMessage>, TableCell<MailMessage, MailMessage>> { DateTableCell(settings) }

        // Sorts by the internal date in milliseconds, not by the text shown in the cell.
        tableColumnDate.comparator = Comparator.comparingLong<MailMessage> { mailMessage -> mailMessage.internalDate.time }

        tableColumnSubject.setCellValueFactory { param -> SimpleObjectProperty(param.value) }
        tableColumnSubject.cellFactory = Callback<TableColumn<MailMessage, MailMessage>, TableCell<MailMessage, MailMessage>> { SubjectTableCell() }


        // The from and date widths are read once, at this point. Later resizes of those columns do
        // not change the binding. Example: a table 900 wide gives the subject 900 - 200 - 200 -
        // 100 = 400.
        tableColumnSubject.prefWidthProperty().bind(
                tableViewEmails.widthProperty()
                        .subtract(tableColumnFrom.prefWidth)
                        .subtract(tableColumnDate.prefWidth)
                        .subtract(100))

        tableColumnFrom.widthProperty().addListener(ChangeListener {  _, _, newValue -> PropertyUtils.setDoubleProperty("emailsinglecol1width", newValue.toDouble())}  )
        tableColumnDate.widthProperty().addListener(ChangeListener {  _, _, newValue -> PropertyUtils.setDoubleProperty("emailsinglecol3width", newValue.toDouble())})



        // Ignores selecting a message equal to the one already shown, so redraws do not start
        // loading again. A message without downloaded content is fetched on its own thread.
        // Otherwise related messages load right away.
        this.selectionListener = ChangeListener { _, _, newMessage ->
                    newMessage?.let { msg -> if (selectedMessage == null || !msg.isEqualTo(selectedMessage!!)) {
                        settings.actions.deselectOtherMailLists(null)
                        this.showMessage(msg, true)
                        selectedMessage = msg
                        if (!msg.isContentDownloaded) {
                            progressLoadMail.isVisible = true
                            contentLoader = MailContentPrefetcher(this, msg)
                            val loaderThread = Thread(contentLoader)
                            loaderThread.start()
                        } else {
                            this.loadRelatedMessages()
                        }
                    } }
        }

        // Multiple selection is there for the context menu. Only the single selected item drives
        // the viewer.
        tableViewEmails.selectionModel.selectionMode = SelectionMode.MULTIPLE
        tableViewEmails.setOnContextMenuRequested { contextMenuEvent ->
            val selectedItems = tableViewEmails.selectionModel.selectedItems
            MailMessageContextMenu(settings, selectedItems,
                    tableViewEmails.scene.window,
                    null,
                    RemoveItemsAction(this, selectedItems)
            ).createMenu().show(tableViewEmails, contextMenuEvent.screenX,
                    contextMenuEvent.screenY)
            contextMenuEvent.consume()
        }
        tableViewEmails.selectionModel.selectedItemProperty().addListener(selectionListener)

        // The sort direction is saved under emailrelrevsort. loadRelatedMessages and
        // applySortOrder read the same key.
        tableColumnDate.sortTypeProperty().addListener(ChangeListener { _, _, newValue ->
            PropertyUtils.setBooleanProperty("emailrelrevsort", newValue == SortType.DESCENDING) })
        if (PropertyUtils.getBooleanPropertyOrDefault("emailrelrevsort", false)) {
            tableColumnDate.sortType = SortType.DESCENDING
        }


        // The placeholder offers to add the emails list to the layout, or to show it if the layout
        // already has it.
        if (!ModularLayoutView.isHasView("emailslist")) {
            tableViewEmails.placeholder = FxUtils.createVBox(5,
                    Label(settings.bundle.getString("emailpanemissing")),
                    FxUtils.createLinkButton(settings.bundle.getString("addemailpane"),object : EventHandler<ActionEvent>{
                        override fun handle(event: ActionEvent?) {
                            settings.actions.addEmailsListToLayout()
                            tableViewEmails.placeholder = Label(settings.bundle.getString("pleaseselectemailinemailpane"))
                        }
                    }))
        } else {
            tableViewEmails.placeholder = FxUtils.createVBox(5,
                    Label(settings.bundle.getString("pleaseselectemailinemailpane")),
                    FxUtils.createLinkButton(settings.bundle.getString("showemailpane"),object : EventHandler<ActionEvent>{
                        override fun handle(event: ActionEvent?) {
                            settings.database.layoutView.showView("emailslist")
                        }
                    }))
        }


        PropertyUtils.bindSplitPaneDivider(splitPaneEmail, "emailsplitpos", 0.25)



        // The attachment list starts out of the split pane. Clearing the view removes it again.
        splitPaneEditorAttachments.items.remove(listViewAttachments)

        this.emailThreadChangeListener = ChangeListener{ _, _, thread ->
            this.setEmailThread(thread)
        }
        // Only a weak reference is registered. The emailThreadChangeListener field holds the
        // strong one.
        threadValue.addListener (WeakChangeListener(emailThreadChangeListener))
        // The listener only sees later changes, so the current thread is shown right away.
        setEmailThread(threadValue.value)

        MailManager.getMessageListeners().weakItems.add(WeakReference(messageChangedListener))

        // Bei Singlemail-Fenster kein verwandtes Panel anzeigen:
        if ( !(mode.isShowRelatedEmails()) ) {
            splitPaneEmail.items.removeAt(0)
        }

        // Keyboard Shortcuts
        accelerators = HashMap<KeyCombination, Runnable>()

        // SHORTCUT_DOWN means Ctrl or Cmd depending on the platform.
        var combination : KeyCombination = KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN)
        accelerators[combination] = Runnable { buttonReply.fire() }
        buttonReply.tooltip = Tooltip(buttonReply.text + " " + combination.displayText)
        combination = KeyCodeCombination(KeyCode.L, KeyCombination.SHORTCUT_DOWN)
        accelerators[combination] = Runnable { labelsView?.showMessageWindow() }
        // Ctrl+W only closes the window when the view lives in a PopOver.
        combination = KeyCodeCombination(KeyCode.W, KeyCombination.SHORTCUT_DOWN)
        accelerators[combination] = Runnable {
            if (buttonReply.scene.window is PopOver) {
                buttonReply.scene.window.hide()
            }
        }

        // The bindings follow the scene property, so the shortcuts apply again if the view moves
        // to another scene.
        Utils.bindAccelerators(buttonReply.sceneProperty(), accelerators)

        // Header colour, header buttons and the whole content are redrawn when their property keys
        // change.
        PropertyUtils.registerRedrawableForKeys(headerColorListener, "emailcolheader")
        PropertyUtils.registerRedrawableForKeys(buttonsPropertyListener, "emailvdelbutton", "emailvtrashbutton")
        PropertyUtils.registerRedrawableForKeys(gRedraw, "emailfonts", "emailfontscale", "dbdisfontimprovements")
    }

    /**
     * Shows a message, or clears the view for null. A content prefetch for a different message is
     * cancelled first. With autoMarkRead, the message is marked read after emailautomarkread
     * seconds if it is still current.
     */
    fun showMessage(message: MailMessage?, autoMarkRead: Boolean) {
        contentLoader?.let {
            // StringUtils.equals accepts null, so a null message also cancels a running prefetch.
            if (!StringUtils.equals(it.mailMessage.messageId, message?.messageId)) {
                it.cancel()
                contentLoader = null
            }
        }


        messageViewState.clearTooltip()
        changeBinding.setSource(message?.get_changedListeners())

        if (message != null) {
            this.currentMessage = message
            showHeader(message)

            // Adds the shortcuts to the current scene. If there is no scene yet, nothing is added.
            this.buttonReply.sceneProperty().value?.accelerators?.putAll(accelerators)
            // Plain text is converted to HTML when there is no HTML body.
            var html = EmojiHandler.toEmojiHtml(message.bodyHtml ?: AppUtils.textToHtml(message.bodyPlain))
            html = FxUtils.replaceInlineImages(html, message.pk)
            html = FxUtils.prepareHtml(html, webViewSingleEmail, programSettings.bundle)
            htmlContent = html
            if (message.isContentDownloaded) {
                this.loadRelatedMessages()
            }

            // Only one attachment loader runs at a time. The previous one is flagged and
            // interrupted before its replacement is created.
            attachmentsLoader?.let { previousLoader ->
                previousLoader.loadCancelled = true
                previousLoader.loadThread?.interrupt()
            }

            attachmentsLoader = MailAttachmentsPanel(listViewAttachments, listViewAttachments, message, programSettings, null,
                    splitPaneEditorAttachments, "emailviewersplitpos", 0.8, false, false, false, true, null)

        } else {
            vBoxEmailHeader.children.clear()
            splitPaneEditorAttachments.items.remove(listViewAttachments)
            this.htmlContent = "<div></div>"
            this.currentMessage = null

        }

        // Images are shown when they are always on, or when the sender is on the allow list. This
        // replaces any earlier per-view choice.
        this.showImages = PropertyUtils.getBooleanPropertyOrDefault("emailalwaysimages",
                false) || (message?.let { MailManager.mailStorage.imageAllowList.isAllowed(it.mailFrom) } ?: false)

        this.refreshContent()

        // Applies only to downloaded, unseen messages with a nonzero pk. A setting of 0 or less
        // turns this off. Example: the default of 3 gives a 3000 ms delay.
        if (autoMarkRead && message != null && message.isContentDownloaded && !message.seen &&
                message.pk != 0 &&
                PropertyUtils.getIntegerProperty("emailautomarkread", 3)!! > 0) {
            TimerScheduler.scheduleDelayed(lock, {
                // Compares by reference, so a message replaced in the meantime, even by an equal
                // copy, is not marked.
                if (message == this.currentMessage) {
                    Platform.runLater {
                        markRead(true)
                    }
                }
            }, (PropertyUtils.getIntegerProperty("emailautomarkread", 3)!! * 1000).toLong())
        }
    }

    /**
     * Runs at most once per thread and only in the DEFAULT mode. It marks any earlier load as
     * stale, then loads on the single executor.
     */
    private fun loadRelatedMessages() {
        if (!relatedLoaded!! && displayMode.isShowRelatedEmails()) {
            relatedLoaded = true
            relatedLoading.set(false)
            progressLoadRelated.progress = 0.0
            progressLoadRelated.isVisible = true
            val loading = SimpleBooleanProperty(true)
            relatedLoading = loading
            // Captured now so the results reselect the message that was selected when the load
            // started.
            val selectedItem = tableViewEmails.selectionModel.selectedItem
            val revSort = PropertyUtils.getBooleanPropertyOrDefault("emailrelrevsort", false)!!

            relatedExecutor.submit {

                val relatedItems = MailManager.loadRelatedMessages(selectedItem, loading, { progress ->

                   Platform.runLater {
                       progressLoadRelated.progress = progress.toDouble()
                       // Hides the bar at 1.0 only if this load is still the current one.
                       if (progress >= 1f && loading.get()) {
                           progressLoadRelated.isVisible = false
                       }
                       if (tableViewEmails.selectionModel.selectedItem == null) {
                           tableViewEmails.selectionModel.select(selectedItem)
                       }
                       tableViewEmails.scrollTo(selectedItem)
                   }

                }, revSort)

                Platform.runLater {
                    if (loading.get()) {
                        // The selection listener is removed while the items are replaced.
                        // Otherwise the reselection would run showMessage and start loading again.
                        // It is added back afterwards.
                        tableViewEmails.selectionModel.selectedItemProperty().removeListener(selectionListener)
                        this.showMessages(relatedItems)
                        applySortOrder()
                        tableViewEmails.selectionModel.select(selectedItem)
                        tableViewEmails.scrollTo(selectedItem)
                        tableViewEmails.selectionModel.selectedItemProperty().addListener(selectionListener)
                    }
                }
            }


        }
    }

    /**
     * Threads der aktuellen Mail anzeigen

     */
    private fun showMessages(items: ObservableList<MailMessage>?) {
        // Null empties the table. The list change listener is weak, so the list does not keep this
        // view alive.
        tableViewEmails.items = items
        applySortOrder()
        items?.let {
            it.addListener(WeakListChangeListener(itemsChangeListener))
            MailManager.mailStorage.messagesChangedNotifier.addListener(refreshListener)
        }
    }

    /**
     * Only applies the descending order. When the setting is off, the table keeps whatever sort
     * order it has.
     */
    private fun applySortOrder() {
        if (PropertyUtils.getBooleanPropertyOrDefault("emailrelrevsort", false)!!) {
            tableColumnDate.sortType = SortType.DESCENDING
            tableViewEmails.sortOrder.setAll(tableColumnDate)

        }
    }

    /**
     * Mail komplett neu anzeigen

     */
    fun refreshContent() {
        // The font scale is stored in percent: 125 gives 1.25. Cancellations and invitations
        // replace the web view with their own pane. Everything else loads htmlContent, or an empty
        // page when there is none.
        webViewSingleEmail.fontScale = PropertyUtils.getIntegerProperty("emailfontscale", 100).toDouble() / 100.0

        if (isMeetingCancellation(currentMessage)) {
            DialogUtils.setNodeVisible(specialContentPane, true)
            DialogUtils.setNodeVisible(splitPaneEditorAttachments, false)
            specialContentPane.children.setAll( MeetingCancellationPane(currentMessage!!,
                    programSettings))
        } else if (isCalendarInvitation(currentMessage)) {
            DialogUtils.setNodeVisible(specialContentPane, true)
            DialogUtils.setNodeVisible(splitPaneEditorAttachments, false)
            // The invitation pane is rebuilt, and its body parsed again, on every refresh.
            specialContentPane.children.setAll(CalendarInvitationPane(currentMessage!!.bodyHtml, programSettings))
        } else {
            DialogUtils.setNodeVisible(specialContentPane, false)
            DialogUtils.setNodeVisible(splitPaneEditorAttachments,true )
            webViewSingleEmail.engine.loadContent(htmlContent?.let { AppUtils.replaceEmailFonts(it) } ?: "")
        }

    }

    /**
     * Kopfinformationen einer Mail anzeigen

     */
    private fun showHeader(message: MailMessage) {
        // Rebuilds the header from scratch. The header colour is applied even when headers are
        // hidden. Rows: From, To, optional Reply-To, Cc, Bcc, Subject, optional Labels. The avatar
        // and the buttons sit in columns to the right.
        vBoxEmailHeader.children.clear()

        this.applyHeaderColor()

        if (!displayMode.isShowEmailHeaders()) {
            return
        }

        val grid = GridPane()
        grid.padding = Insets(5.0)
        grid.hgap = 15.0
        grid.vgap = 5.0
        var row = 0
        vBoxEmailHeader.children.add(grid)

        Utils.addToGrid(grid, headerLabel(programSettings.bundle.getString("mailFrom")), 0, row)
        Utils.addToGrid(grid,
                FxUtils.withCopyMenu(Label(AppUtils.formatEmailAddresses(message.mailFrom)), programSettings),
                1, row)
        row++
        Utils.addToGrid(grid, headerLabel(programSettings.bundle.getString("mailTo")), 0, row)
        Utils.addToGrid(grid,
                FxUtils.withCopyMenu(wrappingLabel(AppUtils.formatEmailAddresses(message.mailTo)), programSettings),
                1, row)
        // Reply-To is shown only when it is not blank and differs from From.
        if (!StringUtils.isBlank(message.mailReplyTo) && !StringUtils.equals(message.mailFrom, message.mailReplyTo)) {
            row++
            Utils.addToGrid(grid, headerLabel(programSettings.bundle.getString("mailReplyTo")), 0, row)
            Utils.addToGrid(grid,
                    Utils.growHorizontally(Utils.withMinWidth(FxUtils.withCopyMenu(Label(AppUtils.formatEmailAddresses(message.mailReplyTo)), programSettings), 0.0)),
                    1, row)
        }
        if (!StringUtils.isBlank(message.mailCc)) {
            row++
            Utils.addToGrid(grid, headerLabel(programSettings.bundle.getString("mailCc")), 0, row)
            Utils.addToGrid(grid, Utils.growHorizontally(Utils.withMinWidth(FxUtils.withCopyMenu(labelWithTooltip(AppUtils.formatEmailAddresses(message.mailCc)), programSettings), 0.0)), 1, row)
        }

        if (!StringUtils.isBlank(message.mailBcc)) {
            row++
            Utils.addToGrid(grid, headerLabel(programSettings.bundle.getString("mailBcc")), 0, row)
            Utils.addToGrid(grid, Utils.growHorizontally(Utils.withMinWidth(FxUtils.withCopyMenu(labelWithTooltip(AppUtils.formatEmailAddresses(message.mailBcc)), programSettings), 0.0)), 1, row)
        }
        row++
        Utils.addToGrid(grid, headerLabel(programSettings.bundle.getString("subject")), 0, row)

        var subjectNode = FxUtils.withCopyText(
                DialogUtils.createTextRegion(message.subject, Font.font(14.0), null, false, true), programSettings, message.subject)
        // The priority is shown as its ordinal number.
        if (message.emailPriority != null && message.emailPriority != EmailPriority.DEFAULT) {
            val priolbl = Label("Prio " + message.emailPriority.ordinal)
            priolbl.styleClass.add("prioLabel")
            Utils.growHorizontally(subjectNode)
            val hBox = HBox(5.0, priolbl, subjectNode)
            hBox.alignment = Pos.CENTER_LEFT
            subjectNode = hBox
        }
        Utils.addToGrid(grid, Utils.growHorizontally(Utils.withMinWidth(subjectNode, 0.0)), 1, row)

        val mailLabels = MailManager.mailStorage.labelMessages.getMessageLabels(message)
        if (mailLabels.size > 0) {
            row++
            Utils.addToGrid(grid, Label(programSettings.bundle.getString("labels")), 0, row)
            val labels = HBox(5.0)
            labelsView = MailLabelBar(
                mailLabels, message, labels, null, programSettings,
                    false)
            Utils.addToGrid(grid, labels, 1, row)
        }

        // The message counts as a draft if any of its labels is a draft folder.
        val isDraft = mailLabels.stream().anyMatch ({ obj -> obj.isDraftFolder })

        // Avatar
        val imageView = ImageView()
        val stackPane = StackPane(imageView)
        stackPane.alignment = Pos.CENTER
        imageView.fitWidth = 64.0
        imageView.fitHeight = 64.0
        grid.children.add(stackPane)
        GridPane.setConstraints(stackPane, 2, 0, 1, row)
        // Looks up the avatar on an io thread: first the web profile, then Gravatar, each cached
        // per address and each switched by its own property. When nothing is found it emits an
        // error Observable, and the subscriber then removes the avatar slot.
        Single.fromCallable<Observable<ImageUriPair>> {
            val internetAddresses = if (message.mailFrom != null) InternetAddress.parse(message.mailFrom) else arrayOf<InternetAddress>()
            if (internetAddresses.isNotEmpty()) {
                val senderMail = internetAddresses[0].address

                if (PropertyUtils.getBooleanPropertyOrDefault("emailpicweb", true)) {
                    if (picasaCache.containsKey(senderMail)) {

                        return@fromCallable Observable.just(picasaCache[senderMail]!!)
                    } else {
                        try {
                            val picReq = OkHttpHelper.getClient().newCall(Request.Builder()
                                    .url("https://picasaweb.google.com/data/entry/api/user/" + URLEncoder.encode(senderMail, "utf-8") + "?alt=json").build()).execute()

                            // A failed response still has its body closed.
                            if (!picReq.isSuccessful) {
                                picReq.body()?.close()
                            } else {
                                picReq.body()?.let { responseBody ->

                                    val mapper = ObjectMapper()

                                    // Unknown JSON fields are ignored, so only the mapped fields
                                    // need to be present.
                                    mapper.configure(
                                            DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                                         false
                                    )

                                    val entry = mapper.readValue(responseBody.charStream(), PicasaEntry::class.java)
                                    responseBody.close()

                                    // Bild herunterladen
                                    val thumbUrl = entry.entry.thumbnail.t
                                    val thumbReq = OkHttpHelper.getClient().newCall(
                                            Request.Builder().url(thumbUrl).build()).execute()
                                    val thumbBody = thumbReq.body()
                                    if (thumbReq.isSuccessful && thumbBody != null) {
                                        val image = Image(thumbBody.byteStream())
                                        thumbBody.close()

                                        val avatar = ImageUriPair(image, URI.create(entry.entry.author[0].uri.t) )
                                        picasaCache[senderMail] = avatar

                                        return@fromCallable Observable.just(avatar)
                                    } else {
                                        return@fromCallable Observable.error(NotFoundException())
                                    }

                                }
                            }
                        } catch (e: IOException) {
                            Logger.getGlobal().warning("Picasaweb: " + e.localizedMessage)
                        }

                    }
                }

                if (PropertyUtils.getBooleanPropertyOrDefault("emailgravatar", true)) {
                    if (gravatarCache.containsKey(senderMail)) {

                        return@fromCallable Observable.just(gravatarCache[senderMail]!!)
                    } else {

                        val call = OkHttpHelper.getClient().newCall(Request.Builder()
                                .url("https://www.gravatar.com/avatar/" + DigestUtils.md5Hex(senderMail) + "?s=64&d=404").build())
                        val req = call.execute()
                        if (req.isSuccessful) {
                            req.body()?.let { body ->
                                val image = Image(body.byteStream())
                                body.close()

                                val avatar = ImageUriPair(image, URI.create("https://www.gravatar.com/" + DigestUtils.md5Hex(senderMail)))
                                gravatarCache[senderMail] = avatar

                                return@fromCallable Observable.just(avatar)
                            }
                        } else {
                            req.body()?.close()
                        }

                    }

                }


            }
            // Reached when there is no address, both lookups are off, or neither found an image.
            return@fromCallable Observable.error(NotFoundException())

        }
                .subscribeOn(Schedulers.io())
                .observeOn(JavaFxScheduler.platform())
                .subscribe { it: Observable<ImageUriPair> ->
                    try {

                        // The inner Observable already holds either one avatar or an error, so
                        // blockingGet returns at once. An error removes the avatar slot.
                        val avatar = it.singleOrError().blockingGet()
                        imageView.image = avatar.image
                        imageView.setOnMouseClicked(EventHandler {
                            try {
                                Browser.openURL(avatar.uri.toString(), avatar.uri.toString())
                            } catch (e: IOException) {
                                e.printStackTrace()

                                DialogUtils.showError("Open URL", e)

                            }
                        })
                    } catch (e: Exception) {
                        grid.children.remove(stackPane)
                    }

                }


        // Button rechts
        val box = VBox(5.0)

        val splitMailsBtn = SplitMenuButton()
        splitMailsBtn.minWidth = Double.NEGATIVE_INFINITY
        splitMailsBtn.text = programSettings.bundle.getString("loadimages")
        splitMailsBtn.setOnAction {
            loadImages()
        }
        var menuItem = MenuItem(programSettings.bundle.getString("loadimages"))
        menuItem.setOnAction(EventHandler { this.loadImages() })
        splitMailsBtn.items.add(menuItem)

        menuItem = MenuItem(programSettings.bundle.getString("alwaysdisplayimagesfrom") + " " + message.mailFrom)
        menuItem.setOnAction(EventHandler { this.allowImagesFromSender(false) })
        splitMailsBtn.items.add(menuItem)

        // try-catch: Wenn es eine fehlerhafte Adresse ist, dann überspringen
        try {
            val addr = message.mailFrom?.let { InternetAddress(it).address }
            if (!StringUtils.equals(addr, message.mailFrom)) {
                menuItem = MenuItem(programSettings.bundle.getString("alwaysdisplayimagesfrom") + " " + addr)
                menuItem.setOnAction(EventHandler { this.allowImagesFromSender(true) })
                splitMailsBtn.items.add(menuItem)
            }
        } catch (e: AddressException) {
            e.printStackTrace()
        }


        // Turns images on for all mail, not only this message.
        menuItem = MenuItem(programSettings.bundle.getString("alwaysloadimages"))
        menuItem.setOnAction(EventHandler{
            PropertyUtils.setBooleanProperty("emailalwaysimages", true)
            showImages = true
            this.refreshContent()
        })
        splitMailsBtn.items.add(menuItem)


        box.children.add(splitMailsBtn)


        // The label and action follow the current seen state. markRead rebuilds the header, which
        // flips this button.
        val markUnreadReadBtn: Button
        if (currentMessage!!.seen) {
            markUnreadReadBtn = Button(programSettings.bundle.getString("markunread"))
            markUnreadReadBtn.setOnAction { markRead(false) }
            box.children.add(markUnreadReadBtn)
        } else {
            markUnreadReadBtn = Button(programSettings.bundle.getString("markread"))
            markUnreadReadBtn.setOnAction { markRead(true) }
            box.children.add(markUnreadReadBtn)
        }

        val paneGoogleDel = HBox(5.0)
        paneGoogleDel.minWidth = Double.NEGATIVE_INFINITY
        val acc = MailManager.mailStorage.accountStore.getByPk(currentMessage!!.fkMailAccount)
        // Archive is offered only for Google accounts, and only while the message has the inbox
        // label.
        if (acc != null && (acc.accountType == MailAccount.MailAccountType.GOOGLE || acc.accountType == MailAccount.MailAccountType.GOOGLE_IMAP)) {
            val currentMessageLabels = MailManager.mailStorage.labelMessages.getMessageLabels(currentMessage)
            if (AppUtils.hasInboxLabel(currentMessageLabels)) {
                val archBtn = Button(programSettings.bundle.getString("archive"))
                archBtn.setOnAction { onArchive() }
                paneGoogleDel.children.add(archBtn)
            }
        }


        if (PropertyUtils.getBooleanPropertyOrDefault("emailvtrashbutton", false)!!) {
            val trashBtn = Button(programSettings.bundle.getString("trash"))
            trashBtn.setOnAction { onTrashCurrent() }
            paneGoogleDel.children.add(trashBtn)
        }

        if (PropertyUtils.getBooleanPropertyOrDefault("emailvdelbutton", false)!!) {
            val deleteBtn = Button(programSettings.bundle.getString("delete"))
            deleteBtn.setOnAction{ onDeleteCurrent() }
            paneGoogleDel.children.add(deleteBtn)
        }

        // The row is added only when at least one of its buttons is present.
        if (paneGoogleDel.children.size > 0) {
            box.children.add(paneGoogleDel)
        }

        // Button Entwurf
        if (isDraft) {
            val btn = Button(programSettings.bundle.getString("editdraft"))
            btn.setOnAction {
                MailComposerHelper.openMessageCopy(selectedMessage!!, programSettings)
            }
            box.children.add(btn)
        }


        grid.children.add(box)
        // Column 3, spanning row + 2 rows from the top.
        GridPane.setConstraints(box, 3, 0, 1, row + 2)



    }

    private fun headerLabel(s1: String): Label {
        return noMinWidth(Label(s1))
    }

    /**
     * After archiving, selections in other mail lists are cleared and this view is emptied.
     */
    private fun onArchive() {
        MailManager.archive(Collections.singletonList(currentMessage))
        programSettings.actions.deselectOtherMailLists(null)
        setEmailThread(null)
        showMessage(null, true)
    }

    private fun onTrashCurrent() {
        // Looked up again by pk so the stored instance is passed on rather than the displayed
        // object.
        val messageById = MailManager.mailStorage.messages.getByPk(currentMessage!!.pk)
        MailManager.moveToTrash(Collections.singletonList(messageById), programSettings, scene.window) {
            setEmailThread(null)
        }
    }

    private fun onDeleteCurrent() {
        val messageById = MailManager.mailStorage.messages.getByPk(currentMessage!!.pk)
        MailManager.deleteMessages(Collections.singletonList(messageById), programSettings, scene.window) {
            setEmailThread(null)
        }
    }


    /**
     * The colour is applied through -fx-base, so derived control colours in the header follow it.
     * The default is dark grey.
     */
    private fun applyHeaderColor() {
        vBoxEmailHeader.style = "-fx-base:#" +
                DialogUtils.colorToHex(PropertyUtils.getColorProperty("emailcolheader",  PropertyUtils.darkGreyColor));
    }

    /**
     * Bilder in der aktuellen Mail anzeigen.

     */
    private fun loadImages() {
        // Clears the global always-images setting and shows images only for this display. The next
        // showMessage works out showImages again.
        PropertyUtils.setBooleanProperty("emailalwaysimages", false)
        showImages = true;
        refreshContent()
    }

    /**
     * Für alle Mails von diesem Absender dauerhaft Bilder anzeigen.

     * @param addressOnly true, wenn nur die reine E-Mail-Adresse ohne Namen gespeichert werden soll.
     */
    private fun allowImagesFromSender(addressOnly: Boolean) {
        PropertyUtils.setBooleanProperty("emailalwaysimages", false)
        val allowList = MailManager.mailStorage.imageAllowList
        var mailFrom = selectedMessage!!.mailFrom
        if (addressOnly && mailFrom != null) {
            try {
                mailFrom = InternetAddress(mailFrom).address
            } catch (e: AddressException) {
                e.printStackTrace()
            }
        }
        // Saves only when the sender is not already allowed, so no duplicate entries are created.
        if (!allowList.isAllowed(mailFrom)) {
            allowList.save(MailImageDownloadAllowedEmail(mailFrom))
        }
        showImages = true
        refreshContent()
    }

    /**
     * E-Mail als (un-)gelesen markieren

     * @param read true: gelesen
     */
    private fun markRead(read: Boolean) {
        // The message is updated before the header is rebuilt, so the toggle button shows the new
        // state.
        MailManager.setMessagesSeen(Collections.singletonList(currentMessage!!), read)
        showHeader(currentMessage!!)
    }

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/emailview.fxml"
    }

    /**
     * Listeners are notified first. Reloading is skipped when the thread's message equals the one
     * already selected. Without a message, the last row is selected.
     */
    fun setEmailThread(thread: MailThread2?) {
        emailThreadListener.fireChanged(thread);
        thread?.let {
        if (selectedMessage == null || !selectedMessage!!.isEqualTo(it.message)) {
            relatedLoaded = false
            showMessages(it.messages)

            it.message?.let { message ->
                tableViewEmails.selectionModel.select(message)
                tableViewEmails.scrollTo(message)
            } ?: run {
                val lastIndex = tableViewEmails.items.size - 1
                tableViewEmails.scrollTo(lastIndex)
                tableViewEmails.selectionModel.select(lastIndex)
            }

        }
    } ?: run {
        // A null thread empties the table and, when hideWindowWhenEmpty is set, closes the window.
        showMessages(null)
        if (hideWindowWhenEmpty) {
            tableViewEmails.scene.window.hide()
        }
    }
    }

    override fun leaveView() {
        super.leaveView()
        // The listener is removed here as well as being held weakly, so a closed view gets no
        // further thread changes.
        emailThreadValue.removeListener(this.emailThreadChangeListener)
    }

    override fun canBeClosed(callback: ResultCallback<Boolean>) {
        callback.finished(java.lang.Boolean.TRUE)
    }
    override fun setIsInPopUpWindow(inPopUpWindow: Boolean) {
        // nichts
    }


    /**
     * ONLY_EMAIL drops the related messages panel. Both modes show headers.
     */
    enum class DisplayMode(private val showRelatedEmails: Boolean, private val showEmailHeaders: Boolean) {
        DEFAULT(true, true),
        ONLY_EMAIL(false, true);

        fun isShowRelatedEmails(): Boolean {
            return showRelatedEmails
        }

        fun isShowEmailHeaders(): Boolean {
            return showEmailHeaders
        }
    }

    companion object {
        private fun isCalendarInvitation(mailMessage: MailMessage?): Boolean {
            return mailMessage != null && mailMessage.mailType != null && mailMessage.mailType == MailMessage.Type.CALENDAR_INVITATION
        }

        private fun isMeetingCancellation(mailMessage: MailMessage?): Boolean {
            return mailMessage != null && mailMessage.mailType != null && mailMessage.mailType == MailMessage.Type.MEETING_CANCELLATION
        }

        private fun wrappingLabel(s1: String?): Label {
            val label = Label(s1)
            label.isWrapText = true

            return label
        }

        private fun labelWithTooltip(s1: String?): Label {
            val label = Label(s1)
            val tooltip = Tooltip(s1)

            tooltip.isWrapText = true
            tooltip.maxWidth = 500.0

            label.tooltip = tooltip

            return label
        }

        /**
         * Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the minimum width follows the
         * preferred width and the label is not shrunk.
         */
        private fun <T : Region> noMinWidth(region: T): T {
            region.minWidth = Double.NEGATIVE_INFINITY
            return region
        }
    }

    fun onQuickReply(actionEvent: ActionEvent) {
        textAreaQuickReply.text =""
        DialogUtils.setNodeVisible(paneQuickReply, true)
        textAreaQuickReply.requestFocus()
    }

    /**
     * Sends on a separate thread behind a wait overlay. On success a checkmark shows for 2 seconds
     * and then the quick reply pane closes. On failure the overlay is hidden and the pane stays
     * open.
     */
    fun onQuickSend(actionEvent: ActionEvent) {
        panePleaseWait.isVisible = true
        vBoxPleaseWait.isVisible = true
        val th = Thread(Runnable {
            try {
                MailManager.sendQuickReply(tableViewEmails.selectionModel.selectedItem, textAreaQuickReply.text)
                Platform.runLater {
                    vBoxPleaseWait.isVisible = false
                    imageViewCheckmark.isVisible = true
                    TimerScheduler.scheduleDelayed(this, {
                        Platform.runLater {
                            imageViewCheckmark.isVisible = false
                            panePleaseWait.isVisible = false
                            DialogUtils.setNodeVisible(paneQuickReply, false)
                        }
                    }, 2000)
                }

            } catch (e1: Exception) {
                DialogUtils.showError("Quick Send", e1)
                Platform.runLater {
                    panePleaseWait.isVisible = false
                }
            }
        })
        th.start()
    }

    fun onQuickDiscard(actionEvent: ActionEvent) {
        DialogUtils.setNodeVisible(paneQuickReply, false)
    }

    fun onReply(actionEvent: ActionEvent) {

        MailComposerHelper.openReply(tableViewEmails.selectionModel.selectedItem, programSettings, false)
    }

    fun onReplyAll(actionEvent: ActionEvent) {

        MailComposerHelper.openReply(tableViewEmails.selectionModel.selectedItem, programSettings, true)
    }

    fun onForward(actionEvent: ActionEvent) {
        // Requires a selected row. The cast throws when nothing is selected.
        val selectedItem = tableViewEmails.selectionModel.selectedItem as MailMessage
        AppUtils.openForwardMail(programSettings, selectedItem, selectedItem.fkMailAccount, true)
    }

    fun onForwardWithoutImages(actionEvent: ActionEvent) {
        val selectedItem = tableViewEmails.selectionModel.selectedItem as MailMessage
        AppUtils.openForwardMail(programSettings, selectedItem, selectedItem.fkMailAccount, false)
    }

    fun onReplySend(actionEvent: ActionEvent) {
        MailManager.sendQuickReply(tableViewEmails.selectionModel.selectedItem, htmlEditor.htmlText)
        DialogUtils.setNodeVisible(paneHtmlEditor, false)
    }

    fun onReplyCancel(actionEvent: ActionEvent) {
        DialogUtils.setNodeVisible(paneHtmlEditor, false)
    }

    fun onStructure(actionEvent: ActionEvent) {

        DialogUtils.openDialog<Any>(selectedMessage!!.subject,
                "/com/prilelia/desktop/controller/mailstructure.fxml", programSettings,
                MailStructureControllerConfigurer(this), true)
    }

    fun onActions(actionEvent: ActionEvent) {

    }

    fun onPrint(actionEvent: ActionEvent) {
        try {
            MailPrinter.printMail(selectedMessage!!,
                     buttonPrint.scene.window, programSettings)
        } catch (e: ConfigException) {
            e.printStackTrace()
            DialogUtils.showError(programSettings.bundle.getString("noprintererror"), programSettings.bundle, null)
        }
    }

    /**
     * Exports the current message as .eml through its account's sync adapter, behind a progress
     * dialog. An IOException is shown as an error.
     */
    fun onSave(actionEvent: ActionEvent) {
        val chooser = FileChooserDialog()
        chooser.lastDirectoryKey = "emailsaveemldir"
        chooser.setDialogTitle(programSettings.bundle.getString("save"))
        chooser.fileChooser.extensionFilters.add(ExtensionFilter(programSettings.bundle.getString("emlfile") + " (*.eml)", "*.eml"))
        val file = chooser.saveFile(buttonSave.scene.window)
        if (file != null) {
            FxUtils.runWithProgress(programSettings, programSettings.bundle.getString("savingDots"), ContactTextUtils.formatMessage(programSettings.bundle.getString("savingFile"), file.name), buttonSave.scene.window,
                    { _, _ ->
                        try {
                            val out = FileOutputStream(file)
                            val mailMessage = currentMessage
                            val mailAccount = MailManager.mailStorage.accountStore.getByPk(mailMessage!!.fkMailAccount)
                            val syncAdapter = MailManager.getSyncAdapterFor(mailAccount!!)
                            syncAdapter.exportMessage(mailMessage, out)
                            out.close()
                        } catch (e1: IOException) {
                            e1.printStackTrace()
                            DialogUtils.showError("Email View Save", e1)
                        } })


        }
    }
}
