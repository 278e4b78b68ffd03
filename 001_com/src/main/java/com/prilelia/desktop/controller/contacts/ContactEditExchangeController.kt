package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.onTextChanged
import com.prilelia.desktop.foundation.withPrompt
import com.prilelia.desktop.model.createAdjustedIcon
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactUserDefinedField
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.contacts.ContactSyncChanges
import com.prilelia.desktop.persistency.DateParser
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.LabelEditGridPane
import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import java.net.URL
import java.util.ResourceBundle
import javafx.beans.binding.Bindings
import javafx.beans.property.IntegerProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.DatePicker
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey
import org.apache.commons.lang.StringUtils

/**
 * Shows the layout for a contact entry.
 */
class ContactEditExchangeController : ProgramSettingsAware2, Initializable {

    /**
     * The program settings.
     */
    private val programSettingsHolder = ProgramSettingsHolder()

    /**
     * Delegates to the holder, so any call that reads it (getString, createLabelGridPane,
     * createGroupPane) needs setProgramSettings to have run first.
     */
    val programSettings: LayoutContext
        get() = programSettingsHolder.programSettings

    override fun setProgramSettings(programSettings: LayoutContext) {
        this.programSettingsHolder.programSettings = programSettings;
    }

    /**
     * The box that contains the contact entries.
     */
    @FXML
    lateinit var vBoxEntries: VBox

    /**
     * Whether to show all attributes.
     */
    @FXML
    lateinit var checkShowAllAttributes: CheckBox

    /**
     * The email entries.
     */
    private var emailEntries: ObservableList<ContactEmail>? = null

    /**
     * The event entries.
     */
    internal var eventEntries: ObservableList<ContactEvent>? = null

    /**
     * The groups.
     */
    internal var groups: MutableList<ContactGroup>? = null

    /**
     * The IM entries.
     */
    private var imEntries: ObservableList<ContactIM>? = null

    /**
     * The organization entries.
     */
    internal var organizationEntries: ObservableList<ContactOrganization>? = null

    /**
     * The phone number entries.
     */
    internal var phoneEntries: ObservableList<ContactPhoneNumber>? = null

    /**
     * The address entries.
     */
    internal var addressEntries: ObservableList<ContactStructuredPostalAddress>? = null

    /**
     * The user-defined fields.
     */
    private var userDefinedFields: MutableList<ContactUserDefinedField>? = null

    /**
     * The website entries.
     */
    internal var websiteEntries: ObservableList<ContactWebsite>? = null

    /**
     * The relations.
     */
    internal var relationEntries: ObservableList<ContactRelation>? = null

    /**
     * The contact details.
     */
    private lateinit var contactWithSubobjects: ContactDetails

    /**
     * The groups pane.
     */
    private var groupPane: Pane? = null

    /**
     * The image.
     */
    internal var photo: Image? = null

    /**
     * The photo as byte array.
     */
    internal var photoBytes: ByteArray? = null

    /**
     * Whether to upload the photo.
     */
    internal var uploadPhoto: Boolean = false

    private val minEntries = 3

    private val maxEntries = 3


    /**
     * Width of the first column.
     */
    val firstColWidth = 140.0

    /**
     * Shared selection property for phone entries, of the kind getCheckBox accepts as
     * selectedFromGroup. All checkboxes given this property see its changes.
     */
    internal val selectedPhone = SimpleObjectProperty<ContactPhoneNumber?>()

    /**
     * The same kind of shared selection property, for IM entries.
     */
    internal val selectedIm = SimpleObjectProperty<ContactIM?>()

    /**
     * The show-all checkbox is bound both ways to the stored boolean preference "contactallattr",
     * which defaults to false. Toggling it writes the preference, and its stored value is shown
     * again the next time the view loads.
     */
    override fun initialize(location: URL?, resources: ResourceBundle?) {
        checkShowAllAttributes.selectedProperty().bindBidirectional(PropertyUtils.booleanPreference("contactallattr", false, false));
    }

