package com.prilelia.desktop.view.month;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.view.TextEventView;

/**
 * Called after the view of an event of a day has been created and shown.
 */
public interface EventViewCreatedListener {

	void viewForEventCreated(TextEventView view, SimpleEvent event);

}
