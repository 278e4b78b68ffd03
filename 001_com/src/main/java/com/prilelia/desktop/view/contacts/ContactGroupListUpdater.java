/*
 * Rebuilds the contact list view when a group's contacts arrive, but only if that group is still
 * the one chosen in the combo box, compared by identity. Results for a group that is no longer
 * chosen are dropped. The stored contactsort setting picks the order. A FilteredList then hides
 * deleted contacts, and that list becomes both view.filteredContacts and the list view's items.
 */
package com.prilelia.desktop.view.contacts;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.Contact;
import com.prilelia.desktop.model.db.ContactGroup;
import com.prilelia.desktop.persistency.PropertyUtils;

import io.reactivex.functions.Consumer;

import java.util.Comparator;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;

final class ContactGroupListUpdater implements Consumer<ObservableList<Contact>> {
    private ContactListView view;
    private ContactGroup group;

    ContactGroupListUpdater(ContactListView view, ContactGroup group) {
        this.view = view;
        this.group = group;
    }

    @Override
    public final void accept(ObservableList<Contact> contacts){
        if (view.comboBoxContactGroup.getValue() == group) {
            view.updatePlaceholder();

            int sortMode = PropertyUtils.getIntegerProperty("contactsort", 0);
            // sort is applied before filtering
            ObservableList<Contact> displayContacts = contacts;
            switch (sortMode) {
                case 1: // by surname
                    // Mode 1 sorts by the value Utils.firstNonBlank picks from familyName,
                    // displayName and title, and breaks ties by its pick from displayName and
                    // title. Any other mode keeps the incoming order.
                    displayContacts = new SortedList<>(contacts,
                            Comparator.comparing((Contact contact) -> Utils.firstNonBlank(contact.familyName, contact.displayName, contact.title))
                                    .thenComparing(contact -> Utils.firstNonBlank(contact.displayName, contact.title))
                    );
                    break;

                case 0:
                default:
                // nothing to do
            }

            // filter contacts to show
            view.filteredContacts = new FilteredList<>(displayContacts, contact -> !contact.deleted);

            view.updateFilter();

            view.listViewContacts.setItems(view.filteredContacts);

            view.listViewContacts.setCellFactory(listView -> new ContactCellRenderer());

        }

    }

}
