/*
 * Specializes the contact editor for one contact layout. It adds a single full-name entry and uses
 * an empty photo pane. It builds the organization, phone, email, address and website sections
 * through createSection, passing each the contact's list, a localized add-button text, a row
 * factory that draws one entry and a factory that creates new entries.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.view.LabelEditGridPane
import com.prilelia.desktop.view.contacts.ContactDetails
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import org.apache.commons.lang.StringUtils

class ContactEditCardDAVController : ContactEditController() {

  /**
   * Only the full-name row is added here. When the name is blank, the row gets the
   * show-all-attributes checkbox's selected property, and otherwise null. Edits go through
   * FullNameSetter, which also flags the name as overridden.
   */
  override fun populateEntries(contactWithSubobjects: ContactDetails, result: LabelEditGridPane) =
      with(contactWithSubobjects) {
        with(contact) {
            result.addLabeledEntry(
                getResourceString("fullname"),
                if (StringUtils.isBlank(fullName)) checkShowAllAttributes.selectedProperty() else null,
                fullName,
                FullNameSetter(this, this@ContactEditCardDAVController)
                                  )
        }
  }

  /**
   * An empty HBox, so this editor shows no photo.
   */
  override fun createPhotoPane(): Pane = HBox()

  override fun createOrganizationSection() = createSection(organizations,
      programSettings.resourceBundle.getString("addorganization"), OrganizationRowFactory(this), ContactOrganizationFactory)

  override fun createPhoneSection() =
      createSection(phoneNumbers, programSettings.resourceBundle.getString("addphonenumber"), PhoneNumberRowFactory(this),
          PhoneNumberFactory)

  override fun createEmailSection() =
      createSection(emails, programSettings.resourceBundle.getString("addemailaddress"),
          EmailRowBuilder2(this), EmailFactory)

  override fun createAddressSection() =
      createSection(addresses, programSettings.resourceBundle.getString("addaddress"), PostalAddressRowFactory(this),
          PostalAddressFactory)

  override fun createWebsiteSection(): PaneWithCreator<ContactWebsite> = createSection(websites, programSettings.resourceBundle.getString("addwebsite"),
      WebsiteEntryBuilder(this), ContactWebsiteFactory.instance)
}
