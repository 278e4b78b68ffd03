/*
 * Adds two check boxes under the birthday option: one for the age and one for the birth year. Each
 * is bound to its own preference key and passed true.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.prilelia.desktop.view.custom.SubItemPreparer;

import java.util.ResourceBundle;

/**
 * The options under "display birthdays from contacts": whether the age and the birth year are shown.
 */
final class BirthdayContactsSubItem implements SubItemPreparer {
    private final SettingsListViewDisplayAndUseGeneral view;
    private final ResourceBundle bundle;

    /**
     * Only the bundle is read when the sub-items are built; it supplies the translated labels.
     */
    BirthdayContactsSubItem(SettingsListViewDisplayAndUseGeneral view, ResourceBundle bundle) {
        this.view = view;
        this.bundle = bundle;
    }

    @Override
    public void prepareSubItem(OptionPanelBuilder subItems) {
        // The key displaycontactsbirthdaysage is separate from the birth year key below, so the
        // two options are switched independently.
        subItems.addNodeAt(Utils.checkBox(bundle.getString("displayage"), "displaycontactsbirthdaysage", true), null, 0);
        subItems.addNodeAt(Utils.checkBox(bundle.getString("year"), "displaycontactsbirthdaysbirthyear", true), null, 0);
    }
}
