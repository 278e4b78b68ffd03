package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.macos.CalendarDataListener;

class MacOsCalendarDataListener implements CalendarDataListener {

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
