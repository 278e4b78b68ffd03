/*
 * Calendar display that can also report whether it shows a given date.
 */
package com.prilelia.desktop.view;

import java.util.Date;

public interface CalendarDateView extends CalendarDisplay {

    boolean showsDate(Date date);
}
