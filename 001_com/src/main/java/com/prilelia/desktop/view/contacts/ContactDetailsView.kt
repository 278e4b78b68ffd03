/*
 * Builds a read-only detail pane for one contact. The constructor fills the header (photo, name,
 * edit and delete buttons) and then appends one section per kind of contact data to paneRows,
 * skipping any section that has no data. Most rows get a handler built from their value, some with
 * an action lambda: dial the number, compose an email, open a URL, open the address location or
 * jump to a calendar day. The buttonsVisible flag is shared by the constructor, setShowButtons and
 * onPopOut, which rebuilds the same ContactDetails in its own window. The companion holds address
 * formatting and calendar navigation for those handlers.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.foundation.CopyableNodeHandler
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.LeftClickHandler
import com.prilelia.desktop.foundation.ResultCallback
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.ViewLifecycle
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.network.PhoneDialer
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.ContactEventLoader
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.custom.BasePaneRowsVBox
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Collections
import javafx.geometry.Insets
import javafx.geometry.Side
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Cursor
import javafx.scene.control.Button
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.shape.Circle
import javafx.scene.web.WebView
import org.apache.commons.lang.StringUtils

/**
 * Every list in ContactDetails may be null; each is read with orEmpty or a safe call, so a missing
 * list just leaves its section out.
 */
open class ContactDetailsView(private val entry: ContactDetails, private val context: LayoutContext) : BasePaneRowsVBox(context.bundle), ViewLifecycle {
    final override fun getXMLFilename() = "/com/prilelia/desktop/controller/contactdetails.fxml"

    lateinit var imageContact: ImageView
    lateinit var labelName: Label
    lateinit var buttonEdit: Button
    lateinit var buttonDelete: Button
    lateinit var buttonMenu: ImageView
    lateinit var imageViewPopOut: ImageView

    /**
     * This initializer runs before the init block, so the flag is still true throughout
     * construction; setShowButtons changes it later and onPopOut copies it to the new window.
     */
    private var buttonsVisible = true

    /**
     * Lets callers pass a bare Contact, which is wrapped with ContactDetails.createLazy before the
     * primary constructor runs.
     */
    constructor(item: Contact, programSettings: LayoutContext): this(ContactDetails.createLazy(item), programSettings)

