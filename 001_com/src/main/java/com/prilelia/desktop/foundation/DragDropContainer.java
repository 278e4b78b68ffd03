/*
 * Holds the state of the one drag in progress in static fields shared by the previews and views,
 * and turns a drop into calendar changes. handleDrop has two paths. When draggedEvent is set, that
 * event is moved or copied to the drop time together with every other selected event. Otherwise a
 * new one-hour event, titled from dropped text or files, is saved in the default edit calendar.
 * endDrag removes the drop menu and lets the preview finish, after which preview is null.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.ActionBarOverlay;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

public final class DragDropContainer {
    public static final DataFormat prileliaDataFormat = new DataFormat("application/prilelia");

    public static Region draggedNode;
    public static SimpleEvent draggedEvent;
    public static Pane targetPane;
    public static Point2D dragOffset;
    /**
     * Index inside pane of target node
     */
    public static int insertIndex;
    /**
     * Called once when an existing event is dropped, then cleared.
     */
    public static DragFinishedListener dragCallback;
    public static DragPreview preview;

    public enum MoveOrCopy {
        MOVE,
        COPY
    }

    public static void endDrag() {
        finishDrag(true);
    }

    public static void finishDrag(boolean animated) {
        ActionBarOverlay.removeActiveBox();

        // preview must be set when this runs; it is cleared afterwards so the next drag starts
        // without one.
        preview.onDragEnd(true);
        preview = null;
    }

    public static void handleDrop(DragEvent dragEvent, MoveOrCopy moveOrCopy, CalendarDataManager calendarDataManager, CalendarActionsManager actionsManager, Date startTime, int eventLength) {
        handleDrop(dragEvent, moveOrCopy, calendarDataManager, actionsManager, startTime, eventLength, false);
    }

    public static void handleDrop(DragEvent dragEvent, MoveOrCopy moveOrCopy, CalendarDataManager calendarDataManager, CalendarActionsManager actionsManager, Date startTime, int eventLength, boolean sendNotifications) {
        try {
            Set<DataFormat> contentTypes = dragEvent.getDragboard().getContentTypes();
            if (draggedEvent != null) {
                // Drag and drop of an existing event

                if (dragCallback != null) {
                    dragCallback.dragFinished();
                }

                // The offset is taken before the dragged event moves, and it is then applied to
                // the rest of the selection. Dragging from 9:00 to 11:00 gives two hours, so a
                // selected 14:00 event goes to 16:00.
                long timeDiff = startTime.getTime() - draggedEvent.getStartTime().getTime();

                // Update the representing event
                if (moveOrCopy == MoveOrCopy.MOVE) {
                    // For a move, the end is first set to the old start plus eventLength minutes
                    // (30 gives 1,800,000 ms) before rescheduleEvent shifts the event to
                    // startTime. Notifications follow the dragdropsendsnotifications property, not
                    // the argument.
                    draggedEvent.setEndTime(new Date(draggedEvent.getStartTime().getTime() + eventLength * 60 * 1000));
                    calendarDataManager.rescheduleEvent(draggedEvent, startTime, PropertyUtils.getBooleanPropertyOrDefault("dragdropsendsnotifications", false), false, null);
                } else {
                    // A copy uses the caller's sendNotifications flag instead.
                    calendarDataManager.moveEventToDateWithOptions(draggedEvent, startTime, sendNotifications);
                }

                if (calendarDataManager.selectedEvents.size() > 1) {
                    for (CalendarItem calendarItem : calendarDataManager.selectedEvents) {
                        SimpleEvent selectedEvent;
                        // The dragged event is skipped by identity because it was handled above;
                        // selected items that are not SimpleEvents are ignored.
                        if ((calendarItem instanceof SimpleEvent) && ((selectedEvent = (SimpleEvent) calendarItem) != draggedEvent)) {

                            final Date selectedStartTime = new Date(selectedEvent.getStartTime().getTime() + timeDiff);

                            if (moveOrCopy == MoveOrCopy.MOVE) {
                                calendarDataManager.rescheduleEvent(selectedEvent, selectedStartTime, PropertyUtils.getBooleanPropertyOrDefault("dragdropsendsnotifications", false), false, null);
                            } else {
                                calendarDataManager.moveEventToDate(selectedEvent, selectedStartTime);
                            }
                        }
                    }
                }

                dragCallback = null;
            } else {
                // Adding a new event via drag and drop of external content

                Event event = new Event();
                event.setStartTime(startTime);
                // New events last one hour: 60 * 60 * 1000 = 3,600,000 ms after startTime.
                event.setEndTime(new Date(event.getStartTime().getTime() + 60 * 60 * 1000));
                event.setFkCalendar(calendarDataManager.getDefaultEditCalendar().getPk());

                // Plain text takes precedence over files, and only the first file's absolute path
                // is used; with neither type the title stays unset.
                if (contentTypes.contains(DataFormat.PLAIN_TEXT)) {
                    event.setTitle((String) dragEvent.getDragboard().getContent(DataFormat.PLAIN_TEXT));
                } else if (contentTypes.contains(DataFormat.FILES)) {
                    event.setTitle(((List<File>) dragEvent.getDragboard().getContent(DataFormat.FILES)).get(0).getAbsolutePath());
                }

                calendarDataManager.saveEvent(event);
            }

            // Both calls are skipped when an AppThrowable is caught, since that path only prints
            // the stack trace.
            actionsManager.redraw();
            actionsManager.editEvent(null);
        } catch (AppThrowable throwable) {
            throwable.printStackTrace();
        }
    }
}
