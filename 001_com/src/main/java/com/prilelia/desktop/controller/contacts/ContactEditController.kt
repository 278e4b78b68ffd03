/*
 * Builds a JavaFX form for editing one contact and writes the edits back when saving.
 * setContactWithSubobjects copies each kind of subobject from ContactDetails into its own mutable
 * list. It then fills vBoxEntries with a group chip pane, the photo, a name grid, one section per
 * subobject kind, a notes area and a row of add buttons. Rows, chips, setters and listeners change
 * the contact and those lists directly, so the lists are the state shared by the whole form.
 * onSave packs the lists into a new ContactDetails, derives the names, picks an account and hands
 * everything to ContactManager.
 */
package com.prilelia.desktop.controller.contacts

import com.android.i18n.addressinput.AddressData
import com.android.i18n.addressinput.FormOptions
import com.android.i18n.addressinput.FormatInterpreter
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.onTextChanged
import com.prilelia.desktop.foundation.withPrompt
import com.prilelia.desktop.model.createAdjustedIcon
import com.prilelia.desktop.model.ProgramSettingsHolder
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
import com.prilelia.desktop.persistency.DateParser
import com.prilelia.desktop.persistency.Point2DPreference
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.LabelEditGridPane
import com.prilelia.desktop.view.RemoveableGroup
import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import java.net.URL
import java.util.Locale
import java.util.ResourceBundle
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleObjectProperty
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.DatePicker
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Callback

open class ContactEditController: ProgramSettingsAware2, Initializable {
	/**
	 * Read through settingsHolder on every access, so it must be set before any section is built,
	 * because every resource string and the calendar data come from it.
	 */
	val programSettings: LayoutContext
		get() = settingsHolder.programSettings
	override fun setProgramSettings(value: LayoutContext) { settingsHolder.programSettings = value }
	private val settingsHolder = ProgramSettingsHolder()


	@FXML lateinit var vBoxEntries: VBox
	/**
	 * Shows or hides the optional fields: the blank file-as, nickname and billing rows and every
	 * field passed through optionalTextField.
	 */
	@FXML lateinit var checkShowAllAttributes: CheckBox
	/**
	 * These lists stay null until setContactWithSubobjects runs; createSection dereferences its
	 * list with !!, so no section may be built before then.
	 */
	var emails: MutableList<ContactEmail>? = null
	private var events: MutableList<ContactEvent>? = null
	var groups: MutableList<ContactGroup>? = null
	private var ims: MutableList<ContactIM>? = null
	var organizations: MutableList<ContactOrganization>? = null
	var phoneNumbers: MutableList<ContactPhoneNumber>? = null
	var addresses: MutableList<ContactStructuredPostalAddress>? = null
	private var userDefinedFields: MutableList<ContactUserDefinedField>? = null
	var websites: MutableList<ContactWebsite>? = null
	private var relations: MutableList<ContactRelation>? = null
	internal lateinit var contactWithSubobjects: ContactDetails
	/**
	 * Kept so that recreateGroupsSection can swap in a new chip pane at the same position in
	 * vBoxEntries.
	 */
	var groupsSection: Pane? = null
	var photo: Image? = null
	/**
	 * photoBytes is written to the contact in onSave only while uploadPhoto is true; otherwise the
	 * stored image stays unchanged.
	 */
	var photoBytes: ByteArray? = null
	var uploadPhoto = false
	/**
	 * When true, onSave keeps the contact's existing fullName instead of rebuilding it from the
	 * name parts.
	 */
	var fullNameOverridden = false

	private val firstColumnWidth = 140.0

	// Entry of each group that is currently selected by its check box
	val selectedPhoneNumber = SimpleObjectProperty<ContactPhoneNumber>()
	val selectedEmail = SimpleObjectProperty<ContactEmail>()
	val selectedIM = SimpleObjectProperty<ContactIM>()
	val selectedOrganization = SimpleObjectProperty<ContactOrganization>()
	val selectedAddress = SimpleObjectProperty<ContactStructuredPostalAddress>()
	val selectedWebsite = SimpleObjectProperty<ContactWebsite>()

