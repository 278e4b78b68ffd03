/*
 * Extends the data listener with a callback naming the changed day entries.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.common.formatting.DayEntry;

public interface CalendarDaysListener extends CalendarDataListener {
   void changedDays(DayEntry... days);
}
