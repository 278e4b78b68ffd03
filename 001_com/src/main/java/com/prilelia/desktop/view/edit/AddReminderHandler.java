/*
 * Adds a reminder row to the edit view, either from an action event or by a direct call to
 * addReminder. Each call creates a new reminder preset with the method given at construction,
 * builds its row, records it in the edit view's reminder rows and inserts it before the container
 * node.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.BaseReminder.ReminderMethod;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.persistency.CalendarDataManager;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

final class AddReminderHandler implements EventHandler<ActionEvent>
{
	private final EditView				editView;
	private final Event					event;
	private final CalendarDataManager	session;
	private final ResourceBundle		bundle;
	private final Node					container;
	private final ReminderMethod		method;

	public AddReminderHandler(EditView editView, Event event, CalendarDataManager session, ResourceBundle bundle, Node container, ReminderMethod method)
	{
		this.editView = editView;
		this.event = event;
		this.session = session;
		this.bundle = bundle;
		this.container = container;
		this.method = method;
	}

	/**
	 * Callable without an event; unlike the customer notification handler, the row is inserted as
	 * it is, with no removable wrapper.
	 */
	public final void addReminder()
	{
		final Reminder reminder = new Reminder();
		reminder.setMethod(this.method);
		final ReminderRow reminderRow = new ReminderRow(reminder, this.event, this.session, this.bundle);
		this.editView.reminderRows.add(reminderRow);
		this.editView.paneRows.addNodeBefore(reminderRow, this.container);
	}

	@Override
	public final void handle(ActionEvent event)
	{
		addReminder();
	}

}
