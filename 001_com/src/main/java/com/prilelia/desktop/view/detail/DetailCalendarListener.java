/*
 * Keeps an open detail view in step with calendar data changes while the view holds no unsaved
 * edits. It finds the event again, first by UID within its calendar and otherwise by primary key.
 * It then closes the view if the event is deleted or no longer found, or reloads the event with
 * its comment and rebuilds the content. Filter changes are ignored.
 */
package com.prilelia.desktop.view.detail;

import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

import org.apache.commons.lang.StringUtils;

/**
 * Processes calendar data changes.
 *
 */
final class DetailCalendarListener implements CalendarDataListener {

	private LayoutContext layout;
	private SimpleObjectProperty paneProperty;
	private DetailView view;

	DetailCalendarListener(DetailView view, LayoutContext layout,
			SimpleObjectProperty paneProperty) {
		this.view = view;
		this.layout = layout;
		this.paneProperty = paneProperty;
	}

	@Override
	public final void calendarDataChanged() {
		// A dirty view is left untouched so that pending edits are not overwritten by stored data.
		if (!view.dirty) {
			Calendar calendar = view.calendarData.getCalendarOf(view.event);
			// If the event's calendar cannot be found, nothing happens.
			if (calendar != null) {
				final Event eventByUid;
				if (!StringUtils.isEmpty(view.event.getIdentifier())) {
					eventByUid = CalendarDataManager.findEventByUid(view.event.getIdentifier(),
							calendar);
				} else {
					// Without an identifier the event is looked up by its primary key below.
					eventByUid = null;
				}
				Event newEvent = eventByUid;
				// The primary key is also used when a UID is present but the UID lookup finds
				// nothing.
				if (eventByUid == null) {
					newEvent = view.calendarData
							.getEventByPk(view.event.getPk());
				}
				
				if (newEvent != null) {
					if (newEvent.isDeleted()) {
						// The event was deleted.
						Platform.runLater(() -> {
							view.onClose();
						});
					} else {
						try {
							// The event is resolved on the calling thread before any UI work is
							// queued. If parsing fails, view.event and the shown content keep
							// their old state.
							view.event = view.calendarData
									.resolveEventWithComment(newEvent);
							Platform.runLater(() -> {
								// Remove everything except for the first child.
								List<Node> firstChild = new ArrayList<Node>(
										view.vBoxEntries.getChildren().subList(0, 1));
								// The first child is copied into a new list because subList is a
								// view of the children list that setAll replaces. This needs at
								// least one child. The two button rows are then added back
								// directly after it.
								view.vBoxEntries.getChildren().setAll(firstChild);
								view.vBoxEntries.getChildren().add(view.hBoxButtons);
								view.vBoxEntries.getChildren().add(view.hBoxButtons2);
								view.buildContent(view.event, layout, paneProperty);
							});
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				} else {
					// the event does not exist any more, so we're closing the detail
					// view.
					Platform.runLater(() -> {
						view.onClose();
					});
				}
			}
		}
	}

	@Override
	public final void calendarDataFilterChanged() {
		// Ignore this.
		
	}

}