	/**
	 * The create*Section methods are open hooks, so a subclass can swap in its own row builder or
	 * entry factory for that kind of entry.
	 */
	protected open fun createPhoneSection(): PaneWithCreator<ContactPhoneNumber> {
		return createSection(
			phoneNumbers,
			programSettings.resourceBundle.getString("addphonenumber"),
			PhoneNumberRowBuilder(this)::invoke,
			PhoneNumberFactory::invoke
		)
	}

	protected open fun createEmailSection(): PaneWithCreator<ContactEmail> {
		return createSection(
			emails,
			programSettings.resourceBundle.getString("addemailaddress"),
			EmailRowBuilder(this)::invoke,
			EmailFactory::invoke
		)
	}

	/**
	 * The add action runs GroupMenuAction and then returns null, so onAddChipClicked adds no chip
	 * itself; any change to groups comes from GroupMenuAction.
	 */
	fun createGroupsSection(): Pane {
		return createChipsPane(
			groups,
			programSettings.resourceBundle.getString("addtogroup"),
			GroupLabelFactory::invoke,
			{ GroupMenuAction(this)(); null }
		)
	}

	protected open fun createOrganizationSection(): PaneWithCreator<ContactOrganization> {
		return createSection(
			organizations,
			programSettings.resourceBundle.getString("addorganization"),
			OrganizationSectionBuilder(this)::invoke,
			ContactOrganizationFactory
		)
	}

	protected open fun createAddressSection(): PaneWithCreator<ContactStructuredPostalAddress> {
		return createSection(
			addresses,
			programSettings.resourceBundle.getString("addaddress"),
			PostalAddressRowBuilder(this)::invoke,
			PostalAddressFactory
		)
	}

	protected open fun createWebsiteSection(): PaneWithCreator<ContactWebsite> {
		return createSection(
			websites,
			programSettings.resourceBundle.getString("addwebsite"),
			WebsitePaneBuilder(this)::invoke,
			ContactWebsiteFactory.instance
		)
	}

	override fun initialize(location: URL?, resources: ResourceBundle?) {
		// The binding is bidirectional, so the check box and the "contactallattr" preference
		// property stay in step whichever one changes; the default is false.
		checkShowAllAttributes.selectedProperty().bindBidirectional(
			PropertyUtils.booleanPreference("contactallattr", false, false)
		)
	}