    /**
     * Main entry point once the FXML fields are injected and setProgramSettings has run, since
     * nearly every step reads programSettings. It rebuilds vBoxEntries from scratch for the given
     * contact. Each sub-list is copied into a new ArrayList, and a null list becomes an empty one.
     * Edits therefore change only these copies until onSave builds a new ContactDetails from them.
     */
    fun setContactWithSubobjects(contactWithSubobjects: ContactDetails) {
        this.contactWithSubobjects = contactWithSubobjects;
        val contact = contactWithSubobjects.contact;
        // When only displayName holds text, it is copied into givenName so the first-name field is
        // not empty. For example, displayName "Ann Lee" with every other name field blank gives
        // givenName "Ann Lee".
        if(!contact.displayName.isNullOrBlank() && contact.fullName.isNullOrBlank() && contact.givenName.isNullOrBlank()
            && contact.additionalName.isNullOrBlank() && contact.familyName.isNullOrBlank() && contact.fileAs.isNullOrBlank()) {
            contact.givenName = contact.displayName;
        }

        this.emailEntries = ObservableListWrapper(ArrayList(contactWithSubobjects.emails ?: listOf()));
        this.eventEntries = ObservableListWrapper(ArrayList(contactWithSubobjects.events ?: listOf()));
        this.groups = ArrayList(contactWithSubobjects.groups ?: listOf());
        this.imEntries = ObservableListWrapper(ArrayList(contactWithSubobjects.instantMessengers ?: listOf()));
        // Organizations that report isEmpty are dropped here, so they get no row and are absent
        // from the list that onSave writes back.
        this.organizationEntries = ObservableListWrapper(ArrayList(contactWithSubobjects.organizations?.filter { !it.isEmpty } ?: listOf()));
        this.phoneEntries = ObservableListWrapper(ArrayList(contactWithSubobjects.phoneNumbers ?: listOf()));
        this.addressEntries = ObservableListWrapper(ArrayList(contactWithSubobjects.postalAddresses ?: listOf()));
        this.userDefinedFields = ArrayList(contactWithSubobjects.userDefinedFields ?: listOf());
        this.websiteEntries = ObservableListWrapper(ArrayList(contactWithSubobjects.websites ?: listOf()));
        this.relationEntries = ObservableListWrapper(ArrayList(contactWithSubobjects.relations ?: listOf()));

        // The result may be null; the photo view below then falls back to the unknown-person
        // image.
        this.photo = ContactManager.getContactImage(contactWithSubobjects.contact);

        // Clearing first means a second call replaces the layout instead of appending a second
        // copy of every section.
        this.vBoxEntries.children.clear();

        this.groupPane = createGroupPane();
        this.vBoxEntries.children.add(groupPane);
        this.vBoxEntries.children.add(DialogUtils.createSeparator());

        // The photo is shown at 80 by 80. The click and context-menu handlers get both this
        // controller and the view, so they can change the picture and the photo fields of this
        // controller.
        this.vBoxEntries.children.add(StackPane().also {
            val view = photo?.let { ImageView(it) } ?: ImageView(ContactManager.getUnknownPersonImage());
            view.fitWidth = 80.0;
            view.fitHeight = 80.0;
            DialogUtils.styleImage(view)
            view.onMouseClicked = PhotoChooseHandler(this, view)
            view.onContextMenuRequested = PhotoContextMenuHandler(this, view)
            it.children.add(view);
            StackPane.setAlignment(view, Pos.CENTER);
        });

        this.vBoxEntries.children.add(createLabelGridPane(firstColWidth).also { gridPane ->
            val contact = this.contactWithSubobjects.contact;
            gridPane.addLabeledEntry(getString("name"), HBox(5.0,
                createNameField(contact.givenName).withPrompt(getString("firstname")).onTextChanged { contact.givenName = it},
                createNameField(contact.additionalName).withPrompt(getString("middlename")).onTextChanged { contact.additionalName = it},
                createNameField(contact.familyName).withPrompt(getString("lastname")).onTextChanged { contact.familyName = it}
            ).also {
                GridPane.setHgrow(it, Priority.ALWAYS);
            });

            // The show-all-attributes property is passed only when the value is blank; a field
            // that already holds text gets null and is not tied to that checkbox. The same rule
            // applies to suffix, file-as and nickname below.
            gridPane.addLabeledEntry(getString("contacttitle"), if(StringUtils.isBlank(contact.title)) checkShowAllAttributes.selectedProperty() else null, contact.title) {contact.title = it};
            gridPane.addLabeledEntry(getString("suffix"), if(StringUtils.isBlank(contact.nameSuffix)) checkShowAllAttributes.selectedProperty() else null, contact.nameSuffix) {contact.nameSuffix = it};
            gridPane.addLabeledEntry(getString("fileas"), if(StringUtils.isBlank(contact.fileAs)) checkShowAllAttributes.selectedProperty() else null, contact.fileAs) {contact.fileAs = it};
            gridPane.addLabeledEntry(getString("nickname"), if(StringUtils.isBlank(contact.nickname)) checkShowAllAttributes.selectedProperty() else null, contact.nickname) {contact.nickname = it};
            // The birthday is edited as a date, and the pattern "yyyy-MM-dd" is the text format
            // used when the value is written back.
            gridPane.addLabeledDateEntry(getString("birthday"), contact.birthday, "yyyy-MM-dd") {contact.birthday = it};

        });



        // Each createSection call returns an EntryCreator whose pane is appended at once. The
        // creator itself is kept for the add buttons at the bottom. The phone limit is the number
        // of PhoneNumberKey constants.
        val phoneEntryCreator = createSection<ContactPhoneNumber>(phoneEntries, programSettings.resourceBundle.getString("addphonenumber"),
            PhoneNumberPaneBuilder(this), PhoneNumberMenuBuilder(this), PhoneNumberKey.values().size).also {
            vBoxEntries.children.add(it.pane);
        };


        // Emails are limited to 3. This matches the disable binding on the email add button below.
        val emailEntryCreator = createSection<ContactEmail>(emailEntries, programSettings.resourceBundle.getString("addemailaddress"),
            ExchangeEmailFieldBuilder(this), EmailEntryAdder, 3).also {
            vBoxEntries.children.add(it.pane);
        };


        // Only one event can be added.
        val eventEntryCreator = createSection<ContactEvent>(eventEntries, programSettings.resourceBundle.getString("addevent"),
            EventSectionBuilder(this), EventRelMenuShower(this), 1).also {
            vBoxEntries.children.add(it.pane);
        };

        val imEntryCreator = createSection<ContactIM>(imEntries, programSettings.resourceBundle.getString("addIMaddress"),
            IMSectionBuilder(this), IMEntryAdder, 3).also {
            vBoxEntries.children.add(it.pane);
        };

        // No maxCount is passed, so the organization section's plus button has no count limit.
        val orgEntryCreator = createSection<ContactOrganization>(organizationEntries, programSettings.resourceBundle.getString("addorganization"),
            OrganizationPaneBuilder(this), NewOrganizationAction).also {
            vBoxEntries.children.add(it.pane);
        };

        val addressEntryCreator = createSection<ContactStructuredPostalAddress>(addressEntries, programSettings.resourceBundle.getString("addaddress"),
            PostalAddressPaneBuilder(this), PostalAddressMenuBuilder(this), 3).also {
            vBoxEntries.children.add(it.pane);
        };

        val websiteEntryCreator = createSection<ContactWebsite>(websiteEntries, programSettings.resourceBundle.getString("addwebsite"),
            WebsitePaneBuilder2(this), WebsiteRelMenuBuilder(this), 2).also {
            vBoxEntries.children.add(it.pane);
        };


        // Relations likewise have no count limit.
        val relationEntryCreator = createSection<ContactRelation>(relationEntries, programSettings.resourceBundle.getString("addrelation"),
            RelationEntryBuilder(this), RelationMenuBuilder(this)).also {
            vBoxEntries.children.add(it.pane);
        };

        this.vBoxEntries.children.add(createLabelGridPane(firstColWidth).also { gridPane ->
            val contact = this.contactWithSubobjects.contact;
            gridPane.addLabeledTextAreaEntry(getString("notes"), contact.content) {contact.content = it};
        });

        // These add buttons call the same EntryCreators as the per-section plus buttons. Each
        // limit uses the same list instance that createSection keeps, so removing a row re-enables
        // the button. For example, an add button becomes disabled when its list reaches its limit
        // (3 emails, 1 event, 2 websites). Organization and relation buttons are never disabled.
        vBoxEntries.children.add(FlowPane(5.0,5.0,
            createAddButton(getString("phone"), phoneEntryCreator).also {
                it.disableProperty().bind(Bindings.greaterThanOrEqual(Bindings.size(phoneEntries), PhoneNumberKey.values().size))
            },
            createAddButton(getString("email"), emailEntryCreator).also {
                it.disableProperty().bind(Bindings.greaterThanOrEqual(Bindings.size(emailEntries), 3))
            },
            createAddButton(getString("contactevent"), eventEntryCreator).also {
                it.disableProperty().bind(Bindings.greaterThanOrEqual(Bindings.size(eventEntries), 1))
            },
            createAddButton(getString("IM"), imEntryCreator).also {
                it.disableProperty().bind(Bindings.greaterThanOrEqual(Bindings.size(imEntries), 3))
            },
            createAddButton(getString("organization"), orgEntryCreator),
            createAddButton(getString("address"), addressEntryCreator).also {
                it.disableProperty().bind(Bindings.greaterThanOrEqual(Bindings.size(addressEntries), 3))
            },
            createAddButton(getString("website"), websiteEntryCreator).also {
                it.disableProperty().bind(Bindings.greaterThanOrEqual(Bindings.size(websiteEntries), 2))
            },
            createAddButton(getString("relation"), relationEntryCreator)));
    }

