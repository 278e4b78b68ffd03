/*
 * Shows recipient addresses as removable chips in hBox, placed ahead of its last child, while
 * textField takes typing. Typed text with '@' becomes chips once it ends in a separator or the
 * field loses focus. Suggestion completions add contact or group addresses, and a blank completion
 * opens a directory search. setText splits a string into chips, and text joins them back.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.ContactTarget
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ResultCallback
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.contacts.ContactsHelper
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.contacts.SearchGALController
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.application.Platform
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Control
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.layout.HBox
import javax.mail.internet.InternetAddress
import org.apache.commons.lang.StringUtils

class MultiAutocompleteField(val hBox: HBox, val textField: TextField, val programSettings: LayoutContext) : Control() {

    /**
     * The text listener shifts values through these, so lastEnteredText2 holds the field text from
     * before the latest edit, and the search dialog is seeded from it.
     */
    var lastEnteredText: String? = null
    var lastEnteredText2: String? = null

    private fun addContactEmail(email: ContactEmail) {
        ContactTextUtils.contactEmailStringConverter().toString(email)
        resetInput(true)
    }

    /**
     * Clearing fires the text listener with "", which has no '@' and converts nothing. Focusing is
     * deferred with runLater.
     */
    private fun resetInput(focusInputField: Boolean) {
        textField.text = ""
        if (focusInputField) {
            Platform.runLater {
                focusTextField()
            }
        }
    }

    /**
     * Builds one chip from a label and a small close button, kept out of focus traversal. A blank
     * address gets no tooltip, action or click handler.
     */
    private fun addAddressChip(address: String) {
        val element = HBox()
        element.alignment = Pos.CENTER_LEFT

        val label = Label(address)
        if (!StringUtils.isBlank(address)) {
            label.tooltip = Tooltip(address)
            DialogUtils.installLabelAction(label, programSettings,
                AutocompleteSuggestionAction(this, element)
            )
            label.setOnMouseClicked(EmailLabelMouseHandler(address, label, this))
        }
        element.children.add(label)
        val clearButton = CloseButtonViewSmall()
        clearButton.padding = Insets(5.0)
        clearButton.setOnMouseClicked(RemoveChipHandler(this, element))
        element.children.add(clearButton)
        element.styleClass.add("emailelement")
        element.isFocusTraversable = false

        HBox.setMargin(element, Insets(1.0, 2.0, 1.0, 2.0))

        // Inserting before the last child keeps that child last. If hBox is empty, index -1 throws
        // IndexOutOfBoundsException.
        hBox.children.add(hBox.children.size - 1, element)
    }

    fun setText(s: String) {
        // Remove all email addresses to set new ones
        if (hBox.children.size > 1) {
            hBox.children.remove(0, hBox.children.size - 1)
        }
        // Remove existing text
        textField.text = ""

        var input = s
        var commaIndex = 0

        while (input.isNotEmpty()) {
            try {
                // Get commaIndex for email addresses containing ",", e.g. display names like "test, test" in front of the address
                val separatorIndex = StringUtils.indexOfAny((input.substring(commaIndex) + "1"), " ,")
                if (separatorIndex == -1) {
                    commaIndex = input.length
                } else {
                    commaIndex = separatorIndex + commaIndex + 1
                }
                var substring = input.substring(0, commaIndex).trim(' ', ',')

                // A fully quoted prefix, such as a display name, is extended once more to the next
                // separator before parsing.
                if (substring.startsWith("\"") && substring.endsWith("\"")) {
                    val quotedSeparatorIndex = StringUtils.indexOfAny((input.substring(commaIndex) + "1"), " ,")
                    if (quotedSeparatorIndex == -1) {
                        commaIndex = input.length
                    } else {
                        commaIndex = quotedSeparatorIndex + commaIndex + 1
                    }
                    substring = input.substring(0, commaIndex).trim(' ', ',')
                }

                // Contains no '@' - retry with the text up to the next separator.
                if (!substring.contains('@')) {
                    throw Exception()
                }

                val addresses = InternetAddress.parse(substring)

                for (address in addresses) {
                    addAddressChip(address.toString())
                }
                if (commaIndex < input.length) {
                    input = input.substring(commaIndex)
                    commaIndex = 0
                    // Next entry
                    continue
                }
            } catch (p: Exception) {
                // A parse error or a missing '@' retries with a longer prefix. Once the prefix
                // reaches the end, the leftover text goes into the field instead of a chip.
                if (commaIndex < input.length) {
                    continue
                }
                textField.text = input
                return
            }
            break
        }
    }

    val text: String
        get() {
            val array = mutableListOf<String>()
            for (node in hBox.children) {
                val hbox = node as? HBox
                val labelOrField = hbox?.children?.get(0)
                var text: String? = (labelOrField as? Label)?.text
                if (labelOrField !is Label || text == null) {
                    text = (node as? TextField)?.text ?: "" // This node is the input field
                }

                if (!StringUtils.isBlank(text)) {
                    try{
                        val address = InternetAddress(text)
                        array.add(address.toString())
                    } catch(e: Exception) {
                        // Text that is not a valid email address is kept as it is
                        array.add(text)
                    }
                }
            }
            return array.joinToString(", ")
        }

    init {
        this.hBox.alignment = Pos.CENTER_LEFT

        this.textField.onKeyPressed = AutocompleteKeyHandler(this)

        // Suggestions come from the email search factory and are shown with the group converter,
        // and the chosen entry goes to onCompletionEvent.
        val suggestionBinding = SuggestionBindingImpl(this.textField, ContactTextUtils.emailSearchFactory(this.programSettings),
            ContactTextUtils.groupStringConverter(this.programSettings.resourceBundle))

        suggestionBinding.setDelay(500.0)
        suggestionBinding.setOnCompletion {
                event -> onCompletionEvent(event)
        }

        this.textField.textProperty().addListener {_, _, newValue ->
            lastEnteredText2 = lastEnteredText
            lastEnteredText = newValue
            tryToConvertEmailAddress(newValue, false)
        }
        this.textField.focusedProperty().addListener {_, _, newValue ->
            if (!newValue)
                // Losing focus accepts text with no trailing separator, and resetInput then skips
                // refocusing, so focus is not pulled back.
                tryToConvertEmailAddress(textField.text, true)
        }
    }

    internal fun tryToConvertEmailAddress(text: String, acceptComplete: Boolean) {
        try {
            // Only convert text that contains an '@' and looks complete
            if (!text.contains('@') || !(text.endsWith(",") || text.endsWith(" ") || text.endsWith(">") || acceptComplete)) {
                return
            }

            val addresses = InternetAddress.parse(text.trim(' ', ','))

            // Add all found addresses
            for (address in addresses) {
                addAddressChip(address.toString())
            }
            resetInput(!acceptComplete)
        } catch (p: Exception) {
        }
    }


    private fun onContactEmailSelected(contactEmail: ContactEmail) {
        addAddressChip(ContactTextUtils.contactEmailStringConverter().toString(contactEmail))
        addContactEmail(contactEmail)
    }

    private fun showContactSearchResult(c: ContactDetails) {
        ContactsHelper.showEmailChooser(c, ResultCallback<ContactEmail?> { result -> result?.let { onContactEmailSelected(it) } }, this.programSettings.resourceBundle)
    }

    private fun onCompletionEvent(event: SuggestionEvent) {
        // An identity check against the blankEmail sentinel: this entry opens the directory search
        // instead of adding an address, and the field is cleared afterwards.
        if (event.completion === ContactTextUtils.blankEmail) {
            DialogUtils.openDialog(
                this.programSettings.resourceBundle.getString("searchexchangegal"),
                "/com/prilelia/desktop/controller/searchgal.fxml",
                this.programSettings,
                { controller: SearchGALController -> onSearchControllerReady(controller) },
                true
            )

            Platform.runLater { clearText() }
            return
        }

        // Any other completion must be a non-null ContactTarget, or the cast or !! throws.
        val targets = event.completion as ContactTarget?
        targets!!.email?.let { addContactEmail(it) }
        // A group expands to every email of every contact in it, one chip each, and then the field
        // is cleared and refocused.
        targets.group?.let { group ->
            val contacts = ContactManager.getInstance()!!.getContactsInGroup(group)
            for (contact in contacts) {
                val emails = ContactManager.getInstance()!!.getEmailsForContact(contact)
                for (contactEmail in emails) {
                    addAddressChip(ContactTextUtils.contactEmailStringConverter().toString(contactEmail))
                }
            }
            resetInput(true)

        }
    }

    private fun clearText() {
        this.textField.text = ""
    }

    private fun focusTextField() {
        this.textField.requestFocus()
    }


    private fun onSearchControllerReady(controller: SearchGALController) {
        controller.contactSelectedListener = com.prilelia.desktop.view.edit.ContactSelectionListener { c: ContactDetails -> showContactSearchResult(c) }
        controller.textFieldSearch.setText(lastEnteredText2)
        // The search auto-runs, deferred, only when at least three characters remain after
        // trimming. For example, "ab " trims to length 2, so the search box is only prefilled.
        if (lastEnteredText2 != null && lastEnteredText2!!.trim { it <= ' ' }.length >= 3) {
            Platform.runLater { runSearch(controller) }
        }
    }

    private fun runSearch(controller: SearchGALController) {
        controller.onSearch(null)
    }

}