	fun setContactWithSubobjects(contactWithSubobjects: ContactDetails) {
		this.contactWithSubobjects = contactWithSubobjects

		// Load subobjects into mutable lists.
		emails = ArrayList(contactWithSubobjects.emails ?: emptyList())
		events = ArrayList(contactWithSubobjects.events ?: emptyList())
		groups = ArrayList(contactWithSubobjects.groups ?: emptyList())
		ims = ArrayList(contactWithSubobjects.instantMessengers ?: emptyList())
		// Organizations whose isEmpty is true are dropped here and so are not in the list that
		// onSave writes back.
		organizations = ArrayList(contactWithSubobjects.organizations?.filterNot { it.isEmpty } ?: emptyList())
		phoneNumbers = ArrayList(contactWithSubobjects.phoneNumbers ?: emptyList())
		addresses = ArrayList(contactWithSubobjects.postalAddresses ?: emptyList())
		userDefinedFields = ArrayList(contactWithSubobjects.userDefinedFields ?: emptyList())
		websites = ArrayList(contactWithSubobjects.websites ?: emptyList())
		relations = ArrayList(contactWithSubobjects.relations ?: emptyList())

		photo = ContactManager.getContactImage(contactWithSubobjects.contact)

		vBoxEntries.children.apply {
			// Clearing first lets the method be called again for another contact without leaving
			// the old rows behind.
			clear()

			val group = createGroupsSection()
			groupsSection = group
			add(group)
			add(DialogUtils.createSeparator())

			add(createPhotoPane())

			add(createLabelEditGridPane(firstColumnWidth).apply {
				val contact = contactWithSubobjects.contact
				addLabeledEntry(
					getResourceString("name"),
					HBox(5.0).apply {
						children.addAll(
							createHGrowTextField(contact.givenName).withPrompt(getResourceString("firstname")).onTextChanged(ContactGivenNameSetter(contact)),
							createHGrowTextField(contact.additionalName).withPrompt(getResourceString("middlename")).onTextChanged(ContactAdditionalNameSetter(contact)),
							createHGrowTextField(contact.familyName).withPrompt(getResourceString("lastname")).onTextChanged(ContactFamilyNameSetter(contact))
						)
						GridPane.setHgrow(this, Priority.ALWAYS)
					}
				)
				// Subclass rows go right after the name row and before the file-as row.
				populateEntries(contactWithSubobjects, this)
				// A visibility property is passed only when the value is blank. A contact with
				// file-as "Smith" always shows that row, while a blank one appears only when all
				// attributes are shown.
				addLabeledEntry(
					getResourceString("fileas"),
					if (contact.fileAs.isNullOrBlank()) { checkShowAllAttributes.selectedProperty() } else { null },
					contact.fileAs,
					ContactFileAsSetter(contact)
				)
				addLabeledEntry(
					getResourceString("nickname"),
					if (contact.nickname.isNullOrBlank()) { checkShowAllAttributes.selectedProperty() } else { null },
					contact.nickname,
					ContactNicknameSetter(contact)
				)
				addLabeledDateEntry(
					getResourceString("birthday"),
					contact.birthday,
					"yyyy-MM-dd",
					ContactBirthdaySetter(contact)
				)
				addLabeledEntry(
					getResourceString("billinginformation"),
					if (contact.billingInformation.isNullOrBlank()) { checkShowAllAttributes.selectedProperty() } else { null },
					contact.billingInformation,
					ContactBillingInfoHandler(contact)
				)
			})

			// Each section is kept in a local because the add-button row at the end needs its
			// entry adder.
			val phoneSection = createPhoneSection()
			add(phoneSection.pane)

			val emailSection = createEmailSection()
			add(emailSection.pane)

			val eventsSection = createSection(
				events,
				programSettings.resourceBundle.getString("addevent"),
				EventRowBuilder(this@ContactEditController)::invoke,
				ContactEventFactory::invoke
			)
			add(eventsSection.pane)

			val imSection = createSection(
				ims,
				programSettings.resourceBundle.getString("addIMaddress"),
				IMRowBuilder(this@ContactEditController)::invoke,
				IMFactory::invoke
			)
			add(imSection.pane)

			val organizationSection = createOrganizationSection()
			add(organizationSection.pane)

			val addressSection = createAddressSection()
			add(addressSection.pane)

			val websiteSection = createWebsiteSection()
			add(websiteSection.pane)

			val relationsSection = createSection(
				relations,
				programSettings.resourceBundle.getString("addrelation"),
				RelationRowBuilder(this@ContactEditController)::invoke,
				RelationFactory
			)
			add(relationsSection.pane)

			add(createLabelEditGridPane(firstColumnWidth).apply {
				val contact = contactWithSubobjects.contact
				addLabeledTextAreaEntry(
					getResourceString("notes"),
					null,
					contact.content,
					ContactContentSetter(contact),
					null,
					Point2DPreference("textareacontactnotes")
				)
			})

			// One add button per section. Each works even when its section is empty, when the
			// section's own plus button is hidden.
			add(FlowPane(
				5.0,
				5.0,
				createAddButton(getResourceString("phone"), phoneSection),
				createAddButton(getResourceString("email"), emailSection),
				createAddButton(getResourceString("contactevent"), eventsSection),
				createAddButton(getResourceString("IM"), imSection),
				createAddButton(getResourceString("organization"), organizationSection),
				createAddButton(getResourceString("address"), addressSection),
				createAddButton(getResourceString("website"), websiteSection),
				createAddButton(getResourceString("relation"), relationsSection)
			))
		}
	}

	/**
	 * Without a stored photo the unknown-person image is shown. A click on the image and a
	 * context-menu request on it are passed to their handlers together with the ImageView, so
	 * those handlers can replace the picture.
	 */
	protected open fun createPhotoPane(): Pane {
		val photoIcon = ImageView(photo ?: ContactManager.getUnknownPersonImage())
		photoIcon.fitWidth = 80.0
		photoIcon.fitHeight = 80.0
		DialogUtils.styleImage(photoIcon)
		photoIcon.onMouseClicked = ImagePickHandler(this, photoIcon)
		photoIcon.onContextMenuRequested = ImageContextMenuHandler(this, photoIcon)

		return StackPane().apply {
			children.add(photoIcon)
			StackPane.setAlignment(photoIcon, Pos.CENTER)
		}
	}

