/*
 * Forwards calendar data notifications to a DefaultCalendarView and runs every reload on the
 * JavaFX thread through DialogUtils.runOnFxThread. A change to specific days reloads only those
 * days through a DateArrayFilter. A data change or a filter change reloads everything.
 */
package com.prilelia.desktop.view;

import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.CalendarDaysListener;
import com.prilelia.desktop.persistency.DateArrayFilter;

final class CalendarViewDataListener implements CalendarDaysListener {
    private DefaultCalendarView view;

    CalendarViewDataListener(DefaultCalendarView view) {
        this.view = view;
    }

    @Override
    public final void changedDays(DayEntry... args) {
        DialogUtils.runOnFxThread(() -> view.reloadData(new DateArrayFilter(args)));
    }

    @Override
    public final void calendarDataChanged() {
        DialogUtils.runOnFxThread(() -> view.reloadData());
    }

    @Override
    public final void calendarDataFilterChanged() {
        DialogUtils.runOnFxThread(() -> view.reloadData());
    }
}
