package com.prilelia.desktop.controller.settings;

import org.codehaus.jackson.JsonNode;
import com.prilelia.push.MessageListener;

import java.util.ResourceBundle;

import javafx.scene.control.CheckBox;

/**
 * Shows in the push sync check box that a message of the push server came in, i.e. push sync works.
 */
final class PushSyncStatusCallback implements MessageListener {
	private final SettingsListViewSyncOptions view;
	private final CheckBox checkBox;
	private final ResourceBundle bundle;

	PushSyncStatusCallback(SettingsListViewSyncOptions view, CheckBox checkBox, ResourceBundle bundle) {
		this.view = view;
		this.checkBox = checkBox;
		this.bundle = bundle;
	}

	@Override
	public void receivedMessage(JsonNode message) {
		checkBox.setText(bundle.getString("pushsync") + " (" + bundle.getString("pushsyncconfigured") + ")");
	}
}