    /**
     * Every lateinit view field is read here, so each must already be assigned when this block
     * runs. Sections are added to paneRows in the order written below, which is their order on
     * screen.
     */
    init {
        val bundle = context.bundle
        val contact = entry.contact

        // Without a photo the image view is both hidden and unmanaged, so it also takes no layout
        // space.
        val photoImage = ContactManager.getContactImage(contact)
        if (photoImage != null) {
            imageContact.image = photoImage
        } else {
            imageContact.isVisible = false
            imageContact.isManaged = false
        }
        // The clip is a circle inscribed in the image box: with fitWidth and fitHeight of 80 the
        // centre is (40, 40) and the radius is 40, so a square photo shows as round.
        imageContact.clip = Circle(imageContact.fitWidth / 2.0, imageContact.fitHeight / 2.0, imageContact.fitWidth / 2.0)

        // The name falls back from fileAs to displayName to title, moving on whenever a value is
        // null, empty or whitespace.
        labelName.text = StringUtils.defaultIfBlank(contact.fileAs, StringUtils.defaultIfBlank(contact.displayName, contact.title))

        // If no account matches fkAccount, edit and delete both stay hidden; otherwise both follow
        // isSupportsEditingContacts.
        val account = context.database.getAccountByPk(contact.fkAccount)
        if (account != null && buttonsVisible) {
            DialogUtils.setNodeVisible(buttonDelete, account.isSupportsEditingContacts)
            DialogUtils.setNodeVisible(buttonEdit, account.isSupportsEditingContacts)
        } else {
            DialogUtils.setNodeVisible(buttonDelete, false)
            DialogUtils.setNodeVisible(buttonEdit, false)
        }

        // Each non-empty organization gets its own heading and five rows; empty ones are skipped
        // entirely.
        for (item in entry.organizations.orEmpty()) {
            if (!item.isEmpty) {
                paneRows.addBoldLabel(bundle.getString("organization"))
                paneRows.addOptionalLinkRow(bundle.getString("department"), item.orgDepartment, MAX_WIDTH_CONTENT, CopyableNodeHandler(null, vboxScrollpane, item.orgDepartment, bundle))
                paneRows.addOptionalLinkRow(bundle.getString("jobdescription"), item.orgJobDescription, MAX_WIDTH_CONTENT, CopyableNodeHandler(null, vboxScrollpane, item.orgJobDescription, bundle))
                paneRows.addOptionalLinkRow(bundle.getString("name"), item.orgName, MAX_WIDTH_CONTENT, CopyableNodeHandler(null, vboxScrollpane, item.orgName, bundle))
                paneRows.addOptionalLinkRow(bundle.getString("symbol"), item.orgSymbol, MAX_WIDTH_CONTENT, CopyableNodeHandler(null, vboxScrollpane, item.orgSymbol, bundle))
                paneRows.addOptionalLinkRow(bundle.getString("contacttitle"), item.orgTitle, MAX_WIDTH_CONTENT, CopyableNodeHandler(null, vboxScrollpane, item.orgTitle, bundle))
            }
        }

        val phoneNumbers = entry.phoneNumbers.orEmpty()
        if (phoneNumbers.isNotEmpty()) {
            paneRows.addBoldLabel(bundle.getString("phone"))
            // The fifth argument is true only when there are two or more numbers and this one is
            // prim, so a single number is never marked. Emails, websites, IMs and addresses use
            // the same rule.
            phoneNumbers.forEach { item ->
                paneRows.addKeyValueRow(
                    item.getRelLabel(bundle),
                    item.text,
                    LeftClickHandler(null, vboxScrollpane, item.text, bundle) { PhoneDialer.dial(item.text, context) },
                    null,
                    phoneNumbers.size > 1 && item.prim,
                    MAX_WIDTH_CONTENT,
                    false
                )
            }
        }

        val emails = entry.emails.orEmpty()
        if (emails.isNotEmpty()) {
            paneRows.addBoldLabel(bundle.getString("email"))
            emails.forEach { item ->
                paneRows.addKeyValueRow(
                    item.getRelLabel(bundle),
                    item.address,
                    LeftClickHandler(null, vboxScrollpane, item.address, bundle) { Browser.createEmail(item.address, context) },
                    null,
                    emails.size > 1 && item.prim,
                    MAX_WIDTH_CONTENT,
                    false
                )
            }
        }

        val websites = entry.websites.orEmpty()
        if (websites.isNotEmpty()) {
            paneRows.addBoldLabel(bundle.getString("websites"))
            // URI.create runs only when the row is clicked, and it throws IllegalArgumentException
            // at that point if href is not a valid URI.
            websites.forEach { item ->
                paneRows.addKeyValueRow(
                    item.getRelLabel(bundle),
                    item.href,
                    LeftClickHandler(null, vboxScrollpane, item.href, bundle) { Browser.openURLWithSystemBrowser(URI.create(item.href)) },
                    null,
                    websites.size > 1 && item.prim,
                    MAX_WIDTH_CONTENT,
                    false
                )
            }
        }

        val instantMessengers = entry.instantMessengers.orEmpty()
        if (instantMessengers.isNotEmpty()) {
            // The heading is plural only when there are two or more entries.
            paneRows.addBoldLabel(if (instantMessengers.size > 1) "IMs" else "IM")
            instantMessengers.forEach { item ->
                paneRows.addLinkRow(item.getRelLabel(bundle), item.address, instantMessengers.size > 1 && item.prim, MAX_WIDTH_CONTENT, CopyableNodeHandler(null, vboxScrollpane, item.address, bundle))
            }
        }

        val postalAddresses = entry.postalAddresses.orEmpty()
        if (postalAddresses.isNotEmpty()) {
            paneRows.addBoldLabel(if (postalAddresses.size > 1) bundle.getString("addresses") else bundle.getString("address"))
            postalAddresses.forEach { item ->
                val relLabel = item.getRelLabel(bundle)
                // The address is formatted once for the row text, and again inside each click
                // handler.
                val formattedAddress = formatAddress(item)
                // Blank text produces no row and no click handling. For example, if the setting is
                // not 1 and every address field is empty, the fallback builds "\n\n", which counts
                // as blank.
                val hBox = if (!StringUtils.isBlank(formattedAddress)) {
                    val box = paneRows.addKeyValueRow(
                        relLabel,
                        formattedAddress,
                        null,
                        null,
                        postalAddresses.size > 1 && item.prim,
                        MAX_WIDTH_CONTENT,
                        false
                    )
                    box
                } else {
                    null
                }
                if (hBox != null) {
                    hBox.cursor = Cursor.HAND
                    // A primary click passes the address to Browser.openLocation on one line, with
                    // newlines turned into ", ": "S\nP C\n" becomes "S, P C, ". A secondary click
                    // shows a one-item menu that copies the multi-line form.
                    hBox.setOnMouseClicked { mouseEvent ->
                        if (mouseEvent.button == MouseButton.PRIMARY) {
                            Browser.openLocation(StringUtils.replace(formatAddress(item), "\n", ", "))
                        } else if (mouseEvent.button == MouseButton.SECONDARY) {
                            val cm = ContextMenu(MenuItem(context.bundle.getString("copy")).apply { this.onAction = EventHandler {
                                DialogUtils.copyToClipboard(formatAddress(item)) } })
                            cm.show(vboxScrollpane, mouseEvent.screenX, mouseEvent.screenY)
                        }
                    }
                }
            }
        }

        val events = entry.events.orEmpty()
        // The events heading appears if there is a birthday, any events, or both; the birthday row
        // always comes first.
        if (!StringUtils.isBlank(contact.birthday) || events.isNotEmpty()) {
            paneRows.addBoldLabel(bundle.getString("events"))
            if (!StringUtils.isBlank(contact.birthday)) {
                // The shown text comes from formatBirthday, while the click handler passes the raw
                // date string to openCalendarDay.
                val qbb = ContactEventLoader.formatBirthday(context.database, contact.birthday)
                paneRows.addClickableRow(bundle.getString("birthday"), qbb, LeftClickHandler(null, vboxScrollpane, qbb, bundle) {
                    openCalendarDay(contact.birthday, context)
                })
            }
            events.forEach { item ->
                val qbb = ContactEventLoader.formatBirthday(context.database, item.whenEvent)
                paneRows.addClickableRow(item.getRelLabel(bundle), qbb, LeftClickHandler(null, vboxScrollpane, qbb, bundle) {
                    openCalendarDay(item.whenEvent, context)
                })
            }
        }

        val relations = entry.relations.orEmpty()
        if (relations.isNotEmpty()) {
            paneRows.addBoldLabel(bundle.getString("relations"))
            relations.forEach { item ->
                val label = if (item.rel != null && !StringUtils.equals(item.rel, "other")) ContactRelation.getRelLabel(bundle, item.rel) else item.label
                paneRows.addLinkRow(
                    label,
                    item.text,
                    false,
                    MAX_WIDTH_CONTENT,
                    CopyableNodeHandler(null, vboxScrollpane, item.text, bundle)
                )
            }
        }

        val groups = entry.groups.orEmpty()
        if (groups.isNotEmpty()) {
            // Group names are joined with ", " on one row, so [A, B] becomes "A, B".
            val sb = StringBuilder()
            groups.forEach { item ->
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(item)
            }
            val hBox = paneRows.addKeyValueRow(
                bundle.getString("groups"),
                sb.toString(),
                CopyableNodeHandler(null, vboxScrollpane, sb.toString(), bundle),
                null,
                false,
                MAX_WIDTH_CONTENT,
                true
            )
            // The top margin of 16 sets the groups row apart from the sections above it.
            VBox.setMargin(hBox, Insets(16.0, 0.0, 0.0, 0.0))
        }

        // User-defined fields have no heading and appear as plain key/value rows.
        entry.userDefinedFields?.forEach { item ->
            paneRows.addKeyValueRow(
                item.keyname,
                item.valuecontent,
                CopyableNodeHandler(null, vboxScrollpane, item.valuecontent, bundle),
                null,
                false,
                MAX_WIDTH_CONTENT,
                false
            )
        }

        if (!StringUtils.isBlank(contact.content)) {
            // The check is a case-sensitive prefix test for "<html>"; any other content is shown
            // as plain text.
            if (contact.content.startsWith("<html>")) {
                val key = bundle.getString("notes")
                val contentNodeHandler = CopyableNodeHandler(null, vboxScrollpane, contact.content, bundle)
                val notesRow = HBox(5.0)
                notesRow.children += Label(key).apply {
                    minWidth = 100.0
                }
                val webView = WebView()
                // JavaScript is turned off so scripts inside the stored note do not run when it is
                // loaded.
                webView.engine.isJavaScriptEnabled = false
                webView.engine.loadContent(contact.content)
                webView.maxWidth = MAX_WIDTH_CONTENT.toDouble()
                notesRow.children += webView
                webView.cursor = Cursor.HAND
                webView.setOnMouseClicked(contentNodeHandler)
                // The notes row is placed with addNodeAt at index 0 instead of being appended like
                // the other rows.
                paneRows.addNodeAt(notesRow, null, 0)
            } else {
                paneRows.addKeyValueRow(
                    bundle.getString("notes"),
                    contact.content,
                    CopyableNodeHandler(null, vboxScrollpane, contact.content, bundle),
                    null,
                    false,
                    MAX_WIDTH_CONTENT,
                    false
                )
            }
        }

        // The account name is shown only when there is more than one sync contact account and the
        // account lookup found a match.
        if (AccountManager.getInstance(bundle).syncContactAccounts.size > 1 && account != null) {
            paneRows.addKeyValueRow(bundle.getString("account"), account.displayName, null, null, false, MAX_WIDTH_CONTENT, false)
        }
    }

