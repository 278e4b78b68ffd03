package com.prilelia.desktop.model.google.contacts

/** Body of the People API updateContactPhoto request. */
class GooglePeopleAPIPhotoUpload {
    var photoBytes: String? = null
    var personFields: String? = null
}
