/*
 * Shows the contacts of the group chosen in a combo box, narrows them with a search field, and
 * offers a details pop-over, drag, double-click opening and context-menu actions. The init block
 * wires everything together. A change of group calls loadContacts, which saves the group and
 * subscribes a ContactGroupListUpdater on the JavaFX thread. Typing in the search field calls
 * updateFilter, which swaps the predicate of filteredContacts. Listeners handed to ContactManager
 * are held there only through weak references, so the fields updateListener and refreshCallback
 * are what keep them alive while this view lives.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.foundation.ChangeObserver2
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.network.contacts.ContactChangeListener
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.view.custom.ModuleBasePane
import com.prilelia.desktop.view.modularlayout.LayoutContext
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import java.lang.ref.WeakReference
import java.util.Comparator
import javafx.beans.InvalidationListener
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.collections.WeakListChangeListener
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.scene.control.ComboBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.ListView
import javafx.scene.control.MenuItem
import javafx.scene.control.SelectionMode
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.TextField
import org.apache.commons.lang.StringUtils

/**
 * List view which shows a contact list with an option to select a [ContactGroup].
 */
open class ContactListView(layoutContext: LayoutContext, binding: NodeColorBinding)
    : ModuleBasePane(layoutContext, binding) {
    companion object {
        @JvmStatic
        fun onExportSelectedContacts(layoutContext: LayoutContext, view: ContactListView) {
            // Exports the selected contacts if any are selected; otherwise it exports every
            // contact of the group shown in the combo box.
            val list = if (view.listViewContacts.selectionModel.selectedItems.isNotEmpty()) {
                view.listViewContacts.selectionModel.selectedItems
            } else {
                ContactManager.getInstance()!!.getContactsInGroup(view.comboBoxContactGroup.selectionModel.selectedItem)
            }
            // The dialog reports the index of the chosen option: 0 (the first label, vCard)
            // exports VCF, and any other index exports CSV.
            DialogUtils.showOptionDialog(OptionSelectionListener { e ->
                when (e) {
                    0 -> AppUtils.exportVcf(list, layoutContext)
                    else -> AppUtils.exportCsv(list, layoutContext)
                }
            }, layoutContext.bundle.getString("vcfformat"),
                    layoutContext.bundle.getString("csvformat"))
        }

        /**
         * Returns false for null text; otherwise true once any query word is a case-insensitive
         * substring, e.g. "Anna Berg" with ["ann","xyz"] gives true.
         */
        private fun matchesAny(s: String?, list: List<String>): Boolean {
            s ?: return false
            return list.any { query -> StringUtils.containsIgnoreCase(s, query) }
        }

        /**
         * Returns false for null text; otherwise every word must be contained, so "Anna Berg" with
         * ["ann","xyz"] gives false, while an empty word list gives true.
         */
        private fun matchesAll(s: String?, list: List<String>): Boolean {
            s ?: return false
            return list.all { query -> StringUtils.containsIgnoreCase(s, query) }
        }
    }

    /**
     * Update listener.
     */
    private val updateListener: ContactChangeListener

    /**
     * Refresh notification, callback.
     */
    private val refreshCallback: ChangeObserver2

    /**
     * Group combo box.
     */
    lateinit var comboBoxContactGroup: ComboBox<ContactGroup>

    /**
     * Contact`s list view.
     */
    lateinit var listViewContacts: ListView<Contact>

    /**
     * Filtering (filter contacts by a specific criterium).
     */
    lateinit var tfSearch: TextField

    /**
     * Pop-over to show the contact details.
     */
    @JvmField var detailsPopOver = DialogUtils.createPopOver()

    /**
     * Setting listener.
     */
    private val settingsListener = Redrawable { reload() }

    /**
     * Filtered list, depending on the search query.
     */
    @JvmField var filteredContacts: FilteredList<Contact>? = null

    final override fun getXMLFilename(): String = "/com/prilelia/desktop/controller/contacts.fxml"

    override fun getNodeName(layoutContext: LayoutContext): String = layoutContext.bundle.getString("contacts")

    override fun getSettingsString(): String? = null

    init {
        // The items must be set before a value is restored below, and the value listener added
        // next runs loadContacts on that restore as well.
        val groupItems = initGroupItems()

        comboBoxContactGroup.valueProperty().addListener { _, _, _ ->
            loadContacts()
        }

        // A stored value of -1 selects the all-contacts group, 0 looks the group up by its saved
        // identifier, and any other value is treated as a primary key. A lookup that returns null
        // leaves the selection unchanged.
        if (PropertyUtils.hasProperty("contactselgroup")) {
            val selectedGroupId = when (val value = PropertyUtils.getIntegerProperty("contactselgroup", -1)) {
                -1 -> ContactManager.getInstance()!!.allContactsGroup
                0 -> ContactManager.getInstance()!!.getGroupByIdentifier(PropertyUtils.getProperty("contactselgroupid"))
                else -> ContactManager.getInstance()!!.getGroupByPk(value)
            }
            selectedGroupId?.let {
                comboBoxContactGroup.value = it
            }
        }

        // Falls back to the first group in sorted order when nothing was restored.
        if (comboBoxContactGroup.value == null && groupItems.size > 0) {
            comboBoxContactGroup.value = groupItems[0]
        }

        // Pressing the space key shows the pop-over for the focused selection, as a single click
        // does.
        listViewContacts.setOnKeyTyped { event ->
            if (StringUtils.equals(event.character, " ")) {
                showContactDetails(listViewContacts.selectionModel.selectedItem)
            }
        }

        listViewContacts.selectionModel.selectionMode = SelectionMode.MULTIPLE
        listViewContacts.setOnDragDetected(ContactDragHandler(this))
        // A double click opens the full contact; the first click of it still arrives with a click
        // count of 1, so the pop-over is shown before the contact opens.
        listViewContacts.setOnMouseClicked { mouseEvent ->
            if (mouseEvent.clickCount == 2) {
                layoutContext.actions.openContact(ContactDetails.createLazy(listViewContacts.selectionModel.selectedItem))
            } else {
                showContactDetails(listViewContacts.selectionModel.selectedItem)
            }
        }

        // The cancel item has no action and only closes the menu.
        listViewContacts.contextMenu = ContextMenu(MenuItem(layoutContext.bundle.getString("sendasemail")).apply {
            setOnAction {
                Browser.createEmail(AppUtils.joinContactEmails(listViewContacts.selectionModel.selectedItems),
                        programSettings)
            }
        }, MenuItem(layoutContext.bundle.getString("export")).apply {
            setOnAction {
                onExportSelectedContacts(layoutContext, this@ContactListView)
            }
        }, SeparatorMenuItem(), MenuItem(layoutContext.bundle.getString("cancel")))

        updatePlaceholder()

        // Cache changes are passed to runOnFxThread before the placeholder is touched, because the
        // placeholder is a scene-graph node.
        ContactManager.getInstance()!!.contactCache.items.addListener(WeakListChangeListener(ListChangeListener {
            DialogUtils.runOnFxThread({
                updatePlaceholder()
            })
        }))

        // update for contact changes
        updateListener = ContactChangeListener { contactSync ->
            if (contactSync.groupsChanged) {
                initGroupItems()
                loadContacts()
            } else if (contactSync.downloadedContacts) {
                listViewContacts.refresh()
            }
        }
        ContactManager.getInstance()!!.changeTracker.weakItems.add(WeakReference(updateListener))

        // refresh the list when notified
        refreshCallback = ChangeObserver2 {
            listViewContacts.refresh()
        }
        ContactManager.getInstance()!!.nameIndex.addObserver(WeakReference(refreshCallback))

        // The filter can only be applied once filteredContacts exists, but the placeholder text
        // depends on the search text, so it is updated either way.
        tfSearch.textProperty().addListener(InvalidationListener {
            filteredContacts?.let {
                updateFilter()
            }
            updatePlaceholder()
        })

        // Update when the settings change
        PropertyUtils.registerRedrawableForKeys(settingsListener, "contactsort", "contactsallany", "contactsshowphotos",
                "contactsnameformat")
    }

    /**
     * Wraps the cached group list in a natural-order SortedList and installs it as the combo
     * items; the same list is returned for the initial selection.
     */
    private fun initGroupItems(): ObservableList<ContactGroup> {
        val list = SortedList(ContactManager.getInstance()!!.groupCache.groupList, Comparator.naturalOrder())
        comboBoxContactGroup.items = list
        return list
    }

    /**
     * Update the placeholder.
     */
    protected open fun updatePlaceholder() {
        // With at most one cached contact the general hint is shown; with a blank search the group
        // itself is empty; otherwise the search matched nothing.
        listViewContacts.placeholder = when {
            ContactManager.getInstance()!!.contactCache.items.size <= 1 ->
                DialogUtils.createHintLabel(programSettings.bundle.getString("nocontactshint"), 200.0)
            StringUtils.isBlank(tfSearch.text) ->
                DialogUtils.createHintLabel(programSettings.bundle.getString("nocontactsingroup"), 200.0)
            else -> DialogUtils.createHintLabel(programSettings.bundle.getString("nocontactfound"), 200.0)
        }
    }

    /**
     * Reload the contacts; calls [loadContacts].
     */
    protected open fun reload() {
        // Called by settingsListener when sort order, all/any mode, photos or name format change,
        // so the list is rebuilt with the new settings.
        loadContacts()
    }

    /**
     * Show the contact details.
     *
     * @param selectedItem Contact
     */
    private fun showContactDetails(selectedItem: Contact?) {
        if (selectedItem != null) {
            // A pop-over the user has detached is left alone, and a fresh one is created for the
            // new contact.
            if (detailsPopOver.isDetached) {
                detailsPopOver = DialogUtils.createPopOver()
            }
            // A new details view is built for every call, and its height is capped to the list so
            // it fits beside it.
            detailsPopOver.contentNode = ContactDetailsView(selectedItem, programSettings).apply {
                maxHeight = listViewContacts.height
            }
            // Only shown if it is not already open, so repeated clicks just replace the content.
            if (!detailsPopOver.isShowing) {
                detailsPopOver.show(listViewContacts)
            }
        }
    }

    /**
     * Load the contacts, using a [ContactGroupListUpdater].
     */
    private fun loadContacts() {
        (comboBoxContactGroup.value ?: run {
            // Without a group the list is emptied and nothing is saved to the settings.
            listViewContacts.items = FXCollections.emptyObservableList()
            return
        }).let { selectedValue ->
            // Save the group in the settings
            PropertyUtils.setIntegerProperty("contactselgroup", selectedValue.pk)
            // Both primary key and identifier are saved so init can restore the group either way;
            // a key of -1 or 0 is read back with its special meaning.
            PropertyUtils.setProperty("contactselgroupid", selectedValue.identifier)
            // Update function
            ContactManager.getInstance()!!.getContactsInGroupFlow(selectedValue)
                    .observeOn(JavaFxScheduler.platform())
                    .doOnError { it.printStackTrace() }
                    .subscribe(ContactGroupListUpdater(this, selectedValue))
        }
    }

    /**
     * Clearing the text fires the search listener, which resets the predicate to accept all
     * contacts.
     */
    fun onClear() {
        tfSearch.text = ""
    }

    fun updateFilter() {
        // A null or blank query after trimming accepts every contact.
        val query = StringUtils.trim(tfSearch.text)
        if (query == null || query.isEmpty()) {
            filteredContacts!!.setPredicate { true }
            return
        }

        // Quoted phrases stay single words; if nothing remains, every contact is accepted.
        val words = ContactTextUtils.splitQuotedWords(query)
        if (words.size <= 0) {
            filteredContacts!!.setPredicate { true }
            return
        }

        // A setting of 0 (also the default) requires all words to match; any other value needs
        // just one.
        val matchAll = PropertyUtils.getIntegerProperty("contactsallany", 0) == 0
        val searchAddress = PropertyUtils.getBooleanPropertyOrDefault("contactssearchaddress", false)
        val searchPhone = PropertyUtils.getBooleanPropertyOrDefault("contactssearchphone", false)
        val searchNotes = PropertyUtils.getBooleanPropertyOrDefault("contactssearchnotes", false)
        // For each contact, a ';'-joined text is built from the display name, the nickname and, if
        // enabled, addresses, phone numbers and notes. For example, "Anna Berg" with the nickname
        // "Annie" gives "Anna Berg;Annie", and the words ["berg","ann"] match it in all mode. If
        // that text fails, the contact still matches when one of its organization names passes the
        // same all/any test.
        filteredContacts!!.setPredicate { contact ->
            val searchText = StringBuilder(StringUtils.defaultString(contact.displayName))
            // Search for the nick name

            if (StringUtils.isNotBlank(contact.nickname)) {
                searchText.append(";").append(contact.nickname)
            }
            if (searchAddress) {
                ContactManager.getInstance()!!.getPostalAddressesForContact(contact).forEach { address ->
                    searchText.append(";").append(address.formattedAddress)
                }
            }
            if (searchPhone) {
                ContactManager.getInstance()!!.phoneNumbers.getForContact(contact).forEach { phone ->
                    searchText.append(";").append(phone.text)
                }
            }
            // Notes are appended as an empty string when the contact has no content, so the
            // separator is still added.
            if (searchNotes) {
                searchText.append(";").append(StringUtils.defaultString(contact.content))
            }

            when {
                // Check for each item the values.
                if (matchAll) matchesAll(searchText.toString(), words) else matchesAny(searchText.toString(), words) -> true
                // Search the organization
                ContactManager.getInstance()!!.organizations.findByContact(contact).any { organization ->
                    if (matchAll) matchesAll(organization.orgName, words) else matchesAny(organization.orgName, words)
                } -> true
                else -> false
            }
        }
    }
}
