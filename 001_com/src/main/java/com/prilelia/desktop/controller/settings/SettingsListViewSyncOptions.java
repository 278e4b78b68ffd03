/*
 * Builds the sync-options settings pane, where each control reads and writes a persisted
 * preference key. The constructor adds rows to paneRows in a fixed order. First comes auto-sync
 * with an interval combo box, then quick sync with a manual-sync checkbox, a push checkbox and a
 * resync button, then the startup-sync checkbox. A POP3 section follows only when POP3 accounts
 * exist. Turning push on calls refreshPushSync, which starts PushClient receiving with a status
 * callback, and can also start a push sync through the layout's actions.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.attachments.MailArchiveFiles;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailRepository;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PersistentBooleanProperty;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.push.PushClient;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

public class SettingsListViewSyncOptions extends BasePaneRowsVBox {

	/**
	 * Kept so the push checkbox listener can reach the layout's actions and start a push sync
	 * after construction.
	 */
	private LayoutContext layout;
	/** Held here: PropertyUtils keeps its preference properties only weakly. */
	private BooleanProperty pushSyncPreference;
	/**
	 * Held for the same reason as pushSyncPreference, so the startup checkbox binding keeps its
	 * preference reachable.
	 */
	private BooleanProperty startupSyncPreference;

	public SettingsListViewSyncOptions(LayoutContext layoutContext) {
		super(layoutContext.bundle);

		this.layout=layoutContext;
		final ResourceBundle bundle=layoutContext.bundle;
		
		paneRows.addSectionHeader(bundle.getString("sync_options"));
		
		paneRows.addCheckBoxWithSubItems(bundle.getString("autosync"), new PersistentBooleanProperty("autosync", true),
				optionPanel -> {
					ComboBox comboBox = new ComboBox();
					optionPanel.addNodeAt(comboBox, null, 0);

					ArrayList<ComboItem> options = new ArrayList<>();
					options.add(new ComboItem(ContactTextUtils.formatMessage(bundle.getString("reminderMinutes"), 5), 5));
					options.add(new ComboItem(ContactTextUtils.formatMessage(bundle.getString("reminderMinutes"), 10), 10));
					options.add(new ComboItem(ContactTextUtils.formatMessage(bundle.getString("reminderMinutes"), 15), 15));
					options.add(new ComboItem(ContactTextUtils.formatMessage(bundle.getString("reminderMinutes"), 30), 30));

					// Every option value is in minutes, so hour entries store i*60. For example,
					// "2 hours" stores 120, which is the default interval.
					for(int i =1; i<=24; i++) {
						options.add(new ComboItem(ContactTextUtils.formatMessage(bundle.getString("reminderHours"), i), i*60));
					}
					comboBox.setItems(new ObservableListWrapper<>(options));

					Integer syncInterval = PropertyUtils.getIntegerProperty("autosyncinterval", 120);
					// The stored interval must equal one option's value, since the first match is
					// taken without a fallback. The default of 120 matches the 2-hour entry.
					comboBox.setValue(options.stream().filter(o -> o.index == syncInterval).findFirst().get());
					comboBox.getSelectionModel().selectedItemProperty().addListener(((observable, oldValue, newValue) -> {
						ComboItem change = (ComboItem)newValue;
						// Persists the selected option's minute value, not its position in the
						// list.
						PropertyUtils.setIntegerProperty("autosyncinterval", change.index);
					}));
				}
				, null);

		paneRows.addCheckBoxWithSubItems(bundle.getString("quicksync"), new PersistentBooleanProperty("syncquicksync", true),
				optionPanel -> {
					CheckBox checkBox = Utils.checkBox(bundle.getString("alsoformanualsync"), "syncquicksyncmanual", true);
					optionPanel.addNodeAt(checkBox, null, 0);

					CheckBox checkBoxPush = new CheckBox(bundle.getString("pushsync"));
					checkBoxPush.selectedProperty().bindBidirectional(pushSyncPreference = PropertyUtils.booleanPreference("syncquicksyncpush", false, false));
					// Push receiving starts at build time only when both the quick sync and push
					// preferences are stored as on.
					refreshPushSync(bundle, checkBoxPush, PropertyUtils.getBooleanPropertyOrDefault("syncquicksync", true) && PropertyUtils.getBooleanPropertyOrDefault("syncquicksyncpush", false));
					optionPanel.addNodeAt(checkBoxPush, null, 0);
					checkBoxPush.selectedProperty().addListener((observable, oldValue, newValue) -> {
						refreshPushSync(bundle, checkBoxPush, newValue);

						// A push sync starts only when the box is turned on while quick sync is
						// also enabled. The preference is re-read because the checkbox is bound
						// bidirectionally to it.
						if( newValue) {
							if( PropertyUtils.getBooleanPropertyOrDefault("syncquicksync", true) && PropertyUtils.getBooleanPropertyOrDefault("syncquicksyncpush", false)) {
								this.layout.actions.startSync(false, SyncType.SYNC_PUSH);
							}
						}
					});

					// Clears the push channels of all calendars and runs a manual sync
					optionPanel.addButton(bundle.getString("resync"), event -> {
						// Each calendar's push channel id and expiration are set to null and saved
						// one at a time. Only then does the manual sync start, so it sees the
						// cleared channel fields.
						layoutContext.database.getCalendars().forEach(calendar -> {
							calendar.setChannelExpiration(null);
							calendar.setChannelId(null);
							Database.getInstance().save(calendar);
						});

						layoutContext.actions.startSync(true, SyncType.SYNC_MANUAL);
					});
				}
				, null);


		CheckBox checkBox = new CheckBox(bundle.getString("autosync_startup"));
		// Startup sync defaults to on when no preference has been stored.
		checkBox.selectedProperty().bindBidirectional(startupSyncPreference = PropertyUtils.booleanPreference("autosyncstartup", true, false));
		paneRows.addNodeAt(checkBox, null, 0);

		// The POP3 header, delete option and archive paths appear only when at least one POP3
		// account exists.
		if(MailManager.INSTANCE.getMailStorage().hasPop3Accounts()) {
			paneRows.addSectionHeader(bundle.getString("pop3"));

			paneRows.addNodeAt(Utils.checkBox(bundle.getString("alsodeleteemailsfromziparchive"), "pop3delarchive", true), null, 0);

			MailRepository mailStorage = MailManager.INSTANCE.getMailStorage();
			mailStorage.accountStore.getItems().filtered(mailAccount -> mailAccount.getAccountType() == MailAccount.MailAccountType.POP3).forEach(account -> {
				// Shows one archive file path per POP3 account, resolved from the account's pk.
				Label pop3ZipFile = new Label(MailArchiveFiles.INSTANCE.mailArchiveFile(account.pk).getAbsolutePath());
				pop3ZipFile.getStyleClass().add("smallfilelistentry");
				paneRows.addNodeAt(pop3ZipFile, null, 0);
			});
		}
	}

	/**
	 * Resets the checkbox text to the plain push label. When selected is true, it starts
	 * PushClient receiving with a callback that holds this pane, the checkbox and the bundle.
	 */
	private void refreshPushSync(ResourceBundle bundle, CheckBox checkBox, Boolean selected) {
		checkBox.setText(bundle.getString("pushsync"));
        if( selected ) {
			PushClient.startReceiving(new PushSyncStatusCallback(this,checkBox, bundle));
        }
	}
}
