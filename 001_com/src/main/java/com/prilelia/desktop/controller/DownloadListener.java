package com.prilelia.desktop.controller;

/**
 * Listener for the download button.
 */
public interface DownloadListener {
	/**
	 * Starts the download.
	 * 
	 * @param dialogController The dialog controller that can modify the GUI.
	 */
	void	download(UpdateDialogController dialogController);
	
	/**
	 * Stops the download.
	 */
	void	stopDownload();
}
