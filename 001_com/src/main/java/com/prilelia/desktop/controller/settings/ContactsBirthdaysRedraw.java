package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;

/**
 * When the birthday options of the contacts change: shows or hides the birthday calendars and rebuilds the birthdays.
 */
final class ContactsBirthdaysRedraw implements Redrawable {
    private final SettingsListViewDisplayAndUseGeneral view;

    ContactsBirthdaysRedraw(SettingsListViewDisplayAndUseGeneral view) {
        this.view = view;
    }

    @Override
    public void redraw() {
        CalendarDataManager calendarStore = view.calendarStore;
        calendarStore.setBirthdaysEnabled(PropertyUtils.getBooleanPropertyOrDefault("displaycontactsbirthdays", false));
        calendarStore.syncBirthdays(false);
    }
}
