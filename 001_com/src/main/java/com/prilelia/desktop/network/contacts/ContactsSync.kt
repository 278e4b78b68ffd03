/*
 * Keeps one account's contacts in step with the Google People API in both directions and reports
 * progress to the given progress view. syncContacts first reconciles contact groups. It then pages
 * through the connections list, as a full download when no sync token is stored and as an
 * incremental one otherwise, and passes each person to importPerson, which writes the contact and
 * its sub-lists through the ContactManager cache. Finally it reloads group memberships.
 * uploadChangedContacts sends each locally flagged contact back, building a person from the server
 * copy plus local data, then re-imports the server's answer so local identifiers and fields follow
 * the server. The account's sync token links one run to the next: it is saved after a finished
 * pass and cleared, with the local data removed, when the server rejects it. Photos are fetched on
 * a background thread pool and are uploaded after the contact itself, because the photo call needs
 * the resource name.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.http.HttpStatusException
import com.prilelia.common.http.NotFoundException
import com.prilelia.desktop.foundation.BadRequestException
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.NotAuthorizedException
import com.prilelia.desktop.model.AccountCleanupUtils
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.db.ContactImage
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.google.contacts.Address
import com.prilelia.desktop.model.google.contacts.Biography
import com.prilelia.desktop.model.google.contacts.Birthday
import com.prilelia.desktop.model.google.contacts.EmailAddress
import com.prilelia.desktop.model.google.contacts.Event
import com.prilelia.desktop.model.google.contacts.FieldMetadata
import com.prilelia.desktop.model.google.contacts.FileAs
import com.prilelia.desktop.model.google.contacts.GDate
import com.prilelia.desktop.model.google.contacts.GooglePeopleAPIPhotoUpload
import com.prilelia.desktop.model.google.contacts.GooglePeopleAPIUploadResultPerson
import com.prilelia.desktop.model.google.contacts.GooglePeopleConnectionsList
import com.prilelia.desktop.model.google.contacts.GooglePeopleGroupsFeed
import com.prilelia.desktop.model.google.contacts.GooglePeoplePerson
import com.prilelia.desktop.model.google.contacts.ImClient
import com.prilelia.desktop.model.google.contacts.ModifyContactGroupMembers
import com.prilelia.desktop.model.google.contacts.Name
import com.prilelia.desktop.model.google.contacts.Nickname
import com.prilelia.desktop.model.google.contacts.Organization
import com.prilelia.desktop.model.google.contacts.PhoneNumber
import com.prilelia.desktop.model.google.contacts.Relation
import com.prilelia.desktop.model.google.contacts.Url
import com.prilelia.desktop.model.google.contacts.UserDefined
import com.prilelia.desktop.network.RestRequest
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.contacts.SyncContactsProgressView
import com.prilelia.common.formatting.ListSyncer
import com.prilelia.desktop.network.contacts.ContactSyncChanges
import java.io.IOException
import java.util.ResourceBundle
import java.util.Base64
import java.util.logging.Logger
import javax.xml.bind.JAXBException
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.RequestBody
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper

/**
 * Handles the sync of contacts for a single account.
 */
