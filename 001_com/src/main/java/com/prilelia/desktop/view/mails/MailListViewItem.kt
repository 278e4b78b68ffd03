/*
 * Drives one row of a mail list loaded from FXML. setData stores a message, its thread, labels,
 * account index and an optional filter label, then updateView fills in the sender, subject, date,
 * label bar, status shapes, icons and style classes. After that, two listeners keep the row
 * current: one on the shared thread cache reloads the row when a changed id pair matches its mail
 * or thread id, and one bound to the message's own change listeners reacts to label, flag,
 * deletion and upload changes. setData must run before updateView, because updateView dereferences
 * layoutSettings with !!.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ListenerBinding
import com.prilelia.desktop.foundation.ValueListener
import com.prilelia.desktop.model.createAdjustedIcon
import com.prilelia.desktop.model.loadIconImage
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailRepository
import com.prilelia.desktop.network.mail.StringPair
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.fxml.Initializable
import javafx.geometry.Insets
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.shape.Shape
import javafx.scene.text.Font
import javafx.scene.text.FontWeight

public open class MailListViewItem : Initializable {
    @FXML
    public lateinit var labelSender : Label

    @FXML
    public lateinit var labelDateTime : Label

    @FXML
    public lateinit var stackPaneSubject : Pane

    @FXML
    public lateinit var hBoxLabels : HBox

    /**
     * Unlike the lateinit fields, these injected nodes are nullable, so a layout without them
     * still loads; most uses go through ?. or let.
     */
    @FXML
    public var stackPaneUnread : StackPane? = null

    @FXML
    public var shapeFlagged : Shape? = null

    @FXML
    public var shapeUnread : Shape? = null

    @FXML
    public var shapeForwarded : Shape? = null

    @FXML
    public var shapeAnswered : Shape? = null

    @FXML
    public var imageViewForwarded : ImageView? = null

    @FXML
    public var imageViewAnswered : ImageView? = null

    @FXML
    public lateinit var rootView: Pane

    @FXML
    public var vBoxLabels: VBox? = null

    @FXML
    public lateinit var paneStatusIcons: Pane

    internal var layoutSettings: LayoutContext? = null

    internal var mailMessage: MailMessage? = null

    private var mailThread: MailThread? = null

    private var mailLabels : List<MailLabel> = emptyList()

    /**
     * Account index, compared with fkMailAccount and passed to findByMailId when the row reloads.
     */
    private var mailIndex : Int? = null

    /**
     * The label the list is filtered by; MailRepository.labelsFor turns it into the labels a
     * message must still carry to stay listed.
     */
    private var filterLabel : MailLabel? = null

    public var mailListView : MailListView? = null

    public var allowInteraction: Boolean = true

    public var allowInteractionSingleClick: Boolean = true

    private var listCallback : MailListItemRemover? = null

    companion object {
        internal var loaderCache: ObjectPool2<Pair<FXMLLoader, Pane>>? = null
        internal var loaderCacheSecond: ObjectPool2<Pair<FXMLLoader, Pane>>? = null
        internal var loaderCacheThird: ObjectPool2<Pair<FXMLLoader, Pane>>? = null

        /**
         * In each pair, first is compared with the message's mailId and second with its threadId;
         * a match on either reloads the row.
         */
        private fun onMailsChanged(item: MailListViewItem, rs: Array<out StringPair>) {
            for (r in rs) {
                if (item.mailMessage?.mailId?.equals(r.first) == true) {
                    item.reloadThread()
                }

                if (item.mailMessage?.threadId?.equals(r.second) == true) {
                    item.reloadThread()
                }
            }
        }

        /**
         * Runs once for each change type the bound message reports, in the order given.
         */
        private fun onChangeTypes(item: MailListViewItem, changeTypes: Array<out MailMessage.ChangeType>) {
            for (changeType in changeTypes) {
                when (changeType) {
                    MailMessage.ChangeType.LABELS,
                    MailMessage.ChangeType.FLAGS -> {
                        // Reload labels
                        item.loadLabels()

                        // Check whether the mail message should stay or go away
                        val labelsToCheck = MailRepository.labelsFor(item.filterLabel)

                        // Example: if labelsFor gives labels A and B but the reloaded labels are
                        // only C, none match, so the callback is asked to remove this message.
                        // With no callback set, the row simply stays.
                        val mailMessageCheck = item.mailMessage
                        if (mailMessageCheck != null &&
                                !labelsToCheck.any { item.mailLabels.contains(it) }) {
                            item.listCallback?.removeListItem(mailMessageCheck)
                        }

                        // Runs even after a removal request, so the row still shows the new labels
                        // and flags.
                        item.updateView()
                    }
                    MailMessage.ChangeType.DELETED -> {
                        // Only the sender text changes; subject, date and icons keep their old
                        // values.
                        item.labelSender.text = "Deleted..."
                    }
                    MailMessage.ChangeType.NEEDSUPLOAD -> {
                        // With no message, continue moves on to the next change type instead of
                        // leaving the loop.
                        val needsUpload = item.mailMessage?.needsUpload ?: continue
                        DialogUtils.toggleStyleClass(
                            needsUpload,
                            "mail-needsupload",
                            item.rootView
                        )
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Property initializers run in declaration order, so this listener already exists when the
     * init block below registers it.
     */
    private val mailUpdateListener = ValueListener<StringPair> { onMailsChanged(this, it) }

    private val changeTypeListener: ListenerBinding<MailMessage.ChangeType>

    init {
        // Registered at construction on the shared thread cache, so every item built gets every
        // thread change, whether or not setData has run.
        MailManager.getMailStorage().threads.cache.addListener(mailUpdateListener)

        // The binding starts with no source; updateView points it at the current message's change
        // listeners.
        changeTypeListener = ListenerBinding<MailMessage.ChangeType>(
            ValueListener<MailMessage.ChangeType> { onChangeTypes(this, it) }
        )
    }

    /**
     * FXMLLoader calls this after injecting the fields; each handler gets this item so it can
     * reach the row's message.
     */
    override fun initialize(location: URL?, resources: ResourceBundle?) {
        shapeFlagged?.setOnMouseClicked(MailFlaggedToggleHandler(this))
        stackPaneUnread?.setOnMouseClicked(MailSeenToggleHandler(this))
        rootView.setOnMouseClicked(MailItemClickHandler(this))
    }

    /**
     * Stores everything before a single refresh, so updateView sees a consistent set of fields.
     */
    public fun setData(mailMessage: MailMessage?,
                       labelsForMessage: List<MailLabel>,
                       programSettings: LayoutContext,
                       item: MailThread,
                       index: Int,
                       label: MailLabel? = null,
                       listCallback: MailListItemRemover? = null
    ) {
        this.mailMessage = mailMessage
        this.mailThread = item
        this.layoutSettings = programSettings
        this.mailLabels = labelsForMessage
        this.mailIndex = index
        this.filterLabel = label
        this.listCallback = listCallback

        updateView()
    }

    internal fun updateView() {
        // The sender is refreshed only when the layout context has a resource bundle, since the
        // "to" prefix comes from it.
        layoutSettings?.bundle?.let { updateSender(it) }
        updateSubject()
        updateDateTime()

        // layoutSettings!! throws if setData has not run yet.
        MailLabelBar(mailLabels, mailMessage, hBoxLabels, filterLabel, layoutSettings!!, true)

        shapeFlagged?.let { DialogUtils.setNodeVisible(it, mailMessage?.flagged ?: false) }

        // A null message counts as seen, so the unread shape stays hidden.
        shapeUnread?.let { DialogUtils.setNodeVisible(it, !(mailMessage?.seen ?: true)) }


        // The icon image loads only when the flag is set; otherwise the view is hidden.
        if (mailMessage?.answered == true) {
            imageViewAnswered?.let {
                it.image = loadIconImage("answered.png")
                DialogUtils.setNodeVisible(imageViewAnswered, true)
            }
        } else
            DialogUtils.setNodeVisible(imageViewAnswered, false)


        if (mailMessage?.forwarded == true) {
            imageViewForwarded?.let {
                it.image = loadIconImage("forwarded.png")
                DialogUtils.setNodeVisible(imageViewForwarded, true)
            }
        } else
            DialogUtils.setNodeVisible(imageViewForwarded, false)

        // Cleared on every update so repeated refreshes do not stack attachment icons.
        paneStatusIcons.children.clear()
        mailMessage?.let {
            if (it.isHasAttachments) {
                paneStatusIcons.children.add(createAdjustedIcon("_0093_attach.png", null, 16))
            }

            DialogUtils.toggleStyleClass(it.isContentDownloaded, "content-downloaded", rootView)

            DialogUtils.toggleStyleClass(it.needsUpload, "mail-needsupload", rootView)

            DialogUtils.toggleStyleClass(it.flagged, "mail-flagged", rootView)

            DialogUtils.toggleStyleClass(it.seen, "mail-seen", rootView)

            // mail-seen and mail-not-seen are toggled from opposite values, so exactly one of them
            // applies.
            DialogUtils.toggleStyleClass(!it.seen, "mail-not-seen", rootView)

            // Re-pointed on every update, because reloadThread can replace mailMessage with a
            // fresh instance.
            changeTypeListener.setSource(it._changedListeners)
        }
    }

    protected open fun updateSubject() {
        // Only the size from this font spec is used below.
        val subjectFont = PropertyUtils.getFontSpecProperty("emailsubfont", "16:0:Normal:Roboto")
        // When emailsreadbold is true, every subject is bold in the default family whatever its
        // seen state. Otherwise seen mail uses fontNameAlt, while unseen mail or a null message
        // uses fontNameLight.
        val font =
            if (PropertyUtils.getBooleanPropertyOrDefault("emailsreadbold", false))
                Font.font(
                    Font.getDefault().family,
                    FontWeight.BOLD,
                    subjectFont.size.toDouble()
                )
            else
                Font(if (mailMessage?.seen ?: false)
                    AppUtils.fontNameAlt
                else
                    AppUtils.fontNameLight, subjectFont.size.toDouble())

        stackPaneSubject.children.setAll(
            DialogUtils.createTextRegion(
                mailMessage?.subject ?: "",
                font,
                null,
                false,
                true
            )
        )
    }

    protected open fun updateDateTime() {
        // internalDate takes priority; mailDateAsDate is used only when it is null.
        val date = mailMessage?.internalDate ?: mailMessage?.mailDateAsDate

        if (date != null) {
            // The date and time are formatted separately with the database's formats and joined by
            // a space.
            labelDateTime.text = "" +
                    layoutSettings?.database?.dateFormat?.format(date) +
                    " " +
                    layoutSettings?.database?.getTimeFormat()?.format(date)
        } else
            labelDateTime.text = ""
    }

    protected open fun updateSender(resourceBundle: ResourceBundle) {
        // For mail sent from one of the user's own addresses, the row shows the localized "to" and
        // the recipients instead of the sender.
        if (MailManager.getMailStorage().isOwnAddress( mailMessage?.mailFrom))
            labelSender.text = resourceBundle.getString("to") + " " + AppUtils.formatEmailAddressesPlain( mailMessage?.mailTo)
        else
            labelSender.text = AppUtils.formatEmailAddresses(mailMessage?.mailFrom)
    }

    private fun loadLabels() {
        mailLabels = MailManager.getMailStorage().labelMessages.getMessageLabels(mailMessage)
    }

    private fun reloadThread() {
        // If any of the three is missing, nothing happens, and the row keeps showing its old data.
        if (mailIndex != null && mailMessage != null && mailThread != null) {
            val mailMessageCache = MailManager.getMailStorage().messages
            // The message is looked up again by account index and mailId, so the row picks up the
            // cache's current copy.
            mailMessage = mailMessageCache.findByMailId(mailIndex!!, mailMessage!!.mailId)
            // This becomes null when the old thread has no threadId or no thread matches, and
            // after that later reloads do nothing.
            mailThread = mailThread!!.threadId?.let { threadId ->
                MailManager.getMailStorage().threads.items.filter { mailIndex == it.fkMailAccount && it.threadId == threadId }.firstOrNull()
            }

            loadLabels()

            updateView()
        }
    }

    /**
     * Has an effect only when both the unread pane and the label box exist. It hides the pane and
     * sets only the label box's left padding to zero.
     */
    public fun removeLeftSpace() {
        // If not available: return
        stackPaneUnread?.let {
            vBoxLabels?.let {vBox ->
                DialogUtils.setNodeVisible(it, false)
                vBox.padding = Insets(vBox.padding.top, vBox.padding.right, vBox.padding.bottom, 0.0)
            }
        }
    }

    /**
     * Every call adds another label with the exception text to vBoxLabels; earlier ones are not
     * removed.
     */
    public fun showError(exception: Throwable) {
        labelSender.text = "Error loading email:"
        vBoxLabels?.children?.add(Label(exception.toString()))
        labelDateTime.text = ""
    }


}
