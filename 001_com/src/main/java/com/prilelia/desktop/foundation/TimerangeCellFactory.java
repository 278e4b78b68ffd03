/*
 * Builds TimerangeListCell instances for a ListView of Utils.Timerange and holds the resource
 * bundle those cells use to look up their labels.
 */
package com.prilelia.desktop.foundation;

import java.util.ResourceBundle;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class TimerangeCellFactory implements Callback<ListView<Utils.Timerange>, ListCell<Utils.Timerange>> {
	final ResourceBundle bundle;

	TimerangeCellFactory(ResourceBundle rb) {
		this.bundle = rb;
	}

	@Override
	public ListCell<Utils.Timerange> call(ListView<Utils.Timerange> listView) {
		return new TimerangeListCell(this);
	}
}
