/*
 * Calendar view that also accepts an event through multiselect.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.model.db.SimpleEvent;

public interface MultiselectCalendarView extends CalendarView {

    void multiselect(SimpleEvent event);
}
