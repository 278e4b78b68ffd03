/*
 * Handles an add action in the edit view by creating a blank customer notification and wrapping it
 * in an editable row inside a removable row. The row is recorded in the edit view's notification
 * rows and inserted into the row pane, so each action adds one more row, placed just before the
 * container node.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.CustomerNotification;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.RemoveableRow;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

final class AddCustomerNotificationHandler implements EventHandler<ActionEvent>
{
	private final EditView			editView;
	private final Event				event;
	private final CalendarDataManager	session;
	private final ResourceBundle	bundle;
	/**
	 * Node that new rows are inserted in front of, so added rows stack above it.
	 */
	private final Node				container;

	public AddCustomerNotificationHandler(EditView editView, Event event, CalendarDataManager session, ResourceBundle bundle, Node container)
	{
		this.editView = editView;
		this.event = event;
		this.session = session;
		this.bundle = bundle;
		this.container = container;
	}

	@Override
	public final void handle(ActionEvent event)
	{
		final CustomerNotification notification = new CustomerNotification();
		// this.event is the calendar event held by the handler; the handle parameter of the same
		// name is the action event and is not used.
		final CustomerNotificationRow notificationRow = new CustomerNotificationRow(notification, this.event, this.session, this.bundle, this.editView.layoutContext);
		final RemoveableRow<CustomerNotificationRow> removableRow = new RemoveableRow<>(notificationRow);
		this.editView.notificationRows.add(removableRow);
		this.editView.paneRows.addNodeBefore(removableRow, this.container);
	}

}
