package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ProgressDialog;
import com.prilelia.desktop.persistency.icsimport.ParseListener;

import javafx.application.Platform;

final class ICSImportProgressListener implements ParseListener {

	private int[] counts;
	private ProgressDialog progressDialog;

	private ICSImportController controller;

	ICSImportProgressListener(ICSImportController icsImportController,
			int[] counts2, ProgressDialog progressDialog2) {
		this.controller = icsImportController;
		this.counts = counts2;
		this.progressDialog = progressDialog2;
	}

	@Override
	public final void onEvent() {
		counts[0]++;
		Platform.runLater(() -> progressDialog.getLabel1().setText(
				"Events: " + counts[0]));
	}

}
