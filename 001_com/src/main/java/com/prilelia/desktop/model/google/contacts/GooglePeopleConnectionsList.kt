package com.prilelia.desktop.model.google.contacts

/** One page of the people/me/connections list of the Google People API. */
class GooglePeopleConnectionsList {
    var connections: List<GooglePeoplePerson>? = null
    var nextPageToken: String? = null
    var nextSyncToken: String? = null
}