    /**
     * A click passes a ScreenPosition built from the button itself, rather than from a mouse event
     * as the section plus buttons do.
     */
    private fun createAddButton(label: String, contactSection: EntryCreator<*>): Node {
        val button = Button(label);
        button.setGraphic(createAdjustedIcon("plusbutton.png", null, 16));
        button.setOnAction {
            contactSection.createNewEntry(ScreenPosition(button));
        };

        return button;
    }

    /**
     * ResourceBundle.getString throws MissingResourceException for a key it lacks, so every resId
     * used here must exist in the bundle.
     */
    internal fun getString(resId: String): String {
        return programSettings.resourceBundle.getString(resId);
    }

    /**
     * The field has no width cap and grows horizontally, so the three name fields share the row's
     * width.
     */
    private fun createNameField(text: String?) = TextField(text).also {
        it.maxWidth = Double.MAX_VALUE;
        HBox.setHgrow(it, Priority.ALWAYS);
    };

    /**
     * Finds the account to filter groups by: the contact's own account, or the first current
     * group's account when the contact has none. If both give 0, groups from every account pass
     * the filter. In every case, only groups whose account syncs contacts are listed.
     */
    private fun createGroupPane(): Pane {

        val contactDetails = contactWithSubobjects;
        var fkAccount = contactDetails.contact.fkAccount;
        if(fkAccount == 0) {
            if (groups?.isNotEmpty() == true) {
                fkAccount = groups!![0].fkAccount;
            }
        }


        // The !! throws if the ContactManager instance has not been created.
        val contactManager = ContactManager.getInstance()!!
        val groupList = contactManager.groupCache.items
        val collection = ArrayList<ContactGroup>()
        for (group in groupList) {
            val accountId = group.fkAccount;
            if(accountId == fkAccount || fkAccount == 0) {

                // A group whose account cannot be found yields null here and is left out of the
                // list.
                val account = programSettings.calendarData.getAccountByPk(group.fkAccount)
                if(account?.isSyncContacts == true)
                    collection.add(group);
            }

        }

        // sorted() uses ContactGroup's natural ordering, so the combo lists groups in that order.
        val list = collection.sorted();

        return createLabelGridPane(firstColWidth).also {
            it.addLabeledEntry(programSettings.resourceBundle.getString("group"), ComboBox<ContactGroup>(ObservableListWrapper(list)).also {
                val selectionListener = GroupSelectionListener2(this)
                it.selectionModel.selectedItemProperty().addListener(ChangeListener { observable, oldValue, newValue -> selectionListener(observable, oldValue, newValue) });

                it.cellFactory = GroupListCellFactory();

                // The listener is registered before this select, so choosing the contact's first
                // group also runs GroupSelectionListener2. When the contact has no groups,
                // getOrNull gives null and nothing is selected.
                it.selectionModel.select(contactWithSubobjects.groups?.getOrNull(0));

            });
        };
    }

