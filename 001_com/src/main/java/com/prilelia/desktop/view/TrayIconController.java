package com.prilelia.desktop.view;

import com.prilelia.desktop.controller.Controller;
import com.prilelia.desktop.foundation.LocaleResourceLoader;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.apache.commons.lang.SystemUtils;

import unnamed.PrileLiaHelper;

/**
 * Shows the program in the system tray when the "trayicon" setting is on: a click on the icon
 * or "Open" shows the main window again, "Quit" ends the program. On macOS the application
 * menu's quit closes the program the same way.
 */
public final class TrayIconController implements AppTrayIcon {

	private final PrileLiaHelper helper;
	private TrayIcon trayIcon;

	/**
	 * @param helper the application and its main window
	 * @param scene the main window's scene
	 */
	public TrayIconController(PrileLiaHelper helper, Scene scene) {
		this.helper = helper;

		if (SystemUtils.IS_OS_MAC) {
			com.sun.glass.ui.Application application = com.sun.glass.ui.Application.GetApplication();
			application.setEventHandler(new QuitInterceptingEventHandler(this, application.getEventHandler()));
		}

		if (PropertyUtils.getBooleanPropertyOrDefault("trayicon", false)) {
			EventQueue.invokeLater(this::addToSystemTray);
		}
	}

	private void addToSystemTray() {
		if (!SystemTray.isSupported()) {
			Logger.getGlobal().info("No system tray on this system");
			return;
		}
		ResourceBundle bundle = ResourceBundle.getBundle("bundles.lang", new LocaleResourceLoader());
		try (InputStream in = getClass().getResourceAsStream("/com/prilelia/desktop/controller/appicon.png")) {
			TrayIcon icon = new TrayIcon(ImageIO.read(in), Controller.primaryStage != null ? Controller.primaryStage.getTitle() : "PrileLia");
			icon.setImageAutoSize(true);

			PopupMenu menu = new PopupMenu();
			MenuItem open = new MenuItem(bundle.getString("open"));
			open.addActionListener(e -> Platform.runLater(this::showMainWindow));
			menu.add(open);
			MenuItem quit = new MenuItem(bundle.getString("quit"));
			quit.addActionListener(e -> Platform.runLater(Controller::closeApp));
			menu.add(quit);
			icon.setPopupMenu(menu);
			icon.addActionListener(e -> Platform.runLater(this::showMainWindow));

			SystemTray.getSystemTray().add(icon);
			trayIcon = icon;
		} catch (IOException | AWTException e) {
			e.printStackTrace();
		}
	}

	private void showMainWindow() {
		Stage stage = getMainWindow();
		stage.setIconified(false);
		stage.show();
		stage.toFront();
	}

	/**
	 * @return whether the icon is in the system tray (there is none on some systems)
	 */
	public boolean isInTray() {
		return trayIcon != null;
	}

	@Override
	public Stage getMainWindow() {
		return helper.getStage();
	}

	@Override
	public void remove() {
		TrayIcon icon = trayIcon;
		if (icon != null) {
			trayIcon = null;
			EventQueue.invokeLater(() -> SystemTray.getSystemTray().remove(icon));
		}
	}
}
