package com.prilelia.desktop.view;

import javafx.stage.Stage;

/**
 * The program's icon in the system tray, which brings back the main window.
 */
public interface AppTrayIcon {

	/**
	 * @return the main window
	 */
	Stage getMainWindow();

	/**
	 * Takes the icon out of the system tray.
	 */
	void remove();
}