class ContactsSync(val account: Account,
                   private val progressView: SyncContactsProgressView) {

    /**
     * Helpers used by both download and upload: building the mapper, the person field mask and
     * parsing locally stored dates.
     */
    companion object {
        /**
         * Builds a new mapper on each call; the callers in this class create one wherever they
         * need it instead of sharing one.
         */
        private fun createMapper(): ObjectMapper {
            val objectMapper = ObjectMapper()
            // Allows new fields in a backwards compatible way
            objectMapper.deserializationConfig.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
            return objectMapper
        }

        /**
         * Comma-separated mask of the person attributes that are read and written; it is used as
         * personFields on reads and, through buildPersonFields, as updatePersonFields.
         */
        private val PERSONFIELDS_FULL = "addresses,birthdays,emailAddresses,imClients,locations,names,organizations,phoneNumbers,relations,urls,userDefined,biographies,events"

        /**
         * Starts with a comma so it can be appended directly to PERSONFIELDS_FULL; it names the
         * photo fields.
         */
        private val PERSONFIELDS_READONLY = ",coverPhotos,photos"

        /**
         * Passing true returns PERSONFIELDS_FULL alone, and passing false appends the photo
         * fields. The update call passes true for updatePersonFields and false for personFields,
         * so photos are read back but are not listed as fields to update. Example: false ends in
         * ...,biographies,events,coverPhotos,photos.
         */
        private fun buildPersonFields(includeReadOnlyAttributes: Boolean) =
                PERSONFIELDS_FULL + if (includeReadOnlyAttributes) "" else PERSONFIELDS_READONLY

        /**
         * Turns a stored date string into a GDate by fixed character positions, without
         * validation. It handles two shapes, a year-less form that starts with two dashes and a
         * full year-month-day form. A string shorter than those positions throws from substring,
         * and non-digits throw from toInt.
         */
        private fun parseBirthday(value: String?): GDate? {
            // Both a real null and the literal text null mean no date, so a field that was turned
            // into the text null is sent as no date.
            if (value == null || value == "null") {
                return null
            }
            // Year-less form, for example --03-15: characters 2..3 give month 3 and 5..6 give day
            // 15, and the year stays unset.
            if (value.startsWith("--")) {
                return GDate().apply { month = value.substring(2, 4).toInt(); day = value.substring(5, 7).toInt() }
            }
            // Full form, for example 1990-03-15: characters 0..3 give year 1990, 5..6 give month 3
            // and 8..9 give day 15.
            return GDate().apply {
                year = value.substring(0, 4).toInt()
                month = value.substring(5, 7).toInt()
                day = value.substring(8, 10).toInt()
            }
        }
    }

    var pageToken: String? = null

    /**
     * Syncs contacts for this account.
     */
    fun syncContacts(resourceBundle: ResourceBundle, contactsSyncedChanges: ContactSyncChanges) {
        // The groups request sits outside the try, so an HTTP failure here ends the sync before
        // any contact is touched. Groups are read in one request of up to 1000, and no page token
        // is followed.
        val contactGroupsString = fetchText("https://people.googleapis.com/v1/contactGroups?pageSize=1000")
        try {
            val objectMapper = createMapper()

            val groupsFeed = objectMapper.readValue(contactGroupsString, GooglePeopleGroupsFeed::class.java)
            assert(groupsFeed.contactGroups != null)
            progressView.addMessage(ContactTextUtils.formatMessage("Loaded {0} contact groups", groupsFeed.contactGroups.size))
            // Reconciles the server's groups with this account's stored groups. ContactGroupSync
            // receives contactsSyncedChanges, whose groupsChanged flag is read further down to
            // decide whether memberships are reloaded.
            val contactGroupsList = ContactManager.getInstance()!!.getGroupsForAccount(account)
            ListSyncer.syncLists(groupsFeed.contactGroups, contactGroupsList, ContactGroupSync(contactsSyncedChanges, this))

            // The add and set calls below change this builder in place, so the same builder
            // carries the page token and the sync parameters across loop iterations.
            var nextUrl = HttpUrl.parse("https://people.googleapis.com/v1/people/me/connections")!!
                    .newBuilder()
                    .addQueryParameter("pageSize", "100")
                    .addQueryParameter("personFields", buildPersonFields(false))
            // No stored token means a full download. The account's local data is removed first so
            // that only what the server returns remains, and the server is asked to hand out a new
            // token.
            if (account.contactsSyncToken == null) {
                ContactManager.getInstance()!!.removeAccountData(account, resourceBundle)
                nextUrl = nextUrl.addQueryParameter("requestSyncToken", "true")
            } else {
                // With a token the server returns only the people changed since that token,
                // including ones whose metadata marks them deleted; importPerson removes those.
                nextUrl = nextUrl.addQueryParameter("syncToken", account.contactsSyncToken)
            }

            // Loops over result pages until a page comes without a next page token. A rejected
            // token makes the catch block switch the builder to a full download, and the loop then
            // repeats the request.
            while (true) {
                try {
                    val connectionsList = objectMapper.readValue(fetchText(nextUrl.build().toString()), GooglePeopleConnectionsList::class.java)
                    connectionsList.connections?.forEach {
                        // true lets importPerson start a photo download for each imported person
                        // that has a photo.
                        importPerson(it, true)
                        contactsSyncedChanges.downloadedContacts = true
                    }
                    // Overwritten on every page, so the value from the last page is the one
                    // persisted after the loop.
                    account.contactsSyncToken = connectionsList.nextSyncToken
                    val nextPageToken = connectionsList.nextPageToken
                    // setQueryParameter replaces the previous pageToken instead of adding a second
                    // one, and a blank token is treated like none.
                    if (nextPageToken != null && !nextPageToken.isBlank()) {
                        nextUrl.setQueryParameter("pageToken", nextPageToken)
                    } else {
                        break
                    }
                } catch (e: HttpStatusException) {
                    // 410 and 400 are read as a rejected sync token only while a token is set;
                    // with no token the same statuses are rethrown as real errors.
                    if (e.statusCode == 410 || e.statusCode == 400) {
                        // Sync token invalid.
                        if (account.contactsSyncToken != null) {
                            // The cleared token is persisted before the local data is removed, so
                            // any later run also starts with a full download instead of reusing
                            // the rejected token.
                            account.contactsSyncToken = null
                            AccountManager.getInstance(resourceBundle).addAccount(account)

                            // Switches the URL to the full-download form; the next loop iteration
                            // repeats the request with requestSyncToken.
                            nextUrl.removeAllQueryParameters("syncToken")

                            ContactManager.getInstance()!!.removeAccountData(account, resourceBundle)
                            nextUrl.addQueryParameter("requestSyncToken", "true")
                        } else {
                            throw e
                        }
                    } else {
                        throw e
                    }
                }
            }
            // Persists the account with the sync token from the last page, which is the starting
            // point of the next incremental run.
            AccountManager.getInstance(resourceBundle).addAccount(account)

            // Memberships are refetched only when groups or contacts changed, so an incremental
            // run with no changes skips one request per group.
            if (contactsSyncedChanges.groupsChanged || contactsSyncedChanges.downloadedContacts) {
                // Load all memberships for contact groups.
                progressView.addMessage(resourceBundle.getString("loadingcontactgroupmembers"))
                // Reads the group list again after the group sync above, so groups added in this
                // run are included.
                for (contactGroup in ContactManager.getInstance()!!.getGroupsForAccount(account)) {
                    // maxMembers 100000 asks for all member resource names in one response;
                    // fetchTextWithRetry retries a failed request once.
                    val peopleContactGroupString = fetchTextWithRetry("https://people.googleapis.com/v1/${contactGroup.identifier}?maxMembers=100000")
                    val peopleContactGroup = createMapper().readValue(peopleContactGroupString, GooglePeopleGroupsFeed.PeopleContactGroup::class.java)

                    // Matches the server's member resource names against the contacts locally
                    // linked to this group, and ContactGroupMerger(contactGroup) applies the
                    // differences.
                    ListSyncer.syncLists(peopleContactGroup.memberResourceNames, ContactManager.getInstance()!!.getContactsInGroup(contactGroup), ContactGroupMerger(contactGroup))
                }

                // Clears the changed group lists of this account's contacts.
                val contactsChanged: MutableList<Contact> = mutableListOf()
                // Each contact of this account with pending group changes has them cleared,
                // because the memberships just loaded from the server are taken as current. The
                // downloadedContacts flag is set for it as well.
                ContactManager.getInstance()!!.contactCache.items.forEach {
                    if (it.fkAccount == account.pk && it.changedContactGroups != null) {
                        it.changedContactGroups = null
                        contactsChanged.add(it)

                        contactsSyncedChanges.downloadedContacts = true
                    }
                }
                // Writes the modified contacts back through the cache in one call.
                ContactManager.getInstance()!!.contactCache.addAll(contactsChanged)
            }
        } catch (e: JAXBException) {
            e.printStackTrace()
        }
    }

    /**
     * Imports a single person into the database.
     */
    private fun importPerson(entry: GooglePeoplePerson, shouldDownloadPhoto: Boolean) {
        // Find in database.
        val existingContact: Contact? = ContactManager.getInstance()!!.contactCache.findContact(account, entry.resourceName!!)
        // Check if deleted.
        if (entry.metadata != null && entry.metadata?.deleted == true) {
            // The lookup just above uses resourceName with !!, so a person without one throws. A
            // deleted flag for an unknown contact needs no action, while a known contact is
            // reported and dropped from the cache items.
            if (existingContact != null) {
                // Deleted contact.
                progressView.addDeletedContact(existingContact)

                // The message text comes from the resource bundle in the progress view's settings,
                // not from the bundle passed to syncContacts.
                progressView.addMessage("${progressView.programSettings.resourceBundle.getString("syncdeleted")} ${existingContact.displayName}")

                // Removes contact.
                ContactManager.getInstance()!!.contactCache.items.remove(existingContact)
            }
        } else if (entry.names != null ||
                entry.metadata != null ||
                entry.addresses != null ||
                entry.ageRanges != null ||
                entry.ageRange != null ||
                entry.biographies != null ||
                entry.birthdays != null ||
                entry.braggingRights != null ||
                entry.calendarUrls != null ||
                entry.clientData != null ||
                entry.coverPhotos != null ||
                entry.emailAddresses != null ||
                entry.events != null ||
                entry.externalIds != null ||
                entry.fileAses != null ||
                entry.imClients != null ||
                entry.interests != null ||
                entry.locales != null ||
                entry.locations != null ||
                entry.memberships != null ||
                entry.miscKeywords != null ||
                entry.nicknames != null ||
                entry.occupations != null ||
                entry.organizations != null ||
                entry.phoneNumbers != null ||
                entry.relations != null ||
                entry.relationshipInterests != null ||
                entry.relationshipStatuses != null ||
                entry.residences != null ||
                entry.taglines != null ||
                entry.userDefined != null ||
                entry.urls != null ) {
            // Create new contact.
            val isNewContact: Boolean
            // Any non-null attribute counts as content, and metadata alone is enough. A person
            // with none of these attributes is skipped without changes.
            val contact: Contact
            // A new contact takes the resource name as identifier, the etag and this account's
            // key; an existing contact is updated in place.
            if (existingContact == null) {
                isNewContact = true
                contact = Contact().apply {
                    identifier = entry.resourceName
                    etag = entry.etag
                    fkAccount = account.pk
                }
            } else {
                isNewContact = false
                contact = existingContact
            }
            // Scalar fields take the first entry of each list. A missing list clears the field, so
            // a value removed on the server is also removed locally. updated stores the etag.
            contact.apply {
                updated = entry.etag
                fileAs = entry.fileAses?.first()?.value
                nickname = entry.nicknames?.first()?.value
                deleted = false
                // Stored as text from asISOString; parseBirthday reads this text back when
                // uploading.
                birthday = entry.birthdays?.first()?.date?.asISOString()
                val name = entry.names?.first()
                givenName = name?.givenName
                additionalName = name?.middleName
                familyName = name?.familyName
                namePrefix = name?.honorificPrefix
                nameSuffix = name?.honorificSuffix
                fullName = name?.displayName
                content = entry.biographies?.first()?.value
                contentType = entry.biographies?.first()?.contentType
                photoLink = null
                photoLink = entry.photos?.first()?.url
                // Recomputes displayName from the fields just set; the progress messages below use
                // it.
                generateDisplayName()
            }
            println("Loaded ${contact.fullName}")

            if (isNewContact) {
                progressView.addMessage("${progressView.programSettings.resourceBundle.getString("syncnew")} ${contact.displayName}")
            } else {
                progressView.addMessage("${progressView.programSettings.resourceBundle.getString("syncchanged")} ${contact.displayName}")
            }

            // Saved before the sub-lists are synced, because those read and write rows keyed by
            // contact.pk.
            ContactManager.getInstance()!!.contactCache.saveContact(contact)

            // When downloading is requested, a contact with a photo gets a background fetch and a
            // contact without one has its stored images deleted. When it is false, the stored
            // image is left as it is, which is how the upload path keeps a pending or just-saved
            // local photo.
            if (shouldDownloadPhoto) {
                if (contact.isHasPhoto) {
                    fetchPhotoAsync(contact)
                } else {
                    Database.getInstance().deleteWhere("fkContact=${contact.pk}", ContactImage::class.java, null)
                }
            }

            // Each sub-list is reconciled by ListSyncer between the server list and the rows
            // loaded for contact.pk, using a merger bound to the contact. These seven lists are
            // passed even when the server list is null.
            val contactOrganizations = ContactManager.getInstance()!!.organizations.getBatch(contact.pk)
            ListSyncer.syncLists(entry.organizations, contactOrganizations, OrganizationSync(contact))
            val contactEmails = ContactManager.getInstance()!!.emails.getBatch(contact.pk)
            ListSyncer.syncLists(entry.emailAddresses, contactEmails, EmailSync(contact))
            val contactEvents = ContactManager.getInstance()!!.events.getBatch(contact.pk)
            ListSyncer.syncLists(entry.events, contactEvents, EventSync(contact))
            val contactImMessengers = ContactManager.getInstance()!!.instantMessages.getBatch(contact.pk)
            ListSyncer.syncLists(entry.imClients, contactImMessengers, ImSync(contact))
            val contactWebsites = ContactManager.getInstance()!!.websites.getBatch(contact.pk)
            ListSyncer.syncLists(entry.urls, contactWebsites, WebsiteSync(contact))
            val contactPhoneNumbers = ContactManager.getInstance()!!.phoneNumbers.getBatch(contact.pk)
            ListSyncer.syncLists(entry.phoneNumbers, contactPhoneNumbers, PhoneNumberMerger(contact))
            val contactPostalAddresses = ContactManager.getInstance()!!.postalAddresses.getBatch(contact.pk)
            ListSyncer.syncLists(entry.addresses, contactPostalAddresses, PostalAddressMerger(contact))
            // User-defined fields and relations are synced only when present, so a null from the
            // server leaves the stored rows unchanged.
            if (entry.userDefined != null) {
                val contactUserDefinedFields = ContactManager.getInstance()!!.userDefinedFields.getBatch(contact.pk)
                ListSyncer.syncLists(entry.userDefined, contactUserDefinedFields, UserDefinedFieldMerger(contact))
            }
            if (entry.relations != null) {
                val contactRelations = ContactManager.getInstance()!!.relations.getBatch(contact.pk)
                ListSyncer.syncLists(entry.relations, contactRelations, RelationMerger(contact))
            }
        }
    }

    /**
     * Uploads contacts that have changed locally to Google.
     */
    fun uploadChangedContacts(resources: ResourceBundle, contactsSyncedChanges: ContactSyncChanges) {
        // Becomes true once any contact upload has deleted or uploaded a photo.
        var uploadedImage = false

        // Loads all changed contacts.
        val contactList = ContactManager.getInstance()!!.contactCache.items.filter {  it.needsUpload && it.fkAccount == account.pk }

        // Synchronizes each changed contact to Google.
        for (contact in contactList) {
            // Each contact is loaded together with its sub-objects. An exception that
            // uploadContact does not catch ends this loop and leaves the remaining contacts for a
            // later run.
            val uploadResult = uploadContact(ContactDetails.createLoaded(contact), resources)
            uploadedImage = uploadedImage || uploadResult.hasUploadedImage
        }

        // Waits 10 seconds if an image has been uploaded.
        if (uploadedImage) {
            // Blocks the calling thread for the whole pause.
            Thread.sleep(10000)
        }
    }

    /**
     * Uploads the changed contact to Google.
     */
    private fun uploadContact(contactWithSubobjects: ContactDetails, resources: ResourceBundle): ImageUploadFlag {
        // Set when a photo is deleted on the server or uploaded, and returned inside the flag.
        var uploadedImage = false
        try {
            // A locally deleted contact is removed on the server first and then locally. NotFound
            // means it was already gone, and the local removal still runs.
            if (contactWithSubobjects.contact.deleted) {
                try {
                    // Delete.
                    RestRequest(account, "https://people.googleapis.com/v1/${contactWithSubobjects.contact.identifier}:deleteContact", false)
                            .delete("*")
                } catch (e: NotFoundException) {
                    // It was already deleted.
                    Logger.getGlobal().info("Contact was already deleted.")
                }

                // Removes the contact in the database.
                ContactManager.getInstance()!!.contactCache.items.remove(contactWithSubobjects.contact)
            } else {
                var uploadURL = ""
                var uploadedGoogleSyncPerson: GooglePeoplePerson

                val objectMapper = createMapper()

                // For a known contact the current server copy is read first, so the update carries
                // its resource name, its etag and any attributes that are not overwritten below.
                if (contactWithSubobjects.contact.identifier != null) {
                    // Already uploaded.
                    try {
                        uploadedGoogleSyncPerson = objectMapper.readValue(RestRequest(account, "https://people.googleapis.com/v1/${contactWithSubobjects.contact.identifier}?personFields=${buildPersonFields(false)}", false).bodyText, GooglePeoplePerson::class.java)
                    } catch (e: HttpStatusException) {
                        // Could not load the contact - it is created again.
                        Logger.getGlobal().info("Contact could not be loaded ${e.statusCode}.")
                        // Any status error is treated as a missing server contact: the identifier
                        // is cleared so the create branch below posts it as new.
                        uploadedGoogleSyncPerson = GooglePeoplePerson()
                        contactWithSubobjects.contact.identifier = null
                    }
                } else {
                    uploadedGoogleSyncPerson = GooglePeoplePerson()
                }

                // Blank content removes the biography on the server, and the content type defaults
                // to CONTENT_TYPE_UNSPECIFIED when none is stored.
                if (StringUtils.isNotBlank(contactWithSubobjects.contact.content)) {
                    uploadedGoogleSyncPerson.biographies = listOf(Biography().apply {
                        value = contactWithSubobjects.contact.content
                        contentType = contactWithSubobjects.contact.contentType ?: "CONTENT_TYPE_UNSPECIFIED"
                    })
                } else {
                    uploadedGoogleSyncPerson.biographies = null
                }

                // Each sub-list replaces the server list as a whole, and a null local list sets
                // the field to null. E-mails, IM clients, phones, addresses and relations map the
                // local rel through their fromRelToPeopleAPI converters, while organizations,
                // events and websites send rel unchanged.
                uploadedGoogleSyncPerson.organizations = contactWithSubobjects.organizations?.map {
                    Organization().apply {
                        // domain is filled from the local label field.
                        domain = it.label
                        metadata = FieldMetadata().apply {
                            primary = it.prim
                        }
                        type = it.rel
                        department = it.orgDepartment
                        jobDescription = it.orgJobDescription
                        name = it.orgName
                        symbol = it.orgSymbol
                        title = it.orgTitle
                        location = it.gwhere
                    }
                }

                uploadedGoogleSyncPerson.emailAddresses = contactWithSubobjects.emails?.map {
                    EmailAddress().apply {
                        value = it.address
                        displayName = it.displayName
                        type = ContactEmail.fromRelToPeopleAPI(it.rel)
                        metadata = FieldMetadata().apply {
                            primary = it.prim
                        }
                    }
                }

                // Event dates go through parseBirthday, so a whenEvent value in neither of its
                // shapes throws before any request is sent.
                uploadedGoogleSyncPerson.events = contactWithSubobjects.events?.map {
                    Event().apply {
                        type = it.rel
                        date = parseBirthday(it.whenEvent)
                    }
                }

                uploadedGoogleSyncPerson.imClients = contactWithSubobjects.instantMessengers?.map {
                    ImClient().apply {
                        username = it.address
                        metadata = FieldMetadata().apply {
                            primary = it.prim
                        }
                        protocol = ContactIM.fromProtocolToPeopleAPI(it.protocol)
                        type = ContactIM.fromRelToPeopleAPI(it.rel)
                    }
                }

                uploadedGoogleSyncPerson.urls = contactWithSubobjects.websites?.map {
                    Url().apply {
                        value = it.href
                        type = it.rel
                        metadata = FieldMetadata().apply {
                            primary = it.prim
                        }
                    }
                }

                uploadedGoogleSyncPerson.phoneNumbers = contactWithSubobjects.phoneNumbers?.map {
                    PhoneNumber().apply {
                        type = ContactPhoneNumber.fromRelToPeopleAPI(it.rel)
                        value = it.text
                        metadata = FieldMetadata().apply { primary = it.prim }
                    }
                }

                uploadedGoogleSyncPerson.addresses = contactWithSubobjects.postalAddresses?.map {
                    Address().apply {
                        type = ContactStructuredPostalAddress.fromRelToPeopleAPI(it.rel)
                        metadata = FieldMetadata().apply {
                            primary = it.prim
                        }
                        streetAddress = it.street
                        extendedAddress = it.extendedAddress
                        poBox = it.pobox
                        city = it.city
                        region = it.region
                        postalCode = it.postcode
                        country = it.country
                        countryCode = it.countryCode
                        formattedValue = it.formattedAddress
                    }
                }

                uploadedGoogleSyncPerson.userDefined = contactWithSubobjects.userDefinedFields?.map {
                    UserDefined().apply {
                        key = it.keyname
                        value = it.valuecontent
                    }
                }

                uploadedGoogleSyncPerson.relations = contactWithSubobjects.relations?.map {
                    Relation().apply {
                        type = ContactRelation.fromRelToPeopleAPI(it.rel)
                        person = it.text
                    }
                }

                // fileAs, nickname and birthday each become a one-element list or null, matching
                // how importPerson reads only the first entry.
                if (contactWithSubobjects.contact.fileAs != null) {
                    uploadedGoogleSyncPerson.fileAses = listOf(FileAs().apply {
                        value = contactWithSubobjects.contact.fileAs
                    })
                } else {
                    uploadedGoogleSyncPerson.fileAses = null
                }

                if (contactWithSubobjects.contact.nickname != null) {
                    uploadedGoogleSyncPerson.nicknames = listOf(Nickname().apply {
                        value = contactWithSubobjects.contact.nickname
                    })
                } else {
                    uploadedGoogleSyncPerson.nicknames = null
                }

                if (contactWithSubobjects.contact.birthday != null) {
                    uploadedGoogleSyncPerson.birthdays = listOf(Birthday().apply {
                        date = parseBirthday(contactWithSubobjects.contact.birthday)
                    })
                } else {
                    uploadedGoogleSyncPerson.birthdays = null
                }

                // A single name is always sent, built from the local name parts, with
                // unstructuredName taken from fullName.
                uploadedGoogleSyncPerson.names = listOf(Name().apply {
                    displayName = contactWithSubobjects.contact.displayName
                    unstructuredName = contactWithSubobjects.contact.fullName

                    givenName = contactWithSubobjects.contact.givenName
                    familyName = contactWithSubobjects.contact.familyName
                    middleName = contactWithSubobjects.contact.additionalName
                    honorificPrefix = contactWithSubobjects.contact.namePrefix
                    honorificSuffix = contactWithSubobjects.contact.nameSuffix
                })

                // Photo (if changed or removed)
                val photoImage = ContactManager.getPhotoImage(contactWithSubobjects.contact)
                var imageBytes: ByteArray? = null
                // Only a photo flagged for upload is handled. The bytes are read now so that both
                // this removal check and the later upload step can tell a new photo from a removed
                // one.
                if (photoImage != null && photoImage.needsUpload) {
                    imageBytes = ContactManager.getPhotoBytes(contactWithSubobjects.contact)

                    // No bytes with the upload flag set means the photo was removed locally.
                    if (imageBytes == null) {
                        // Photo has been removed - deletes it on the server.
                        if (StringUtils.isNotBlank(contactWithSubobjects.contact.identifier)) {
                            // Deletion needs a server identifier. For a contact not yet created,
                            // nothing is deleted and the image keeps its flag.
                            val restRequest = RestRequest(account, "https://people.googleapis.com/v1/${contactWithSubobjects.contact.identifier}:deleteContactPhoto")
                            restRequest.delete("*")

                            // Clearing the flag before the contact update lets importPerson below
                            // sync the photo state again.
                            photoImage.needsUpload = false
                            Database.getInstance().save(photoImage)

                            uploadedImage = true
                        }
                    }
                }

                val uploadedJSONPerson: String
                // Create or update is chosen by the identifier, which may have been cleared above
                // when the server copy could not be read.
                if (contactWithSubobjects.contact.identifier == null) {
                    // New contact, POST
                    uploadURL = "https://people.googleapis.com/v1/people:createContact"

                    try {
                        val restRequest = RestRequest(account, uploadURL, true)
                        uploadedJSONPerson = restRequest.postBody(RequestBody.create(MediaType.parse("application/json"),
                                objectMapper.writeValueAsString(uploadedGoogleSyncPerson)));
                    } catch (e: BadRequestException) {
                        // The body is logged before rethrowing so a rejected request can be
                        // inspected; the log text says POST in both branches.
                        Logger.getGlobal().severe("POST failed: ${objectMapper.writeValueAsString(uploadedGoogleSyncPerson)}")
                        throw e;
                    }
                } else {
                    try {
                        // updatePersonFields uses the mask without the photo fields and
                        // personFields the mask with them, so the response includes the photo
                        // link.
                        uploadURL = "https://people.googleapis.com/v1/${contactWithSubobjects.contact.identifier}:updateContact?updatePersonFields=${buildPersonFields(true)}&personFields=${buildPersonFields(false)}"

                        val restRequest = RestRequest(account, uploadURL, false);
                        uploadedJSONPerson = restRequest.putBody(objectMapper.writeValueAsString(uploadedGoogleSyncPerson))
                    } catch (e: BadRequestException) {
                        Logger.getGlobal().severe("POST failed: ${objectMapper.writeValueAsString(uploadedGoogleSyncPerson)}")
                        throw e;
                    }
                }

                // The server's response is imported like a downloaded person, which also stores a
                // newly assigned resource name.
                val resultGoogleSyncPerson = objectMapper.readValue(uploadedJSONPerson, GooglePeoplePerson::class.java)

                // Updates the contact.
                contactWithSubobjects.contact.identifier = resultGoogleSyncPerson.resourceName
                // Photo download is allowed only when a local image record exists and nothing is
                // pending for it, as after the removal above. A pending new photo is therefore not
                // overwritten by the server's old one.
                importPerson(resultGoogleSyncPerson, photoImage != null && !photoImage.needsUpload)

                // Group memberships.
                val registeredGroups = ContactManager.getInstance()!!.contactGroupLinks.getBatch(contactWithSubobjects.contact.pk).map { it.fkContactGroup }
                // changedContactGroups holds JSON with a lists array of group identifiers whose
                // membership changed. The local link decides whether each one becomes an add or a
                // remove.
                if (contactWithSubobjects.contact.changedContactGroups != null) {
                    // Changes list has been found.

                    val jsonNode: JsonNode = objectMapper.readTree(contactWithSubobjects.contact.changedContactGroups)
                    jsonNode.get("lists").forEach {
                        // Pauses between group requests.
                        Thread.sleep(1000)

                        val contactGroup = ContactManager.getInstance()!!.getGroupByIdentifier(it?.textValue)
                        // Skips unknown groups, groups of other accounts and system groups other
                        // than the defaults listed by DefaultContactGroups.
                        if (contactGroup != null && contactGroup.fkAccount == account.pk && (contactGroup.systemGroup != "SYSTEM_CONTACT_GROUP" || DefaultContactGroups.getDefaultGroupNames().contains(contactGroup.identifier))) {
                            // Contact group has changed.
                            if (registeredGroups.contains(contactGroup.pk)) {
                                // Must be added.
                                Logger.getGlobal().info("Added contact ${contactWithSubobjects.contact.identifier} to ${contactGroup.title}")

                                // The members:modify body carries only this one resource name to
                                // add, and the response is printed to standard output.
                                val restRequest = RestRequest(account, "https://people.googleapis.com/v1/${contactGroup.identifier}/members:modify", false)
                                val contactUploadResult: String = restRequest.postBody(RequestBody.create(MediaType.parse("application/json"),
                                        objectMapper.writeValueAsString(
                                                ModifyContactGroupMembers().apply {
                                                    resourceNamesToAdd = listOf(contactWithSubobjects.contact.identifier)
                                                })
                                ))
                                print(contactUploadResult)
                            } else {
                                // Must be removed.
                                Logger.getGlobal().info("Removed contact ${contactWithSubobjects.contact.identifier} from ${contactGroup.title}")

                                // The same call, with the resource name in resourceNamesToRemove.
                                val restRequest = RestRequest(account, "https://people.googleapis.com/v1/${contactGroup.identifier}/members:modify", false)
                                val contactUploadResult = restRequest.postBody(RequestBody.create(MediaType.parse("application/json"),
                                                objectMapper.writeValueAsString(
                                                        ModifyContactGroupMembers().apply {
                                                            resourceNamesToRemove = listOf(contactWithSubobjects.contact.identifier)
                                                        })
                                ))
                                print(contactUploadResult)
                            }
                        }
                    }
                }

                // Uploads the photo.
                if (photoImage != null && photoImage.needsUpload) {
                    // Uploads an updated photo.
                    uploadURL = "https://people.googleapis.com/v1/${contactWithSubobjects.contact.identifier}:updateContactPhoto"

                    // A pending photo without bytes was handled as a removal above, so only real
                    // image data is uploaded. The data is base64 encoded in the JSON body,
                    // together with personFields so that the answer includes the updated person.
                    if (imageBytes != null) {
                        Logger.getGlobal().info("Upload image to $uploadURL")

                        val photoUpload = GooglePeopleAPIPhotoUpload().apply {
                            photoBytes = Base64.getEncoder().encodeToString(imageBytes)
                            personFields = buildPersonFields(false)
                        }

                        val uploadResult = objectMapper.readValue(RestRequest(account, uploadURL).putBody(objectMapper.writeValueAsString(photoUpload)), GooglePeopleAPIUploadResultPerson::class.java)
                        val uploadedPerson = uploadResult.person
                        // When the answer has no person, nothing is saved and the image stays
                        // flagged for the next upload.
                        if (uploadedPerson != null) {
                            // Reuses the stored image record when there is one, so the contact
                            // gets no second record, and the uploaded bytes become the local copy.
                            val photoLoadedImage = ContactManager.getPhotoImage(contactWithSubobjects.contact) ?: ContactImage()
                            photoLoadedImage.apply {
                                fkContact = contactWithSubobjects.contact.pk
                                needsUpload = false
                                this.imageBytes = imageBytes
                                Database.getInstance().save(this)
                            }
                            uploadedImage = true

                            // Re-imports with photo download turned off, which refreshes the photo
                            // link without fetching the image just sent.
                            importPerson(uploadedPerson, false)
                            Logger.getGlobal().info("Loaded PhotoLink: ${contactWithSubobjects.contact.photoLink}")
                        }
                    }
                }

                // An empty identifier after these calls means no server contact exists, so the
                // local copy is dropped. Otherwise the upload flag is cleared and the contact is
                // saved.
                if (StringUtils.isBlank(contactWithSubobjects.contact.identifier)) {
                    // Contact upload failed.
                    ContactManager.getInstance()!!.contactCache.items.remove(ContactManager.getInstance()!!.contactCache.getByPk(contactWithSubobjects.contact.pk))
                } else {
                    contactWithSubobjects.contact.needsUpload = false
                    ContactManager.getInstance()!!.contactCache.saveContact(contactWithSubobjects.contact)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            DialogUtils.showError("Google Contacts Sync", e)
        } catch (e: JAXBException) {
            e.printStackTrace()
        }

        return ImageUploadFlag(uploadedImage)
    }

    /**
     * Fetches the photo of a contact in the background and stores it.
     */
    private fun fetchPhotoAsync(contact: Contact)
    {
        // A blank link means there is nothing to fetch, and the stored image is not touched here.
        if (StringUtils.isBlank(contact.photoLink)) {
            return
        }

        // Runs on the shared pool, so the photo may be stored after the sync has moved on. HTTP
        // and I/O errors are only logged.
        AccountCleanupUtils.threadPool.execute {
            try {
                val photoBytes = loadPhoto(contact)

                var contactImage: ContactImage? = null
                // A pk of 0 is treated as not yet saved, so no lookup is made and a new record is
                // created.
                if (contact.pk != 0) contactImage = Database.getInstance().selectFirst(ContactImage::class.java, "fkContact=${contact.pk}", null)
                if (contactImage == null) {
                    contactImage = ContactImage().apply {
                        fkContact = contact.pk
                    }
                }
                // loadPhoto can return null, and that null is saved as the image bytes.
                contactImage.apply {
                    this.imageBytes = photoBytes
                    Database.getInstance().save(this)
                }
            } catch (e: HttpStatusException) {
                Logger.getGlobal().info("PhotoLink: ${contact.photoLink}")
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Nullable version of downloading the photo.
     */
    private fun loadPhoto(contact: Contact): ByteArray? {
        // Returns the bytes, null for status codes other than 404, 401 and 403, or the outcome of
        // one delayed retry after a 404.
        val photoLink = contact.photoLink
        try {
            return RestRequest(account, photoLink).bodyBytes
        } catch (e: HttpStatusException) {
            // A 404 waits 10 seconds on the current thread, which is the pool thread when called
            // from fetchPhotoAsync. It then retries once through downloadPhotoBytes, which returns
            // null instead of throwing for statuses other than 401 and 403.
            if (e.statusCode == 404) {
                // Retries once after waiting.
                Thread.sleep(10000)
                return downloadPhotoBytes(photoLink!!)
            } else if (e.statusCode == 401 || e.statusCode == 403) {
                // Authorization failures reach the caller as NotAuthorizedException instead of
                // being treated as a missing photo.
                throw NotAuthorizedException()
            }
        }

        return null
    }

    /**
     * Fetches data from Google People API.
     */
    private fun fetchText(url: String): String = RestRequest(account, url, false).bodyText

    /**
     * Fetches data from Google People API, retrying a single time.
     */
    private fun fetchTextWithRetry(url: String): String =
        try {
            // On the first status error the trace is printed and the request is retried once after
            // two seconds; a second failure propagates to syncContacts.
            RestRequest(account, url, false).bodyText
        } catch (e: HttpStatusException) {
            e.printStackTrace()
            // One retry.
            Thread.sleep(2000)
            RestRequest(account, url, false).bodyText
        }

    /**
     * Downloads the photo, returns no photo if the status code is not applicable.
     */
    private fun downloadPhotoBytes(url: String): ByteArray? {
        // Within this class it serves as loadPhoto's retry: 401 and 403 throw
        // NotAuthorizedException, and any other status returns null.
        return try {
            RestRequest(account, url).bodyBytes
        } catch (e: HttpStatusException) {
            if (e.statusCode == 401 || e.statusCode == 403) {
                throw NotAuthorizedException()
            } else {
                e.printStackTrace()

                return null;
            }
        }
    }

}
