/*
 * Handles drops on a day view and chooses one of four paths. A drag with a DefaultDragPreview is
 * placed and passed to the preview. A task in TaskDragData, or one dragged from a TaskView2, goes
 * through handleDrop, which moves, copies or asks the user. Any other drop creates an all-day
 * event on the view's date. The drag state is read from static fields of DragDropContainer and
 * TaskDragData, which other code fills before the drop.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DefaultDragPreview;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.TaskDragData;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.month.DateViewable;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

import org.apache.commons.lang.SystemUtils;

/**
 * Drag/drop event handler.
 * @param <T> pane type that provides the start date of the drop target
 */
public final class DragDropHandler<T extends Pane & DateViewable> implements
		EventHandler<DragEvent> {

	// CHECKSTYLE.OFF
	public CalendarDataManager dataStore;
	/**
	 * Held weakly, so get() may return null once the pane is gone; handleDrop checks for that and
	 * falls back to the day view.
	 */
	private final WeakReference<Pane> calendarPaneRef;
	private final ResourceBundle bundle;
	private T dayView;
	public CalendarActionsManager actionsManager;
	/**
	 * Also held weakly; handleDrop checks both the reference and its target before using them.
	 */
	private WeakReference<Pane> overlayPaneRef;

	/**
	 * Constructor.
	 * @param dataManager data manager
	 * @param calendarPane parent pane of calendar
	 * @param bundleToUse bundle for localization
	 * @param pay drag view
	 * @param actionsManagerToUse actions manager
	 * @param overlayPane overlay pane
	 */
	public DragDropHandler(CalendarDataManager dataManager, Pane calendarPane,
			ResourceBundle bundleToUse, T pay,
			CalendarActionsManager actionsManagerToUse, Pane overlayPane) {
		this.dataStore = dataManager;
		this.calendarPaneRef = new WeakReference<Pane>(calendarPane);
		this.bundle = bundleToUse;
		this.dayView = pay;
		this.actionsManager = actionsManagerToUse;
		this.overlayPaneRef = new WeakReference<Pane>(overlayPane);
	}
	// CHECKSTYLE.ON

	private void handleDrop(Date dayDate, GTasksTask taskToDrag,
			DragEvent dragEvent) {
		Pane p = null;
		Pane overlayPane = null;
		p = calendarPaneRef.get();
		if (this.overlayPaneRef != null) {
			overlayPane = this.overlayPaneRef.get();
		}
		double x;
		double y;
		// Moves the drop point from overlay to calendar pane coordinates through screen positions.
		// Example: event x 20, overlay at screen x 100, calendar pane at screen x 40 gives x 80.
		if (p != null && overlayPane != null) {
			x = dragEvent.getX()
					+ overlayPane.localToScreen(0, 0).getX()
					- p.localToScreen(0, 0).getX();
			// h is the preview height, or 0 without a preview; DialogUtils.centerOffset adjusts
			// the event y by it.
			double h = DragDropContainer.preview != null ? DragDropContainer.preview
					.getPreviewSize().getHeight() : 0;
			y = DialogUtils.centerOffset(dragEvent.getY(), h) + overlayPane.localToScreen(0, 0).getY()
					- p.localToScreen(0, 0).getY();
		} else {
			// Without both panes, the action bar is shown in the day view at the raw event
			// coordinates.
			p = dayView;
			x = dragEvent.getX();
			y = dragEvent.getY();
		}

		// On Windows a COPY transfer mode copies the task without asking.
		if (SystemUtils.IS_OS_WINDOWS && dragEvent.getTransferMode() == TransferMode.COPY) {
			DialogUtils.copyTaskToDate(dayDate, taskToDrag, dataStore, actionsManager);
			DragDropContainer.endDrag();
		} else if (PropertyUtils.getBooleanPropertyOrDefault("dragdropalwaysmove", false)) {
			DialogUtils.moveTaskToDate(dayDate, taskToDrag, dataStore, actionsManager);
			DragDropContainer.endDrag();
		} else {
			// Otherwise the action bar offers move, copy and cancel, in the order of the three
			// handlers. Each handler ends the drag; cancel also calls notifyDaysChanged on the
			// data store.
			ActionBarOverlay.showActionButtons(p, x, y,
					bundle, actionEvent -> {
						DialogUtils.moveTaskToDate(dayDate, taskToDrag, dataStore, actionsManager);
						DragDropContainer.endDrag();
					}, actionEvent -> {
						DialogUtils.copyTaskToDate(dayDate, taskToDrag, dataStore, actionsManager);
						DragDropContainer.endDrag();
					},
					actionEvent -> {
						DragDropContainer.endDrag();
						dataStore.notifyDaysChanged();
					},
					false, null);
		}
	}

	@Override
	public final void handle(DragEvent t) {
		Date dayDate = dayView.getStartDate();

		if (DragDropContainer.preview instanceof DefaultDragPreview) {
			// Sets the dragged node's x to the overlay's left edge in calendar pane coordinates,
			// and its y to the drop y in the same coordinates.
			DragDropContainer.draggedNode
					.setLayoutX(overlayPaneRef.get().localToScreen(0, 0).getX() - calendarPaneRef.get().localToScreen(0, 0).getX());

			double y = t.getY() + overlayPaneRef.get().localToScreen(0, 0).getY()
					- calendarPaneRef.get().localToScreen(0, 0).getY();
			DragDropContainer.draggedNode.setLayoutY(y);

			// With the drop menu enabled, the node is moved into the calendar pane and set
			// unmanaged, so the pane's layout does not move or resize it.
			if (((DefaultDragPreview) DragDropContainer.preview).isDropMenuEnabled()) {
				DialogUtils.removeFromParent(DragDropContainer.draggedNode);
				DragDropContainer.draggedNode.setManaged(false);
				calendarPaneRef.get().getChildren().add(DragDropContainer.draggedNode);
			}

			// Keep the dragged event's time of day, but move it to this view's date.
			if (DragDropContainer.draggedEvent != null) {
				Calendar dayCalendar = dataStore.getCalendar();
				dayCalendar.setTime(dayView.getStartDate());
				Calendar eventCalendar = dataStore.getCalendar();
				eventCalendar.setTime(DragDropContainer.draggedEvent.getStartTime());
				// Example: a dragged event starting at 14:30 on one day, dropped on a view whose
				// start date is another day, gives that other day at 14:30.
				eventCalendar.set(dayCalendar.get(Calendar.YEAR), dayCalendar.get(Calendar.MONTH), dayCalendar.get(Calendar.DATE));
				dayDate = eventCalendar.getTime();
			}

			((DefaultDragPreview) DragDropContainer.preview).handleDragDropped(t, dayDate,
					dataStore, dayView,
					calendarPaneRef, overlayPaneRef, actionsManager,
					bundle, new DragDurationProvider(this));
		} else if (TaskDragData.draggedTask != null) {
			handleDrop(dayDate, TaskDragData.draggedTask, t);
			// Cleared after use so the next drop does not pick up this task again.
			TaskDragData.draggedTask = null;
		} else if (t.getGestureSource() instanceof TaskView2) {
			TaskView2 taskView = (TaskView2)t.getGestureSource();
			handleDrop(dayDate, taskView.getTask(), t);
		} else {
			// No known drag source: a new all-day event starts on the view's date.
			actionsManager.createEvent(
				DragDropContainer.preview,
				new NewEventData().setStartDate(dayDate).setAllDay(true)
			);
		}

		// Consumed in every branch, so no other handler acts on this drop.
		t.consume();
	}
}
