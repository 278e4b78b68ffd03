/*
 * Plain holder that pairs one agenda day's date with its calendar items and a changed flag, tied
 * to the owning view.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.model.CalendarItem;

import java.util.Date;
import java.util.List;

final class AgendaDayData {
    public List<CalendarItem> events;
    public Date date;
    public boolean changed;
    private AgendaViewsView view;

    private AgendaDayData(AgendaViewsView view) {
        this.view = view;
    }

    AgendaDayData(AgendaViewsView view, byte unused) {
        this(view);
    }
}
