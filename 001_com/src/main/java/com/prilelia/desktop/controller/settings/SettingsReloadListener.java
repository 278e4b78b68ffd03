package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.LabeledPart;
import com.prilelia.desktop.foundation.StringConsumer;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

/**
 * When the time zone of the program changes: moves the stored date-only values to the new time zone, then reloads the data.
 */
final class SettingsReloadListener implements StringConsumer {
    private final SettingsListViewDisplayAndUseGeneral view;
    private final LayoutContext layoutContext;

    SettingsReloadListener(SettingsListViewDisplayAndUseGeneral view, LayoutContext layoutContext) {
        this.view = view;
        this.layoutContext = layoutContext;
    }

    @Override
    public void accept(String timeZone) {
        LabeledPart.migrateTimeZone(view.calendarStore, timeZone, layoutContext.database::refreshViews);
    }
}
