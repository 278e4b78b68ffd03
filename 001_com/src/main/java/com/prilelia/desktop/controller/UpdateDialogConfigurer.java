package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ControllerConfigurator;
import com.prilelia.desktop.model.json.PrileLiaVersion;
import com.prilelia.desktop.persistency.PropertyUtils;

import javafx.application.Platform;

/**
 * All the work to be done for the new dialog.
 */
final class UpdateDialogConfigurer implements ControllerConfigurator {

	/**
	 * Only ALWAYS changes behavior here: it starts the download without the user pressing the
	 * button.
	 */
	private PropertyUtils.DownloadUpdatesOptions options;
	/**
	 * The version number.
	 */
	final PrileLiaVersion version;
	/**
	 * The owner class.
	 */
	final UpdateManager owner;

	/**
	 * Constructor.
	 * @param owner The update manager.
	 * @param version The version number.
	 * @param options The download option.
	 */
	UpdateDialogConfigurer(UpdateManager owner, PrileLiaVersion version, final PropertyUtils.DownloadUpdatesOptions options) {
		this.owner = owner;
		this.version = version;
		this.options = options;
	}
	
	@Override
	public void configureController(Object controller) {
		UpdateDialogController dialogController = (UpdateDialogController) controller;
		dialogController.setPrileLiaVersion(version);
		dialogController.setDownloadSelectedListener(new DownloadSelectionListener(this));
		if (options == PropertyUtils.DownloadUpdatesOptions.ALWAYS) {
			// The download is deferred to the FX queue, so it begins only after
			// configureController has returned and the listener is set.
			Platform.runLater(() -> {
				dialogController.onDownload(null);
			});
		}
	}
	
}
