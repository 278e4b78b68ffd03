package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.model.db.ContactImage

/**
 * A combination of a ContactDetails and its ContactImages, representing a person.
 * @see ContactDetails
 * @see ContactImage
 */
class ContactWithImages(
    /**
     * The contact details object.
     */
    val contactWithSubobjects: ContactDetails,
    /**
     * The images of the contact.
     */
    val images: List<ContactImage>,
)
