/*
 * Callback through which the ICS import hands each created event to its caller.
 */
package com.prilelia.desktop.persistency.icsimport;

import com.prilelia.desktop.model.db.Event;

public interface EventSaver {

    /**
     * Saves the event.
     */
    void saveEvent(Event event);

}
