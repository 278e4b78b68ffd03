/*
 * Receives an event's start time and its duration as an int.
 */
package com.prilelia.desktop.view.edit;

import java.util.Date;

public interface EventTimeListener {

    void setEventStartTime(Date date);

    void setEventDuration(int duration);
}