	protected open fun populateEntries(contactWithSubobjects: ContactDetails, result: LabelEditGridPane) {
		// empty
	}

	internal fun getResourceString(resId: String): String {
		return programSettings.resourceBundle.getString(resId)
	}

	/**
	 * Wraps each existing entry in a RemoveableRow whose remove callback drops that entry from the
	 * list. It returns the pane together with a RemovableEntryAdder, which appends new entries to
	 * the same list and rows.
	 */
	protected fun <T> createSection(
		list: MutableList<T>?,
		buttonText: String,
		createSectionView: (T) -> Pane,
		createNewEntry: () -> T?
	): PaneWithCreator<T> {
		val innerVBox = VBox(5.0)
		return OptionPanelBuilder(innerVBox).let {
			list?.forEach { entry ->
				it.addNodeAt(
					RemoveableRow(15, createSectionView(entry), RemoveableRow.Position.LEFT) { removeNode ->
						removeEntry(list, entry, removeNode)
					},
					null,
					0
				)
			}
			// Fails with a null-pointer exception if the list is null, for example when called
			// before setContactWithSubobjects.
			val entryAdder = RemovableEntryAdder(createNewEntry, list!!, it, createSectionView)
			val mbAddBtn = Utils.plusButton(EventHandler<MouseEvent> { event -> onAddEntryClicked(entryAdder, event) })
			StackPane.setAlignment(mbAddBtn, Pos.BOTTOM_CENTER)
			StackPane.setMargin(mbAddBtn, Insets(0.0, 0.0, 6.0, 0.0))
			val addEntryBtnContainer = StackPane(mbAddBtn)
			// Managed is bound to visible, so the hidden button container takes no layout space.
			addEntryBtnContainer.managedProperty().bind(addEntryBtnContainer.visibleProperty())
			// The plus button appears only once the section has at least one row; an empty section
			// can be filled only through the add-button row.
			addEntryBtnContainer.visibleProperty().bind(Bindings.isNotEmpty(innerVBox.children))
			return@let PaneWithCreator(
				HBox(5.0, innerVBox, addEntryBtnContainer).apply {
					HBox.setHgrow(innerVBox, Priority.ALWAYS)
				},
				entryAdder
			)
		}
	}

	internal fun createLabelEditGridPane(firstColumnWidth: Double): LabelEditGridPane {
		return LabelEditGridPane(
			programSettings.calendarData,
			firstColumnWidth
		)
	}

	fun getRelComboBox(
		label: String,
		text: String?,
		availableOptions: Set<String>,
		textForOption: (String) -> String,
		setText: (String) -> Unit,
		editable: Boolean = false,
		otherLabel: String? = null,
		otherText: String? = null,
		setOtherText: ((String) -> Unit)? = null
	): ComboBox<String> {
		// With no text, the combo box starts on otherLabel, so an unset type shows the "other"
		// choice.
		val shownText =
			text ?: otherLabel
		val optionsByName =
			mutableMapOf<String, String>().apply {
				availableOptions.forEach {
					put(textForOption(it), it)
				}
			}
		return ComboBox(ObservableListWrapper(availableOptions.toList())).apply {
			// An "other" label makes the box editable even when editable is false, so the user can
			// type a custom value.
			isEditable = editable || otherLabel != null
			// Example: text null, otherLabel "Other", otherText "Coach" gives shownText "Other",
			// so the box shows "Coach". If otherText is blank, it shows "Other".
			if (otherLabel != null && shownText == otherLabel && !otherText.isNullOrBlank()) {
				value = otherText
			} else {
				value = shownText
			}
			valueProperty().addListener(
				ChoiceChangeListener(
					otherLabel != null,
					optionsByName,
					setText,
					availableOptions,
					otherLabel.orEmpty(),
					setOtherText
				)::invoke
			)
			cellFactory = Callback { createComboCell(textForOption, it) }
			converter = SetAwareStringConverter(
				availableOptions,
				textForOption
			)
		}
	}

