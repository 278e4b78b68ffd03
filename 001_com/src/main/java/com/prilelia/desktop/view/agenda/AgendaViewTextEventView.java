/*
 * Renders one event as an agenda entry: a title row with optional icons and an optional completion
 * checkbox, followed by optional time, location and description rows. Everything is built once in
 * the constructor from display settings. The two shorter constructors fill in white text and a
 * default DescriptionStyle, then pass on to the full one, which hands fixed flags to TextEventView
 * before filling contentBox. Completed and past events are faded or struck through according to
 * settings. The inherited label-building hook is empty and final, so every row comes from the
 * constructor.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.HtmlTextFlowBuilder;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.MyLabel;
import com.prilelia.desktop.view.TextEventView;
import com.prilelia.desktop.view.TimedObject;
import com.prilelia.desktop.view.TextStyleOptions;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.control.CheckBox;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.jetbrains.annotations.Nullable;

public class AgendaViewTextEventView extends TextEventView implements TimedObject {

	public AgendaViewTextEventView(SimpleEvent event, CalendarDataManager optionsViewController, CalendarActionsManager calendarActionsManager,
								   Date startDate, Date endDate, boolean allDayEvent, Font defaultFont,
								   ResourceBundle bundle, boolean compactTime, boolean showDescriptionIcon, LayoutContext layoutContext) {
		this(event, optionsViewController, calendarActionsManager, startDate, endDate, allDayEvent, defaultFont, bundle,
				Color.WHITE, compactTime, showDescriptionIcon, layoutContext);
	}

	protected AgendaViewTextEventView(SimpleEvent event, CalendarDataManager optionsViewController, CalendarActionsManager calendarActionsManager,
								   Date startDate, Date endDate, boolean allDayEvent, @Nullable Font defaultFont,
								   ResourceBundle bundle, Color textColor, boolean compactTime, boolean showDescriptionIcon, LayoutContext layoutContext) {
		this(event, optionsViewController, calendarActionsManager, startDate, endDate, allDayEvent, defaultFont, bundle,
				textColor, compactTime, showDescriptionIcon, new DescriptionStyle(0), layoutContext);
	}

	public AgendaViewTextEventView(SimpleEvent event, CalendarDataManager optionsViewController, CalendarActionsManager calendarActionsManager,
								   Date startDate, Date endDate, boolean allDayEvent, @Nullable Font defaultFont,
								   ResourceBundle bundle, Color textColor, boolean compactTime, boolean showDescriptionIcon,
								   DescriptionStyle descriptionStyle, LayoutContext layoutContext) {
		super(event, optionsViewController, calendarActionsManager, true, true,
				startDate, endDate, false, textColor, defaultFont, null,
				PropertyUtils.getWeekIntegerPropertyOrDefault(null, "monthhours", 0),
				false, showDescriptionIcon, false,
				bundle, true, descriptionStyle, null,
				layoutContext);
		
		// The entry is cached as a bitmap with a speed hint, trading rendering quality for faster
		// redraws.
		setCache(true);
		setCacheHint(CacheHint.SPEED);
		
		// content starts as contentBox but may be swapped below for a nested VBox, so all rows are
		// added through content.
		var content = contentBox;
		
		// Title
		var title = defaultFont == null ? PropertyUtils.getFontProperty("agendafonttitle", "14:0") : defaultFont;
		
		var titleLabel = DialogUtils.createTextFlow(event.getTitleText(
				optionsViewController, new ConvertTranslations(), startDate, false, false), title,
				DialogUtils.toColor(PropertyUtils.getColorProperty("agendacolortitle", PropertyUtils.getAgendaEventTextColor())));

		if (EventDisplayHelper.hasCompletedMarker(event.getTitle())) {
			// Setting 1 fades the entry: with 'agendafadepasttr' at 5, the opacity is 1 - 5 * 0.1
			// = 0.5. Setting 2 strikes through the title, and any other value changes nothing.
			switch (PropertyUtils.getIntegerProperty("displaycompletedevents", 1)) {
				case 1:
					content.setOpacity(1d -PropertyUtils.getIntegerProperty("agendafadepasttr", 5) * 0.1);
					break;
				case 2:
					titleLabel.getStyleClass().add("strikethrough");
					break;
			}
		}
		
		var pane = new HBox();
		pane.setAlignment(Pos.CENTER_LEFT);

		// Checkbox to mark the event as completed
		if (PropertyUtils.getBooleanPropertyOrDefault("eventsfloatingagendacheckbox", false) && EventDisplayHelper.canCompleteEvent(event, optionsViewController.getCalendarOf(event))) {
			var checkbox = new CheckBox();
			checkbox.setPadding(new Insets(4));
			checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
				// Acts only when the box disagrees with the title's completed marker, so the
				// setSelected call below, which matches the marker, writes nothing.
				if (newValue != EventDisplayHelper.hasCompletedMarker(event.getTitle())) {
					EventDisplayHelper.markEventCompleted(optionsViewController, event, newValue, true, new ConvertTranslations());
					calendarActionsManager.redraw();
				}
			});
			checkbox.setSelected(EventDisplayHelper.hasCompletedMarker(event.getTitle()));
			// From here on, content is a VBox beside the checkbox, so every later row sits to its
			// right. The completion fade set above stays on contentBox.
			var box = new HBox(checkbox, content = new VBox());
			box.setAlignment(Pos.CENTER_LEFT);
			contentBox.getChildren().add(box);
		}
		
		if (PropertyUtils.getBooleanPropertyOrDefault("iconsdisplayagenda",true)) {
			// The icon is added before the title, so it appears to the title's left.
			Utils.eventIcon(event, optionsViewController, pane, null);
		}
			
		pane.getChildren().add(titleLabel);
		// Lets the title take all spare width, which pushes any description icons to the right
		// end.
		titleLabel.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(titleLabel, Priority.ALWAYS);
		
		if (showDescriptionIcon) {
			pane.getChildren().addAll(EventDisplayHelper.getEventIcons(event, null));
		}
		
		content.getChildren().add(pane);

		// Time
		var time = EventDisplayHelper.formatEventDescriptionTime(
				event, optionsViewController, startDate, endDate, isAlwaysDisplayDateOrTime(), compactTime);
		// When formatting returns null, no time row is shown.
		if (time != null) {
			var timeFont = PropertyUtils.getFontProperty("agendafonttime", "11:0");
			var timeLabel = new MyLabel(time);
			timeLabel.setFont(timeFont);
			timeLabel.setWrapText(true);
			timeLabel.setTextOverrun(OverrunStyle.CLIP);
			timeLabel.setTextFill(
					DialogUtils.toColor(PropertyUtils.getColorProperty("agendacolortime",
							PropertyUtils.getAgendaEventBackgroundColor())));
			
			// Index 0 puts the time above the title row instead of below the other rows.
			if (PropertyUtils.getBooleanPropertyOrDefault("agendatimetop", false)) {
				content.getChildren().add(0, timeLabel);
			} else {
				content.getChildren().add(timeLabel);
			}
		}
		
		// Location
		if (event.isHasLocation() && PropertyUtils.getBooleanPropertyOrDefault("agendalocation", true)) {
			var locationFont = PropertyUtils.getFontProperty("agendafontlocation", "11:0");
			var locationArea = Utils.linkifiedText(event.getLocation(), layoutContext, locationFont,
					DialogUtils.toColor(PropertyUtils.getColorProperty("agendacolorlocation",
							PropertyUtils.getAgendaEventTextColor())), false, true);
			content.getChildren().add(locationArea);
		}
		
		// Comment
		if (event.isHasComment() && PropertyUtils.getBooleanPropertyOrDefault("agendadescription", false)) {
			// A font in descriptionStyle overrides the 'agendafontdescription' setting.
			var descriptionFont = descriptionStyle.getFont() == null ? PropertyUtils.getFontProperty("agendafontdescription", "11:0") : descriptionStyle.getFont();
			var comment = HtmlTextFlowBuilder.INSTANCE.htmlToTextFlow(event.getDisplayComment(), descriptionFont,
					DialogUtils.toColor(PropertyUtils.getColorProperty("agendacolordescription",
							PropertyUtils.getAgendaEventTextColor())), null);
			content.getChildren().add(comment);
		}

		if (PropertyUtils.getBooleanPropertyOrDefault("agendafadepast", true)) {
			// An event counts as past when its end is at or before now; an event without an end
			// time is never faded here.
			boolean alreadyPast = event.getEndTime() != null && !event.getEndTime().after(optionsViewController.getNow());
			double stoppedOpacity = alreadyPast ? 1d - PropertyUtils.getIntegerProperty("agendafadepasttr", 5) * 0.1 : 1d;
			// Taking the minimum never raises an opacity that is already set on content.
			content.setOpacity(Double.min(content.getOpacity(), stoppedOpacity));
		}
		
		if (allDayEvent) {
			setPadding(new Insets(4, 5, 4, 5));
		}

		content.setPadding(new Insets(5,5,5,5));
	}

	/**
	 * Passed to the time formatter; it is false here, and subclasses can override it.
	 */
	protected boolean isAlwaysDisplayDateOrTime() {
		return false;
	}

	/**
	 * Does nothing and cannot be overridden, so the base class's label hook adds nothing to this
	 * entry.
	 */
	@Override
	public final void addLabelsToVBox(SimpleEvent simpleEvent, CalendarDataManager optionsViewController, VBox vbox, Date startTime, Date endTime, boolean alwaysDisplayDateOrTime, Color textColor, Font defaultFont, int verticalSpace, boolean compactDayAndWeekViews, boolean showDescriptionIcons, DescriptionStyle descriptionStyle, TextStyleOptions markAdder, CalendarActionsManager calendarActionsManager) {
	}

	@Override
	public void setBackgroundStyleCSS(int abgr) {
		// Colors only contentBox, with 3px rounded corners; colorToHex turns the abgr value into
		// the hex color string.
		contentBox.setStyle("-fx-background-color: #"+DialogUtils.colorToHex(abgr)+";-fx-background-radius: 3px;");
	}

	@Override
	@Nullable
	public Date getTime() {
		// The start time, which may be null, serves as this entry's time.
		return getSimpleEvent().getStartTime();
	}
}
