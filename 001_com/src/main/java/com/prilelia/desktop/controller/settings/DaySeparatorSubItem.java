package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.prilelia.desktop.view.custom.SubItemPreparer;

import java.util.ResourceBundle;

/**
 * The option under "vertical lines" of the day view: the colour of the line between the days (0: the default grey).
 */
final class DaySeparatorSubItem implements SubItemPreparer {
    private final SettingsListViewDayView view;
    private final ResourceBundle bundle;

    DaySeparatorSubItem(SettingsListViewDayView view, ResourceBundle bundle) {
        this.view = view;
        this.bundle = bundle;
    }

    @Override
    public void prepareSubItem(OptionPanelBuilder subItems) {
        subItems.addNodeAt(Utils.colorPicker(bundle.getString("color"), "daysepcolor", 0), null, 0);
    }
}