	/**
	 * Each check box sends its changes to setValue through BooleanChangeListener along with the
	 * group property and entry. It also listens on that shared group property, so check boxes
	 * built with the same property react to one another's choices.
	 */
	fun <T> getCheckBox(
		label: String,
		value: Boolean,
		selectedFromGroup: SimpleObjectProperty<T>?,
		groupEntry: T,
		setValue: (Boolean) -> Unit
	): CheckBox {
		return CheckBox(label).apply {
			isSelected = value
			selectedProperty().addListener(
				BooleanChangeListener(
					setValue,
					selectedFromGroup,
					groupEntry
				)::invoke
			)
			GridPane.setMargin(this, Insets(2.0))
			selectedFromGroup?.addListener(
				CheckBoxSelectionListener(
					this,
					groupEntry
				)::invoke
			)
		}
	}

	fun getTextField(
		text: String?,
		setText: (String) -> Unit
	): TextField {
		return TextField(text).apply {
			textProperty().addListener(
				StringChangeListener(setText)::invoke
			)
			HBox.setHgrow(this, Priority.ALWAYS)
		}
	}

	val firstColWidth: Double
		get() = firstColumnWidth

	internal fun optionalTextField(field: TextField): TextField {
		// Binding managed to visible makes hidden optional fields collapse instead of leaving
		// gaps.
		field.managedProperty().bind(field.visibleProperty())
		field.visibleProperty().bind(checkShowAllAttributes.selectedProperty())
		return field
	}

	/**
	 * Relies on groupsSection already being in vBoxEntries. If it is not found, the index is -1
	 * and the set call throws.
	 */
	internal fun recreateGroupsSection() {
		val index = vBoxEntries.children.indexOf(groupsSection)
		groupsSection = createGroupsSection()
		vBoxEntries.children[index] = groupsSection
	}

	internal fun getDateEntry(prompt: String?, date: String?, format: String, setDate: (String?) -> Unit): Node {
		return DatePicker().apply {
			// The stored string is parsed with the calendar data. On each change the listener
			// formats the picked date with format and passes it to setDate.
			value = DateParser.parseDate(programSettings.calendarData, date)
			promptText = prompt
			valueProperty().addListener(
				DateFormatListener2(setDate, format)::invoke
			)
		}
	}

	internal fun recomputeFormattedAddress(address: ContactStructuredPostalAddress, area: TextArea) {
		// The country code for the address rules comes from the default locale, not from
		// address.country. subregion is used as the dependent locality, with neighborhood as the
		// fallback.
		val envelopeAddress = FormatInterpreter(FormOptions.Builder().build()).getEnvelopeAddress(
			AddressData.Builder()
				.setPostalCode(address.postcode)
				.setCountry(Locale.getDefault().country)
				.setLocality(address.city)
				.setAddress(address.street)
				.setAdminArea(address.region)
				.setDependentLocality(address.subregion ?: address.neighborhood)
				.build()
		)
		address.formattedAddress = envelopeAddress.joinToString("\n")
		// The free-text country is appended as the last line only when it is not blank. Example:
		// lines "1 Main St" and "Springfield" with country "Canada" become three lines.
		if (!address.country.isNullOrBlank()) {
			address.formattedAddress = address.formattedAddress + '\n' + address.country
		}
		// The result is written both to the address and to the shown text area, so the two stay
		// equal.
		area.text = address.formattedAddress
	}

	fun onSave() {
		// Replaces the details with a new object built from the edited lists, so saving sends
		// exactly what the form currently holds.
		contactWithSubobjects = ContactDetails(
			contactWithSubobjects.contact,
			emails,
			events,
			groups,
			ims,
			organizations,
			phoneNumbers,
			addresses,
			userDefinedFields,
			websites,
			relations
		)
		contactWithSubobjects.contact.let { contact ->
			val fullName = AppUtils.joinNonBlank(
				" ",
				contact.givenName,
				contact.additionalName,
				contact.familyName
			)
			// A blank joined name leaves fullName unchanged, so clearing every name field does not
			// erase it.
			if (!fullNameOverridden && !fullName.isNullOrBlank()) {
				contact.fullName = fullName
			}
			// title is always copied from fullName, whichever way fullName was set.
			contact.title = contact.fullName
			contact.generateDisplayName()
		}

		// Account order: the contact's own account when fkAccount is not 0, else the first group's
		// account, else the first account with contact scope. If none is found, the method returns
		// before marking, saving or closing.
		val account =
			(if (contactWithSubobjects.contact.fkAccount != 0) {
				programSettings.calendarData.getAccountByPk(contactWithSubobjects.contact.fkAccount)
			} else if (groups!!.size > 0) {
				programSettings.calendarData.getAccountByPk(groups!![0].fkAccount)
			} else {
				programSettings.calendarData.accounts.firstOrNull { it._isHasContactsScope() }
			}) ?: return
		contactWithSubobjects.contact.needsUpload = true
		if (uploadPhoto) {
			ContactManager.setContactImage(
				contactWithSubobjects.contact,
				photoBytes
			)
		}
		// The contact is saved before the window closes. The name index is flushed and the views
		// refreshed only after that.
		ContactManager.getInstance()!!.saveContact(contactWithSubobjects, account)
		vBoxEntries.scene.window.hide()
		ContactManager.getInstance()!!.nameIndex.flush()
		programSettings.actions.refreshAll()
	}

