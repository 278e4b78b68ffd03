package com.prilelia.desktop.model.google.contacts

/** Result of the People API updateContactPhoto request. */
class GooglePeopleAPIUploadResultPerson {
    var person: GooglePeoplePerson? = null
}
