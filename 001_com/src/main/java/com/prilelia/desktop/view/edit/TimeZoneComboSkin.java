/*
 * Replaces a string combo box's popup with a searchable list of every time-zone id from
 * TimeZone.getAvailableIDs. Picking an id sets it as the combo value, moves focus to the combo's
 * parent and closes the popup.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.view.AutoSearchListView;
import com.sun.javafx.collections.ObservableListWrapper;
import javafx.scene.control.skin.ComboBoxListViewSkin;

import java.util.Arrays;
import java.util.TimeZone;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;

public final class TimeZoneComboSkin extends ComboBoxListViewSkin<String> {

	private ComboBox<String> combo;
	private ObservableList<String> timeZoneIds;

	public TimeZoneComboSkin(ComboBox<String> combo) {
		super(combo);
		// The ids are read once per skin. Each popup opening builds a new list view over this same
		// list.
		this.timeZoneIds = new ObservableListWrapper<>(
				Arrays.asList(TimeZone.getAvailableIDs()));
		this.combo = combo;
	}

	@Override
	public final Node getPopupContent() {
		AutoSearchListView<String> listView = new AutoSearchListView<>(
				this.timeZoneIds, s -> s, this::selectTimeZone, null, null);
		listView.getStyleClass().add("popup-window");
		return listView;
	}

	private void selectTimeZone(String timeZoneId,
			AutoSearchListView<String> listView) {
		this.combo.setValue(timeZoneId);
		this.combo.getParent().requestFocus();
		hide();
	}
}
