/*
 * On a macOS calendar change, clears the day-event cache and then notifies that days changed. This
 * happens only when the calendar data holds a macOS account; otherwise the change is ignored.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.macos.MacOSChangeListener;

class MacOsCalendarDataListener implements MacOSChangeListener {

    private Controller controller;

    MacOsCalendarDataListener(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void calendarDataChanged() {
        if (this.controller.calendarData.hasMacAccount()) {
            this.controller.calendarData.dayEventCache2.clear();
            this.controller.calendarData.notifyDaysChanged();
        }
    }
}
