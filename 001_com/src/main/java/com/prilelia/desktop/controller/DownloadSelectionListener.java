package com.prilelia.desktop.controller;

/**
 * Reacts to the download button.
 */
final class DownloadSelectionListener implements DownloadListener {

	/**
	 * The dialog configurator.
	 */
	private UpdateDialogConfigurer configurer;
	
	/**
	 * Constructor.
	 * 
	 * @param configurer The dialog configurer.
	 */
	DownloadSelectionListener(UpdateDialogConfigurer configurer) {
		this.configurer = configurer;
	}
	
	@Override
	public void download(UpdateDialogController dialogController) {
		// The version comes from the configurer, not from the dialog.
		configurer.owner.startUpdate(configurer.version, dialogController);
	}

	@Override
	public void stopDownload() {
		// Stopping always passes true to the update manager.
		configurer.owner.stopDownload(true);
	}
	
}
