package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * Displays the day headers next to an {@link AgendaViewsView}.
 */
public class ScrollPaneDates extends Region {

	/**
	 * Day header width
	 */
	public static final int PREF_WIDTH = 60;

	/**
	 * Used to store the scroll value when entering a drag operation.
	 */
	double scrollPosition;

	public ScrollPaneDates(AgendaViewsView agendaViewsView, LayoutContext layout) {
		this.layout = layout;
		
		// Headers are laid out after the current event has been processed, not inside the scroll
		// change.
		agendaViewsView.vvalueProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
			layoutDateLabels(agendaViewsView, layout.database, newValue);
		}));
		
		setPrefWidth(PREF_WIDTH);
		
		getStyleClass().add("scroll-pane-dates");
		
		// Update the date headers when a day finished loading
		agendaViewsView.addLoadFinishedListener(() -> layoutDateLabels(agendaViewsView, layout.database, agendaViewsView.getVvalue()));
		
		agendaViewsView.addLayoutChangedListener(() -> layoutDateLabels(agendaViewsView, layout.database, agendaViewsView.getVvalue()));
		
		setOnMousePressed(new DragStartHandler(this));
		setOnMouseDragged(new DragScrollHandler(this, agendaViewsView));
	}
	
	private LayoutContext layout;
	
	/**
	 * Lays out the date headers of the visible days.
	 * 
	 * @param agendaViewsView the agenda whose days are shown
	 * @param dataAccess the calendar data
	 * @param newValue the vertical scroll value
	 */
	private void layoutDateLabels(AgendaViewsView agendaViewsView,
			CalendarDataManager dataAccess, Number newValue) {
		int count = 0;
		
		// The part of the calendar view that is visible
		double viewport = newValue.doubleValue() * (((Region) agendaViewsView.getContent()).getHeight() - agendaViewsView.getHeight());
			
		skip: for (AgendaViewsSubViewSingleDay view : (AgendaViewsSubViewSingleDay[]) agendaViewsView.getViews()) {
			Date date = view.getStartDate();
			
			double diff = 0;
			
			// Check whether the day overlaps the visible part
			// The 50 is an approximation of the header height
			if (view.getLayoutY() + view.getEventOffsetY() < viewport && view.getLayoutY() + view.getEventOffsetY() + view.getHeight() >= viewport) {
				diff = 0;
			} else if (view.getLayoutY() + view.getEventOffsetY() + 50 > viewport && view.getLayoutY() + view.getEventOffsetY() - viewport < getHeight()) {
				diff = view.getLayoutY() + view.getEventOffsetY() - viewport;
			} else {
				// View not displayed
				continue skip;
			}
			
			
			AgendaDateHeader layoutResult;
			
			// Headers are reused by position. New ones are created only when more days are visible
			// than before, and extras are removed after the loop.
			if (count < getChildren().size()) {
				layoutResult = (AgendaDateHeader) getChildren().get(count);
			} else {
				layoutResult = new AgendaDateHeader(this);

				layoutResult.setOnMouseClicked(e -> {
					if (e.getClickCount() == 2) {
						// Reads layoutResult.date at click time, so a reused header opens the date
						// it currently shows.
						layout.actions.switchView(layoutResult.date, CalendarActionsManager.ViewType.DAY);
					}
				});
				
				getChildren().add(layoutResult);
			}
			count++;
			
			Calendar calendar = dataAccess.getCalendar();
			calendar.setTime(date);
			layoutResult.dateLabel.setText(String.valueOf(calendar.get(Calendar.DATE)));
			// The weekday array is indexed directly by Calendar.DAY_OF_WEEK values, from 1 to 7.
			layoutResult.weekdayLabel.setText(DateFormatSymbols.getInstance().getShortWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)]);

			layoutResult.date = date;
			
			DialogUtils.setTodayStyle(dataAccess.isToday(date), new Node[] {layoutResult.dateLabel, layoutResult.weekdayLabel});
			
			// Size 60x50
			layoutInArea(layoutResult, 0, diff, PREF_WIDTH, 50, 0, HPos.LEFT, VPos.TOP);
		}	

		if (count < getChildren().size()) {
			getChildren().remove(count, getChildren().size());
		}
		
		setNeedsLayout(true);
	}
	
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		
		// Push the topmost header up, if it overlaps another header
		
		Region topElement = null;
		// Finds the header with the smallest layoutY.
		for (Node child : getChildren()) {
			if (topElement == null || child.getLayoutY() < topElement.getLayoutY()) {
				topElement = (Region) child;
			}
		}

		if (topElement != null) {
			for (Node child : getChildren()) {
				// Only the first overlapping header is considered. With the top header at 0,
				// height 50, and another header at 30, the top header moves to -20.
				if ((child != topElement) && (child.getLayoutY() < (topElement.getLayoutY() + topElement.getHeight()))) {
					// Push the top element
					topElement.setLayoutY(child.getLayoutY() - topElement.getHeight());
					
					break;
				}
			}
		}
	}
}
