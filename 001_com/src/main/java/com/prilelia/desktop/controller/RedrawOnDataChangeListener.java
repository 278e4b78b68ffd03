/*
 * Redraws through the controller's refresh action whenever calendar data changes. Filter changes
 * trigger nothing here.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.CalendarDataListener;

class RedrawOnDataChangeListener implements CalendarDataListener {

    private Controller controller;

    RedrawOnDataChangeListener(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void calendarDataChanged() {
        this.controller.refreshCalendarAction.redraw();
    }

    @Override
    public void calendarDataFilterChanged() {

    }
}