    /**
     * Every labeled grid shares the calendar data and the given first-column width, which keeps
     * labels aligned across sections.
     */
    internal fun createLabelGridPane(width: Double): LabelEditGridPane {
        return LabelEditGridPane(programSettings.calendarData, width);
    }

    /**
     * Builds a section listing the entries as removable rows, with a plus button that adds new entries.
     */
    private fun <T> createSection(list: List<T>?, sectionLabel: String, entryCreator: (T) -> Pane, createNewEntry: (ScreenPosition, (T) -> Unit) -> Unit, maxCount: Int? = null): EntryCreator<T> {
        // Entry rows go into entriesBox, which OptionPanelBuilder manages. The plus button sits
        // beside it in its own StackPane.
        val entriesBox = VBox(5.0);
        val groupingPane = OptionPanelBuilder(entriesBox);
        // The controller's fields are already ObservableListWrapper instances, so the cast keeps
        // the same object. Rows removed here therefore change the list that the add-button
        // bindings and onSave read.
        val observableEntries = list as? ObservableList<T> ?: ObservableListWrapper<T>(list);
        // Each existing entry becomes a removable row. Its remove action deletes that exact entry
        // from observableEntries, which updates the count bindings.
        list?.forEach { t ->
            groupingPane.addNodeAt(
                RemoveableRow<Pane>(
                    15,
                    entryCreator(t),
                    RemoveableRow.Position.LEFT
                ) { _ ->
                    observableEntries.remove(t)
                }, null, 0);
        };

        // A single adder serves both the plus button here and the bottom add button passed the
        // returned EntryCreator, so both add rows and entries the same way.
        val createNewEntryFunction = SectionEntryAdder(createNewEntry, observableEntries, groupingPane, entryCreator)

        return HBox(5.0,
            entriesBox, StackPane().also {
            val applyButton = Utils.plusButton { mouseEvent -> createNewEntryFunction(ScreenPosition(mouseEvent)) };

            StackPane.setAlignment(applyButton, Pos.BOTTOM_CENTER);
            StackPane.setMargin(applyButton, Insets(0.0,0.0, 6.0, 0.0));
            // With a limit, the plus button is visible only while the count is below it. For
            // example, with 3 as the limit, it shows at 2 entries and hides at 3.
            maxCount?.let { applyButton.visibleProperty().bind(Bindings.lessThan(Bindings.size(observableEntries), maxCount))};
            it.children.add(applyButton);
            // Binding managed to visible makes a hidden stack take no layout space. The stack is
            // visible only while the section has rows, so an empty section can be filled only from
            // the bottom add buttons.
            it.managedProperty().bind(it.visibleProperty());
            it.visibleProperty().bind(Bindings.isNotEmpty(entriesBox.children))
        }).also {
            HBox.setHgrow(entriesBox, Priority.ALWAYS);
        }.let {
            EntryCreator<T>(it, createNewEntryFunction);
        }
    }

