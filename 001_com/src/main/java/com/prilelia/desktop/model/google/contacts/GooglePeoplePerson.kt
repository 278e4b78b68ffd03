/*
 * Holds one contact record as mutable, nullable properties with a no-argument constructor:
 * identity fields sit beside one list per kind of contact detail, and each element type shown here
 * carries its own FieldMetadata. Nothing here checks or links the properties to each other, so
 * every read needs a null check.
 */
package com.prilelia.desktop.model.google.contacts

/**
 * Google Contact / Google People API person JSON object.
 */
public class GooglePeoplePerson {
    /**
     * Starts as null, and nothing in this class assigns it or checks its format.
     */
    public var resourceName: String? = null
    public var etag: String? = null
    /**
     * Typed PersonMetadata, unlike the FieldMetadata carried by each list element type shown here.
     */
    public var metadata: PersonMetadata? = null
    /**
     * Each list property defaults to null rather than to an empty list, so null and empty remain
     * distinct states for callers.
     */
    public var addresses: List<Address>? = null
    /**
     * A single string kept beside the ageRanges list; this class does not keep the two in step.
     */
    public var ageRange: String? = null
    public var ageRanges: List<AgeRangeType>? = null
    public var biographies: List<Biography>? = null
    public var birthdays: List<Birthday>? = null
    public var braggingRights: List<BraggingRights>? = null
    public var calendarUrls: List<CalendarUrl>? = null
    public var clientData: List<ClientData>? = null
    public var coverPhotos: List<CoverPhoto>? = null
    public var emailAddresses: List<EmailAddress>? = null
    public var events: List<Event>? = null
    public var externalIds: List<ExternalId>? = null
    public var fileAses: List<FileAs>? = null
    public var genders: List<Gender>? = null
    public var imClients: List<ImClient>? = null
    public var interests: List<Interest>? = null
    public var locales: List<Locale>? = null
    public var locations: List<Location>? = null
    public var memberships: List<Membership>? = null
    public var miscKeywords: List<MiscKeyword>? = null
    public var names: List<Name>? = null
    public var nicknames: List<Nickname>? = null
    public var occupations: List<Occupation>? = null
    public var organizations: List<Organization>? = null
    public var phoneNumbers: List<PhoneNumber>? = null
    public var photos: List<Photo>? = null
    public var relations: List<Relation>? = null
    public var relationshipInterests: List<RelationshipInterest>? = null
    public var relationshipStatuses: List<RelationshipStatus>? = null
    public var residences: List<Residence>? = null
    public var sipAddresses: List<SipAddress>? = null
    public var skills: List<Skill>? = null
    public var taglines: List<Tagline>? = null
    public var urls: List<Url>? = null
    public var userDefined: List<UserDefined>? = null
}
