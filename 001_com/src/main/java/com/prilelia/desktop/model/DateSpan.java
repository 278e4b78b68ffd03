package com.prilelia.desktop.model;

import java.util.Date;

public final class DateSpan {

    /**
     * Start date.
     */
    public Date start;
    /**
     * All-day flag.
     */
    public boolean allDay;
    /**
     * End date.
     */
    public Date end;

    /**
     * Constructor.
     *
     * @param start  Start date.
     * @param allDay All-day?
     * @param end    End date.
     */
    public DateSpan(Date start, boolean allDay, Date end) {
        super();
        this.start = start;
        this.allDay = allDay;
        this.end = end;
    }

}
