package com.prilelia.desktop.view;

import javafx.scene.control.Label;

/**
 * Label used for the date and time texts of the calendar views.
 */
public class MyLabel extends Label {

	public MyLabel() {
		super();
	}

	public MyLabel(String text) {
		super(text);
	}
}
