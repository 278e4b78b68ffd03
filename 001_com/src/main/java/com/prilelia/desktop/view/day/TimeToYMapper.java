/*
 * Converts a Calendar time, given a start date, to an integer y coordinate.
 */
package com.prilelia.desktop.view.day;

import java.util.Calendar;
import java.util.Date;

public interface TimeToYMapper {

    public int getYForTime(Calendar c, Date startDate);
}
