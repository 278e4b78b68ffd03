package com.prilelia.desktop.model.google.contacts

/** The contactGroups list of the Google People API. */
class GooglePeopleGroupsFeed {
    var contactGroups: List<PeopleContactGroup> = ArrayList()

    /** A contact group, with its members when it is fetched alone. */
    class PeopleContactGroup {
        var resourceName: String? = null
        var metadata: GroupMetadata? = null
        var groupType: String? = null
        var name: String? = null
        var formattedName: String? = null
        var memberResourceNames: List<String>? = null
    }

    /** Metadata of a contact group. */
    class GroupMetadata {
        var updateTime: String? = null
    }
}
