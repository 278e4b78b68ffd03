/*
 * A compact agenda module: a single AgendaViewsView fills the anchor pane, and
 * CompactAgendaViewFactory builds its sub views. The list scrolls whenever the action manager's
 * selected date changes. Whenever the view model reports a change, the selected date is reset to
 * the start of today. The view redraws through its listener when any of its compact-agenda
 * settings change, and range multiselect reuses AgendaView.multiselect.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.ChangeObserver2;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.desktop.view.modularlayout.ModuleContent;
import com.prilelia.desktop.view.MultiselectCalendarView;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class AgendaViewCompact extends DefaultCalendarView implements ModuleContent, MultiselectCalendarView {

	/** Used to redraw the view on changes to settings */
	private final Redrawable settingsListener = new CompactAgendaRedrawListener(this);
	
	private NodeColorBinding baseSettings;
	private LayoutContext viewContext;
	public AnchorPane anchorPane;
	private final AgendaViewsView agendaViews;
	private final ChangeObserver2 refreshAction;
	/**
	 * Held in a field because it is added through a WeakChangeListener, which would otherwise let
	 * it be collected and stop the scrolling.
	 */
	private final ChangeListener<Date> dateListener;

	public AgendaViewCompact(CalendarDataManager calendarData, ObjectProperty<Date> selectedDateProperty, CalendarActionsManager calendarActionsManager, ResourceBundle bundle, NodeColorBinding baseSettings, LayoutContext viewContext) {
		super(bundle, calendarData);
		this.baseSettings = baseSettings;
		this.viewContext = viewContext;
		baseSettings.bindNode(this);

		this.calendarData = calendarData;
		this.calendarActionsManager = calendarActionsManager;
		
		getStyleClass().add("agenda-view");
		getStyleClass().add("agenda-view-compact");

		var pane = new HBox();

		this.agendaViews = new AgendaViewsView(calendarData, 10, 5, selectedDateProperty,
				calendarActionsManager, bundle, (calendarData1, actions, date, bundleOfNode) ->  new AgendaViewsSubViewSingleDay(
				new LayoutContext(bundleOfNode, calendarData1, actions),
				date,
				new CompactAgendaViewFactory(this, calendarData, calendarActionsManager, bundle, viewContext),
				false));
		pane.getChildren().add(agendaViews);
		HBox.setHgrow(agendaViews, Priority.ALWAYS);

		// anchorPane is used here inside the constructor, so it must be non-null once the super
		// constructor has returned.
		anchorPane.getChildren().add(pane);
		AnchorPane.setLeftAnchor(pane, 0d);
		AnchorPane.setTopAnchor(pane, 0d);
		AnchorPane.setRightAnchor(pane, 0d);
		AnchorPane.setBottomAnchor(pane, 0d);

		this.dateListener = (observable, oldValue, date) -> agendaViews.scrollToDate(date);
		calendarActionsManager.selectedDateProperty().addListener(new WeakChangeListener<>(dateListener));

		// Any view model change sets the selected date back to the start of today.
		this.refreshAction = () -> selectedDateProperty.set(calendarData.getTodayStart());
		calendarActionsManager.getViewModel().addListener(refreshAction);
		
		PropertyUtils.registerRedrawableForKeys(settingsListener,
				"agendacompactbgbarallday",
				"agendacompactbgbartimed",
				"agendacompactshowendtime",
				"agendastatusicons",
				"eventsfloatingagendacheckbox");
	}

	@Override
	public final String getXMLFilename() {
		return "/com/prilelia/desktop/controller/anchorpane.fxml";
	}

	/** Reloads all data into the agenda view */
	@Override
	public void reloadData(TaskFilter... filters) {
		agendaViews.reloadData(filters);
	}

	@Override
	public String getSettingsString() {
		// Returns null because this module stores no extra settings string.
		return null;
	}

	@Override
	public String getNodeName(LayoutContext layoutContext) {
		// The module's display name comes from the bundle key 'agendaview'.
		return layoutContext.bundle.getString("agendaview");
	}

	@Override
	public NodeColorBinding getBaseSettings() {
		return baseSettings;
	}
	
	@Override
	public void multiselect(SimpleEvent event) {
		AgendaView.multiselect(event, calendarData, agendaViews);
	}
}
