/*
 * Module pane for the calendar views: its content comes from the FXML resource below, its name is
 * read from the bundle key "calendarviews", and it returns no settings string.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.view.custom.ModuleBasePane;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

/**
 * Module pane that shows the calendar views, loaded from maincalendarview.fxml.
 */
public class MainCalendarView extends ModuleBasePane {

	public MainCalendarView(LayoutContext context, NodeColorBinding cs) {
		super(context, cs);
	}

	@Override
	public final String getXMLFilename() {
		return "/com/prilelia/desktop/controller/maincalendarview.fxml";
	}

	@Override
	public String getSettingsString() {
		return null;
	}

	@Override
	public String getNodeName(LayoutContext context) {
		return context.bundle.getString("calendarviews");
	}

}
