/*
 * Adds one check box under the overdue tasks option, bound to the key tasksoverduereminders and
 * passed false.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.prilelia.desktop.view.custom.SubItemPreparer;

/**
 * The option under "show overdue tasks on today": whether overdue tasks also remind.
 */
final class OverdueTasksSubItem implements SubItemPreparer {
    private final SettingsListViewTaskView view;

    OverdueTasksSubItem(SettingsListViewTaskView view) {
        this.view = view;
    }

    @Override
    public void prepareSubItem(OptionPanelBuilder subItems) {
        // The label comes from the view's bundle, so no bundle is passed to this class.
        subItems.addNodeAt(Utils.checkBox(view.bundle.getString("showremindersforoverduetasks"), "tasksoverduereminders", false), null, 0);
    }
}
