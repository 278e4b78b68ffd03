/*
 * Ends a contacts load by hiding the controller's progress indicator and showing the received
 * contacts in its list view as an observable list; the second argument is ignored.
 */
package com.prilelia.desktop.view.contacts

import com.sun.javafx.collections.ObservableListWrapper

internal class ContactsLoadedHandler(private val controller: SearchGALController) : Function2<ArrayList<ContactDetails>, Any?, Unit> {

    override fun invoke(contacts: ArrayList<ContactDetails>, t2: Any?) {
        controller.progressIndicatorContacts.isVisible = false
        controller.listViewContacts.items = ObservableListWrapper(contacts)
    }
}