    /**
     * A new ContactDetails is assembled from the edited lists before anything else, so the save
     * uses the current rows rather than the ones passed to setContactWithSubobjects.
     */
    fun onSave() {
        contactWithSubobjects = ContactDetails(contactWithSubobjects.contact, contactEmails = this.emailEntries, this.eventEntries, groups, this.imEntries, this.organizationEntries, this.phoneEntries, this.addressEntries,
            this.userDefinedFields,
        this.websiteEntries, this.relationEntries);
        val contactDetails = contactWithSubobjects;
        val contact = contactDetails.contact;
        // fullName and displayName are replaced only when the joined name is not blank; otherwise
        // both keep their previous values.
        val joinedName = AppUtils.joinNonBlank(" ", contact.givenName, contact.additionalName, contact.familyName)
        if (!StringUtils.isBlank(joinedName)) {
            contact.fullName = joinedName
            contact.displayName = contact.fullName
        }

        // The account is chosen in this order: the contact's own account, then the first group's
        // account, then the first account with contacts scope. groups is non-null here only
        // because setContactWithSubobjects filled it.
        var account: Account?;
        if(contactWithSubobjects.contact.fkAccount != 0) {
            account = programSettings.calendarData.getAccountByPk(contactWithSubobjects.contact.fkAccount)
        } else {
            if (groups!!.size > 0) {
                account = programSettings.calendarData.getAccountByPk(groups!![0].fkAccount)
            } else {
                account = programSettings.calendarData.accounts.firstOrNull {
                    it._isHasContactsScope()
                }
            }

        }

        // When no account is found, nothing is saved and the window stays open.
        if(account != null) {
            contactWithSubobjects.contact.needsUpload = true;


            // The stored image is changed only when uploadPhoto is set. Otherwise photoBytes is
            // ignored and the existing image is kept.
            if(uploadPhoto) {
                ContactManager.setContactImage(contactWithSubobjects.contact, photoBytes)
            }

            ContactManager.getInstance()!!.saveContact(contactWithSubobjects, account);

            // The window is hidden only after saveContact returns. The sync-change notification
            // and the refresh come after that, so listeners run after the save.
            val window = vBoxEntries.scene.window;

            window.hide();

            ContactManager.getInstance()!!.changeTracker.notifyAll(ContactSyncChanges());

            programSettings.actions.refresh();
        }
    }

