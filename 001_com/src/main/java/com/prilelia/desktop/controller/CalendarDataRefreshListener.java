/*
 * Asks the controller's reminder manager to schedule a reminder check against the current calendar
 * data. Changes to the data and changes to its filter both lead to the same rescheduling.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.CalendarDataListener;

class CalendarDataRefreshListener implements CalendarDataListener {

    private Controller controller;

    CalendarDataRefreshListener(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void calendarDataChanged() {
        this.controller.reminderManager.scheduleCheck(this.controller.calendarData);
    }

    @Override
    public void calendarDataFilterChanged() {
        this.controller.reminderManager.scheduleCheck(this.controller.calendarData);

    }
}