	@Suppress("UNUSED_PARAMETER")
	private fun onAddEntryClicked(createNewEntry: () -> Any?, event: MouseEvent) {
		createNewEntry()
	}

	companion object {
		/**
		 * remove deletes only the first equal element, so with duplicate entries one click removes
		 * one of them.
		 */
		private fun <T> removeEntry(rows: MutableList<T>, entry: T, removeNode: Pane) {
			rows.remove(entry)
		}
		private fun <T> removeNewEntry(rows: MutableList<T>, entry: T, removeNode: Pane) {
			rows.remove(entry)
		}
		private fun <T> removeChipEntry(groups: MutableList<T>, entry: T, typefield: Pane) {
			groups.remove(entry)
		}

		@Suppress("UNUSED_PARAMETER")
		private fun <T> onAddChipClicked(
			createNewEntry: () -> T?,
			groups: MutableList<T>?,
			chipPane: FlowPane,
			rightBoundary: Node,
			createSectionView: (T) -> Pane,
			event: ActionEvent
		) {
			// A null from createNewEntry adds nothing. Otherwise the entry is added to groups and
			// its chip is inserted at rightBoundary's current index, directly before that node.
			createNewEntry()?.let {
				groups!!.add(it)
				chipPane.children.add(
					chipPane.children.indexOf(rightBoundary),
					RemoveableGroup(
						createSectionView(it)
					) { removeNode ->
						removeNewEntry(groups, it, removeNode)
					}
				)
			}
		}

		private fun <T> createAddButton(text: String, section: PaneWithCreator<T>): Node {
			return Button(text).also { btn ->
				btn.graphic = createAdjustedIcon("plusbutton.png", null, 16)
				// The button calls the section's createNewEntry, the same adder that the section's
				// plus button uses.
				btn.onAction = EventHandler { section.createNewEntry() }
			}
		}

		/**
		 * Baseline alignment lines up labels and fields of different heights. The margin and hgrow
		 * take effect when the row is placed in a GridPane.
		 */
		internal fun createRow(vararg nodes: Node): Region {
			return HBox(5.0, *nodes).apply {
				alignment = Pos.BASELINE_LEFT
				GridPane.setMargin(this, Insets(2.0))
				GridPane.setHgrow(this, Priority.ALWAYS)
			}
		}

		private fun createComboCell(textForOption: (String) -> String, view: ListView<String>): ListCell<String> {
			return RelComboBoxListCell(textForOption)
		}

		private fun createHGrowTextField(givenName: String?): TextField {
			return TextField(givenName).apply {
				maxWidth = Double.MAX_VALUE
				HBox.setHgrow(this, Priority.ALWAYS)
			}
		}

		/**
		 * The add button is the pane's first child, and the existing entries are added after it as
		 * removable chips whose removal drops them from groups.
		 */
		private fun <T> createChipsPane(
			groups: MutableList<T>?,
			buttonText: String,
			createSectionView: (T) -> Pane,
			createNewEntry: () -> T?
		): Pane {
			return FlowPane(5.0, 5.0).apply {
				val btnAddGroup = Button(buttonText)
				children.add(btnAddGroup)
				btnAddGroup.onAction = EventHandler {
					onAddChipClicked(
						createNewEntry,
						groups,
						this,
						btnAddGroup,
						createSectionView,
						it
					)
				}
				groups?.forEach { group ->
					children.add(
						RemoveableGroup(
							createSectionView(group)
						) { removeNode ->
							removeChipEntry(
								groups,
								group,
								removeNode
							)
						}
					)
				}
			}
		}
	}
}