    /**
     * Builds a combo box of option keys whose display text comes from textForOption. The cell
     * factory and converter both use that function, and displayTextToOptionMap maps display text
     * back to a key for the value listener. An otherLabel enables a free-text "other" choice and
     * makes the box editable.
     */
    fun getRelComboBox(label: String, text: String?, availableOptions: Set<String>, textForOption: (String) -> String, setText: (String?) -> Unit, editable: Boolean = false, otherLabel: String? = null, otherText: String? = null, setOtherText: ((String) -> Unit)? = null): ComboBox<String> {
        // A null text shows the otherLabel. For example, with text null, otherLabel "Other" and
        // otherText "Cousin", the check below shows "Cousin".
        val shownText = if(text == null) otherLabel else text;
        var displayTextToOptionMap = availableOptions.associateBy {
            textForOption(it);
        };

        return ComboBox(ObservableListWrapper(availableOptions.toList())).also {
            val hasOtherOption = otherLabel != null;
            it.isEditable = editable || hasOtherOption;
            if(hasOtherOption && shownText == otherLabel && !StringUtils.isBlank(otherText)) {
                it.value = (otherText);
            } else {
                it.value = (shownText);
            }

            val valueListener = ChoiceChangeListener(hasOtherOption, displayTextToOptionMap, setText, availableOptions, otherLabel.orEmpty(), setOtherText)
            it.valueProperty().addListener(ChangeListener { observable, oldValue, newValue -> valueListener(observable, oldValue, newValue) });

            it.setCellFactory { ExchangeRelComboBoxListCell(textForOption) };

            it.converter = SetAwareStringConverter(availableOptions, textForOption);
        };
    }

    /**
     * Each toggle is passed to setValue through the listener. When selectedFromGroup is given, a
     * second listener lets changes to that shared property reselect this box for its groupEntry.
     */
    fun <T> getCheckBox(label: String, value: Boolean, selectedFromGroup: SimpleObjectProperty<T>?, groupEntry: T, setValue: (Boolean) -> Unit): CheckBox {
        return CheckBox(label).also { it-> it.isSelected = value;
            val selectionListener = BooleanChangeListener(setValue, selectedFromGroup, groupEntry)
            it.selectedProperty().addListener(ChangeListener { observable, oldValue, newValue -> selectionListener(observable, oldValue, newValue) }); GridPane.setMargin(it, Insets(2.0));
            if (selectedFromGroup != null) {
                val groupListener = CheckBoxSelectionBinder(it, groupEntry)
                selectedFromGroup.addListener(ChangeListener { observable, oldValue, newValue -> groupListener(observable, oldValue, newValue) });
            }
        }
    }

    /**
     * Each text change goes through StringChangeListener to setText, so the model updates while
     * typing rather than on focus loss.
     */
    fun getTextField(text: String?, setText: (String?) -> Unit): TextField {
        return TextField(text).also { it ->
            val textListener = StringChangeListener(setText)
            it.textProperty().addListener(ChangeListener { observable, oldValue, newValue -> textListener(observable, oldValue, newValue) }); HBox.setHgrow(it, Priority.ALWAYS); };
    }

    /**
     * Baseline alignment lines up texts of different controls in the row, and the 2-pixel margin
     * matches the one used on checkboxes.
     */
    internal fun createHBox(vararg nodes: Node): Region {
        return HBox(5.0, *nodes).also {
            it.alignment = Pos.BASELINE_LEFT;
            GridPane.setMargin(it, Insets(2.0));
            GridPane.setHgrow(it, Priority.ALWAYS);
        };
    }

    /**
     * The initial date comes from DateParser with the program's calendar data. Picked dates are
     * written back as text in the given format through DateFormatListener2.
     */
    internal fun getDateEntry(label: String?, text: String?, format: String, setText: (String?) -> Unit): Node {
        return DatePicker().also {
            it.value = DateParser.parseDate(programSettings.calendarData, text);
            it.promptText = label;
            val dateListener = DateFormatListener2(setText, format)
            it.valueProperty().addListener(ChangeListener { observable, oldValue, newValue -> dateListener(observable, oldValue, newValue) });
        };
    }

    /**
     * The property starts at the entry's current index and is recomputed on every list change. For
     * example, in [a, b, c] the index of c is 2; after a is removed it is 1, and after c is
     * removed it is -1. The listener is never removed, so it remains attached to the list.
     */
    internal fun <T> indexOfBinding(entry: T, list: ObservableList<T>): IntegerProperty {
        val result = SimpleIntegerProperty(list.indexOf(entry));
        list.addListener(ListChangeListener { result.set(list.indexOf(entry)) });
        return result;
    }
}
