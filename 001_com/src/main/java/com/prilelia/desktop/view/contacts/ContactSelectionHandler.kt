package com.prilelia.desktop.view.contacts

/**
 * Class to handle the select action when a contact is selected.
 * @param controller link to the controller
 */
internal class ContactSelectionHandler(private val controller: SearchGALController) : Function3<Any?, Any?, ContactDetails?, Unit> {

    /**
     * Called when a contact is selected. Hides the window.
     * @param contact the contact that was selected
     */
    override fun invoke(t1: Any?, t2: Any?, contact: ContactDetails?) {
        // The listener is notified before the window hides.
        controller.contactSelectedListener.contactSelected(contact)
        // The window is reached through the list view, so the list must be in a shown scene.
        controller.listViewContacts.scene.window.hide()
    }
}