    override fun leaveView() {
        // nop
    }

    /**
     * This view never blocks closing; the callback is answered true at once.
     */
    override fun canBeClosed(y: ResultCallback<Boolean>) {
        y.finished(true)
    }

    override fun setIsInPopUpWindow(inPopupWindow: Boolean) {
        // nop
    }

    open fun onEdit(event: ActionEvent) {
        context.actions.openContact(entry)
    }

    open fun onDelete(event: ActionEvent) {
        // The single contact is passed as a one-element ObservableListWrapper around a singleton
        // list.
        context.actions.deleteContacts(ObservableListWrapper(Collections.singletonList(entry.contact)))
    }

    /**
     * Both menu entries export only this contact, and the menu opens below buttonMenu.
     */
    open fun onMenu() {
        val contextMenu = ContextMenu()

        contextMenu.items += MenuItem(context.bundle.getString("savevcf")).apply { onAction = EventHandler {
            AppUtils.exportVcf(listOf(entry.contact), context)
        } }
        contextMenu.items += MenuItem(context.bundle.getString("savecsv")).apply { onAction = EventHandler {
            AppUtils.exportCsv(listOf(entry.contact), context)
        } }

        contextMenu.show(buttonMenu, Side.BOTTOM, 0.00, 0.00)
    }

