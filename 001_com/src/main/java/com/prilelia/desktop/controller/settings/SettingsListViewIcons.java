/*
 * Builds the icon settings pane and the actions that fill the shared image cache with icons
 * fetched from the web. populate clears every row and rebuilds the pane, and it is rerun after
 * each download or removal so the icon list at the bottom reflects the cache. Each download button
 * hands a button and progress indicator to one of the private handlers. List downloads fetch a
 * text file of URLs and store each one through WeblinkImageCache, posting progress updates and the
 * final rebuild through Platform.runLater so UI changes happen on the JavaFX application thread.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.common.http.HttpHelper;
import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.WeblinkImageCache;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.view.IconsView;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import kotlin.Unit;

import org.apache.commons.lang.StringUtils;

public class SettingsListViewIcons extends BasePaneRowsVBox {

	private CalendarDataManager settingsStore;

	private ResourceBundle bundle;

	/**
	 * Recreated by every populate call, so it refers to the text field in the current rows and any
	 * typed URL is lost when the pane is rebuilt.
	 */
	private TextField customIconUrlField;

	public SettingsListViewIcons(ResourceBundle bundle, CalendarDataManager settingsStore) {
		super(bundle);
		this.bundle = bundle;
		this.settingsStore = settingsStore;
		
		// Rows are built right away, so the pane is complete once constructed.
		populate();
	}

	protected void populate() {

		// Clearing first keeps repeated rebuilds from stacking duplicate rows.
		paneRows.clear();

		paneRows.addSectionHeader(bundle.getString("general"));
		paneRows.addActionButton(bundle.getString("downloadgoogleicons"), this::downloadGoogleCalendarIcons);

		paneRows.addActionButton(bundle.getString("download") + ": " + ContactTextUtils.formatMessage(bundle.getString("iconsprovidedfree"), 100, "http://famfamfam.com/"), this::downloadFamFamIcons);

		paneRows.addActionButton(bundle.getString("download") + ": " + ContactTextUtils.formatMessage(bundle.getString("iconsprovidedfree"), 1833, "http://emojione.com/"), this::downloadEmojiIcons);

		paneRows.addActionButton(bundle.getString("download") + ": " + bundle.getString("googledrive")	+ " (" + bundle.getString("foldername") +  ": calengooicons)", this::downloadGoogleDriveIcons);

		final HBox iconHbox = paneRows.addActionButton(bundle.getString("downloadiconlist"), this::downloadOwnIcons);
		customIconUrlField = new TextField();
		customIconUrlField.setPromptText("https://...");
		customIconUrlField.setPrefWidth(250);
		// Inserted at index 0 so the URL field sits before the button in the row returned by
		// addActionButton.
		iconHbox.getChildren().add(0, customIconUrlField);

		paneRows.addButton(bundle.getString("removecustomicons"), event -> {
			// Clears the stored icons, reloads the in-memory cache, then rebuilds so removed icons
			// disappear from the list.
			Database.getInstance().resetCachedIcons();
			WeblinkImageCache.getInstance().reload();
            // update the list
            populate();
        });
		
		
		paneRows.addSectionHeader(bundle.getString("display"));
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("dayview"), "iconsdisplayday", true), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("weekview"), "iconsdisplaylandscape", true), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("monthview"), "iconsdisplaymonth", true), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("agendaview"), "iconsdisplayagenda", true), null, 0);

		paneRows.addSectionHeader(bundle.getString("icons"));
		paneRows.addNodeAt(new IconsView(null, null), null, 0);

	}

	private void downloadGoogleDriveIcons(Button button, ProgressIndicator progressIndicator) {
		// The completion callback is a Kotlin function type, hence the Unit.INSTANCE return; it
		// rebuilds the pane when the download finishes.
		IconDownloader.startDownload(settingsStore, bundle, progressIndicator, () -> {
			populate();
			return Unit.INSTANCE;
		});
	}

	private void downloadEmojiIcons(Button button, ProgressIndicator progressIndicator) {
		downloadIconList("http://downloads.example/icons/iconse1.txt", progressIndicator);
	}

	private void downloadFamFamIcons(Button button, ProgressIndicator progressIndicator) {
		downloadIconList("http://downloads.example/icons/icons.txt", progressIndicator);
	}

	/**
	 * Synchronized so two list downloads on this pane do not run at the same time. A null fetch
	 * result adds nothing but still triggers a rebuild. An IOException, including a malformed icon
	 * URL, stops the loop and is printed, and the rebuild is skipped; icons stored before the
	 * failure stay in the cache.
	 */
	private synchronized void downloadIconList(String urlList, ProgressIndicator progressIndicator) {
		try {
			String downloaded = HttpHelper.fetchUrlNoAuth(urlList);
			if (downloaded != null) {
				// Lines are split on \n and any \r at either end is stripped, so lists with either
				// line ending work; a blank line is still passed on as an empty URL.
				String[] separateddownloaded = downloaded.split("\n");
				for (int a = 0; a < separateddownloaded.length; a++) {
					String iconurl = StringUtils.strip(separateddownloaded[a], "\r");
					addIconFromUrl(iconurl);
					// Progress is a/length, e.g. with 4 lines it reports 0, 0.25, 0.5 and 0.75;
					// the value is kept in a local so the lambda can capture it, and it never
					// reaches 1.0 before the rebuild.
					double progress = 1.0/(double)separateddownloaded.length*(double)a;
					Platform.runLater(() -> {
						progressIndicator.setProgress(progress);
					});
				}
			}
			Platform.runLater(() -> {
				populate();
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add one icon, using a URL.
	 * 
	 * @param iconurl The URL of the icon
	 * @throws MalformedURLException
	 */
	private static void addIconFromUrl(String iconurl) throws MalformedURLException {
		// Every icon added here passes false as the second argument to downloadAndStore.
		WeblinkImageCache.getInstance().downloadAndStore(iconurl, false);
	}

	private void downloadOwnIcons(Button button, ProgressIndicator progressIndicator) {
		try {
			// The typed URL is trimmed, and an empty field is still passed on. IOExceptions are
			// handled inside downloadIconList, so this dialog only appears for other exceptions.
			String url = customIconUrlField.getText().trim();
			downloadIconList(url, progressIndicator);
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.showError("Download Own Icons", e);
		}
	}

	private void downloadGoogleCalendarIcons(Button button, ProgressIndicator progressIndicator) {
		String[] gcalicons = { "http://www.google.com/googlecalendar/icons/cake.png",
				"http://www.google.com/googlecalendar/icons/fork.png", "http://www.google.com/googlecalendar/icons/martini.png",
				"http://www.google.com/googlecalendar/icons/gift.png", "http://www.google.com/googlecalendar/icons/heart.png",
				"http://www.google.com/googlecalendar/icons/happy.png", "http://www.google.com/googlecalendar/icons/sad.png",
				"http://www.google.com/googlecalendar/icons/angry.png", "http://www.google.com/googlecalendar/icons/home.png",
				"http://www.google.com/googlecalendar/icons/work.png", "http://www.google.com/googlecalendar/icons/car.png",
				"http://www.google.com/googlecalendar/icons/plane.png", "http://www.google.com/googlecalendar/icons/bike.png",
				"http://www.google.com/googlecalendar/icons/bill.png", "http://www.google.com/googlecalendar/icons/doctor.png",
				"http://www.google.com/googlecalendar/icons/skull.png", "http://www.google.com/googlecalendar/icons/sport_football.png",
				"http://www.google.com/googlecalendar/icons/sport_baseball.png",
				"http://www.google.com/googlecalendar/icons/sport_basketball.png",
				"http://www.google.com/googlecalendar/icons/sport_hockey.png",
				"http://www.google.com/googlecalendar/icons/sport_golf.png", "http://www.google.com/googlecalendar/icons/sport_tennis.png",
				"http://www.google.com/googlecalendar/icons/sport_soccer.png", "http://www.google.com/googlecalendar/icons/sport_rugby.png",
				"http://www.google.com/googlecalendar/icons/4.png", "http://www.google.com/googlecalendar/icons/3.png",
				"http://www.google.com/googlecalendar/icons/2.png", "http://www.google.com/googlecalendar/icons/1.png",
				"http://www.google.com/googlecalendar/icons/5.png", "http://www.google.com/googlecalendar/icons/6.png",
				"http://www.google.com/googlecalendar/icons/tv.png", "http://www.google.com/googlecalendar/icons/book.png",
				"http://www.google.com/googlecalendar/icons/9.png", "http://www.google.com/googlecalendar/icons/10.png",
				"http://www.google.com/googlecalendar/icons/11.png", "http://www.google.com/googlecalendar/icons/12.png",
				"http://www.google.com/googlecalendar/icons/8.png", "http://www.google.com/googlecalendar/icons/7.png",
				"http://www.google.com/googlecalendar/icons/phone.png", "http://www.google.com/googlecalendar/icons/vacation.png" };

		// Each icon is tried on its own, so a failed URL is printed and skipped while the
		// remaining ones still download.
		for (String url : gcalicons) {
			try {
				addIconFromUrl(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The rebuild is posted to the JavaFX thread once, after the whole loop.
		Platform.runLater(() -> {
			populate();
		});
	}

}
