package com.prilelia.desktop.view.month;

import java.util.Date;

/** A view that shows a date, beginning with its start date. */
public interface DateViewable {

    /**
     * The date the view begins with.
     */
    Date getStartDate();
}
