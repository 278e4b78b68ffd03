/*
 * Builds the general settings pane as a stack of rows: a default-calendar chooser, a startup-view
 * chooser and, unless the license is overridden, update-download and update-channel choosers plus
 * a check-for-updates button. Each chooser is tied to a preference key passed to the Utils
 * helpers. When clicked, the button reads the stored license state and last update-check time.
 * Depending on them it either shows an error dialog offering to extend the license or contact
 * support, or hands the check to the update manager for the current window.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.controller.UpdateManager;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.network.calengooserver.PrileLiaServerApi;
import com.prilelia.desktop.network.calengooserver.LicenseServerManager;
import com.prilelia.desktop.network.calengooserver.LicenseServerManager.LicenseState;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;

public class SettingsListViewGeneral extends BasePaneRowsVBox {

	public SettingsListViewGeneral(LayoutContext context) {
		super(context.bundle);
		final ResourceBundle bundle = context.bundle;
		final CalendarDataManager database = context.database;

		paneRows.addSectionHeader(bundle.getString("general"));
		paneRows.addNodeAt(Utils.calendarChooser(bundle.getString("defaultcalendar"), database.getVisibleCalendars(true), "editdefaultcalendar",
				database.getDefaultEditCalendar()), null, 0);
		paneRows.addNodeAt(Utils.timeRangeChooser(bundle.getString("startupview"), "startview", 0, bundle, true), null, 0);

		// Update controls are only added when the license is not overridden; with an override the
		// pane ends after the startup-view row.
		if(!LicenseServerManager.isLicenseOverridden()) {
			List<String> autoDownloadOptions = new ArrayList<>();
			autoDownloadOptions.add(bundle.getString("downloadautomatically"));
			autoDownloadOptions.add(bundle.getString("askwhendownloadfound"));
			autoDownloadOptions.add(bundle.getString("neverdownloadupdates"));
			// The value saved under "downlupd" is the chosen option's position in this list, so
			// reordering the three entries changes the meaning of settings already saved.
			paneRows.addNodeAt(Utils.indexChooser(bundle.getString("downloadupdates"), autoDownloadOptions, "downlupd", 0), null, 0);
			
			ArrayList<String> channels = new ArrayList<>();
			channels.add("Stable (" + bundle.getString("defaultstring") + ")");
			channels.add("Beta");
			// Index 0 is Stable and 1 is Beta, saved under "downlupdch" with 0 as the default.
			paneRows.addNodeAt(Utils.indexChooser(bundle.getString("updateschannel"), channels, "downlupdch", 0), null, 0);
	
			paneRows.addButton(bundle.getString("checkforupdates"), event1 -> {
				// Maps the saved ordinal back to an enum constant, using LICENSE_UNKNOWN's ordinal
				// when nothing is stored; a saved number outside the enum's range would throw
				// here.
				LicenseState licenseStateApp = LicenseState.values()[PropertyUtils.getIntegerProperty("lstat", LicenseState.LICENSE_UNKNOWN.ordinal())];
	            long lastUpdateVersionCheckTime = PropertyUtils.getLongProperty("lupdunt", 0);
				// The dialog path is taken only when the current time is past a fixed cutoff, the
				// license is one of the two listed states, and the saved check time is before now;
				// in every other case the update check runs.
				if(new Date().after(new Date(1714564800000l)) &&
						(licenseStateApp == LicenseState.LICENSE_BUT_UPDATES_EXPIRED || licenseStateApp == LicenseState.LICENSE_WITH_UPDATES) && new Date(lastUpdateVersionCheckTime).before(new Date())) {
	
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setContentText(bundle.getString("licenseupdatesexpired"));
	
					ButtonType extendButton = new ButtonType(bundle.getString("extendlicense"));
					ButtonType supportButton = new ButtonType(bundle.getString("support"));
					ButtonType cancelButton = new ButtonType(bundle.getString("cancel"));
					alert.getButtonTypes().setAll(supportButton, extendButton, cancelButton);
	
					// showAndWait blocks until the dialog closes; an empty result (closed without
					// a button) and Cancel both fall through and do nothing.
					Optional<ButtonType> result = alert.showAndWait();
					if(result.isPresent()) {
						if (result.get() == extendButton) {
							PrileLiaServerApi.INSTANCE.openAccountInBrowser(bundle);
						}
						if(result.get() == supportButton) {
							try {
								// Builds a mailto URI with subject and empty body as query
								// parameters; a syntax failure is only printed, so the user sees
								// no feedback.
								Browser.openURLWithSystemBrowser(new URIBuilder()
										.setScheme("mailto")
										.setPath("help@support.example")
										.addParameter("subject", StringUtils.defaultString("Calendar Desktop"))
										.addParameter("body", StringUtils.defaultString(""))
										.build());
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
						}
					}
				}
				else {
					// The scene's window is used both to obtain the manager instance and as the
					// owner for the check, with true passed as the first argument.
					UpdateManager.Companion.getInstance(context, getScene().getWindow()).checkForUpdates(true, getScene().getWindow());
				}
	
			});
		}
		
	}	

}
