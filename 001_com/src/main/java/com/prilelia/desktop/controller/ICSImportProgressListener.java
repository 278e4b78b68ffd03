/*
 * Counts calendar events reported during an import parse and shows the running total on a progress
 * dialog label.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ProgressDialog;
import com.prilelia.desktop.persistency.icsimport.ParseListener;

import javafx.application.Platform;

final class ICSImportProgressListener implements ParseListener {

	private int[] counts;
	private ProgressDialog progressDialog;

	private ICSImportController controller;

	ICSImportProgressListener(ICSImportController icsImportController,
			int[] counts, ProgressDialog progressDialog) {
		this.controller = icsImportController;
		this.counts = counts;
		this.progressDialog = progressDialog;
	}

	@Override
	public final void onEvent() {
		// counts is supplied by the caller, so the total in index 0 stays readable there after
		// parsing. The label is changed through Platform.runLater, so onEvent may be called off
		// the JavaFX thread, and the shown number is whatever counts[0] holds when the runnable
		// executes.
		counts[0]++;
		Platform.runLater(() -> progressDialog.getLabel1().setText(
				"Events: " + counts[0]));
	}

}