    open fun onPopOut() {
        // The new window shows a fresh view of the same entry. Its constructor starts with the
        // buttons visible, so a hidden state has to be copied over explicitly.
        val pane = ContactDetailsView(entry, context)
        if (!buttonsVisible) {
            pane.setShowButtons(false)
        }
        // The copy hides its own pop-out icon, so it cannot be popped out again.
        pane.imageViewPopOut.isVisible = false

        val location = localToScreen(0.0, 0.0)
        // The window opens at this view's screen position with the same width; the height is
        // capped, so 720 becomes 500 while 300 stays 300.
        Utils.openWindow(pane, entry.contact.displayName, location.x, location.y, width, height.coerceAtMost(500.0), context)
    }

    /**
     * Sets both buttons from the flag alone, without checking the account again, and stores the
     * flag for onPopOut.
     */
    open fun setShowButtons(showButtons: Boolean) {
        buttonsVisible = showButtons
        if (buttonsVisible) {
            DialogUtils.setNodeVisible(buttonDelete, true)
            DialogUtils.setNodeVisible(buttonEdit, true)
        } else {
            DialogUtils.setNodeVisible(buttonDelete, false)
            DialogUtils.setNodeVisible(buttonEdit, false)
        }
    }


    companion object {
        const val MAX_WIDTH_CONTENT = 300
        /**
         * Chooses, in order: AppUtils formatting when the contactsadrformat setting is 1, then a
         * non-blank formattedAddress, then a text built from the fields. From street S, postcode P
         * and city C with no region or country, it builds "S\nP C\n".
         */
        private fun formatAddress(address: ContactStructuredPostalAddress): String? {
            // The setting defaults to 0 when it is not set.
            return if (PropertyUtils.getIntegerProperty("contactsadrformat", 0) == 1) {
                AppUtils.formatPostalAddress(address)
            } else if (!StringUtils.isBlank(address.formattedAddress)) {
                address.formattedAddress
            } else {
                val sb = StringBuilder()
                sb.append(StringUtils.defaultString(address.street)).append("\n")
                if (!StringUtils.isBlank(address.postcode)) {
                    sb.append(StringUtils.defaultString(address.postcode)).append(" ")
                }
                sb.append(StringUtils.defaultString(address.city)).append("\n")
                if (!StringUtils.isBlank(address.region)) {
                    sb.append(address.region).append("\n")
                }
                if (!StringUtils.isBlank(address.country)) {
                    sb.append(address.country).append("\n")
                }
                sb.toString()
            }
        }

        /**
         * The date string is parsed as yyyy-MM-dd in the database's time zone before navigating to
         * that date.
         */
        private fun openCalendarDay(s: String, context: LayoutContext) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd").apply {
                timeZone = context.database.timeZone
            }
            context.actions.navigateToDate(ContactEventLoader.parseEventDate(dateFormat, s), true)
        }
    }
}
