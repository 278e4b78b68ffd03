/*
 * Builds the settings window's category tree and shows the pane for each selected category in the
 * right-hand area. Each tree item carries a SettingsItem with a prebuilt node, which is shown
 * directly, or a listener that builds its pane on selection through showNode or loadFxml.
 * initialize only stores the resource bundle. setProgramSettings must be called after initialize
 * because it reads that bundle and programSettings to build the tree. openSettings works only
 * after that, since it selects items created there. setHasDetailPane affects the detail-view pane
 * only if it is called before setProgramSettings.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.CalendarDataReceiver;
import com.prilelia.desktop.controller.ProgramSettingsAware2;
import com.prilelia.desktop.foundation.CalendarActionsManager.SettingsType;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public class SettingsController implements Initializable {

	public TreeView<SettingsItem> treeViewSettingsCategories;
	public Pane anchorPaneRight;

	private ResourceBundle bundle;
	private LayoutContext programSettings;
	/**
	 * These two items are kept so that openSettings can jump straight to them.
	 */
	private TreeItem<SettingsItem> accountsItem, remindersItem;
	/**
	 * The value is read only once, when the tree is built.
	 */
	private boolean hasDetailPane;

	public void setProgramSettings(LayoutContext programSettings) {
		this.programSettings = programSettings;
		this.treeViewSettingsCategories.selectionModelProperty().get().select(this.treeViewSettingsCategories.getRoot());

		ResourceBundle bundle = this.bundle;
		// Lambda items build a new pane on every selection. Items given a node, such as the icons
		// pane, create it once here and show that same instance every time, so its state persists.
		TreeItem<SettingsItem> settingsRoot = new TreeItem<>(new SettingsItem(this, bundle.getString("settings"), () -> this.showNode(new SettingsListViewGeneral(this.programSettings))));
		settingsRoot.setExpanded(true);
		settingsRoot.getChildren().add(this.accountsItem = new TreeItem<>(new SettingsItem(this, bundle.getString("accounts"), () -> openAccounts())));
		settingsRoot.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("contacts"), () -> openContacts())));
		settingsRoot.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("tasks"), () -> openTasks())));
		settingsRoot.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("emails"), () -> openMails())));
		settingsRoot.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("sync_options"), () -> openSyncOptions())));
		settingsRoot.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("icons"), new SettingsListViewIcons(bundle, programSettings.database))));
		settingsRoot.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("weather") + "/" + bundle.getString("sunrisesunset"), new SettingsListViewWeather(bundle, programSettings.database))));
		settingsRoot.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("holidays"), new SettingsListViewHolidays(bundle, programSettings))));

		// This is a grouping item. Selecting it shows an empty pane.
		TreeItem<SettingsItem> displayItem = new TreeItem<>(new SettingsItem(this, bundle.getString("displayuse"), new Pane()));
		settingsRoot.getChildren().add(displayItem);
		displayItem.setExpanded(true);
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("general"), new SettingsListViewDisplayAndUseGeneral(programSettings))));
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("contacts"), new SettingsListViewDisplayAndUseContacts(programSettings))));
		// The detail-pane flag is copied at build time, so changing it later does not change this
		// pane.
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("detailviewview"), new SettingsListViewDisplayAndUseDetailView(bundle, this.hasDetailPane))));
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("editview"), () -> this.showNode(new SettingsListViewDisplayAndUseEdit(this.programSettings)))));
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("searchview"), () -> this.showNode(new SettingsListViewDisplayAndUseSearch(this.programSettings)))));

		String reminderDays = Utils.reminderDaysText(bundle);
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("dayview") + "/" + reminderDays, new SettingsListViewDayView(programSettings))));
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("weekview"), new SettingsListViewWeekViewBoxes(programSettings))));
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("monthview"), new SettingsListViewMonthView(programSettings))));
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("agendaview"), new SettingsListViewAgendaView(programSettings))));
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("yearview"), new SettingsListViewYearView(bundle, programSettings.database))));
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("tasks"), new SettingsListViewTaskView(bundle, programSettings))));
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("emails"), new SettingsListViewEmailsView(bundle, programSettings))));
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("textsnippets"), () -> this.openTextSnippets())));
		displayItem.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("print"), new SettingsListViewPrintView(programSettings))));

		settingsRoot.getChildren().add(this.remindersItem = new TreeItem<>(new SettingsItem(this, bundle.getString("reminders"), new SettingsReminders(programSettings))));
		settingsRoot.getChildren().add(new TreeItem<>(new SettingsItem(this, bundle.getString("backups"), () -> this.openBackups())));
		settingsRoot.getChildren().add(new TreeItem<>(new SettingsItem(this, "System", new SettingsSystem(programSettings))));

		this.treeViewSettingsCategories.setRoot(settingsRoot);

		// For each new selection, the item's listener runs first and then its stored node, if any,
		// is shown.
		treeViewSettingsCategories.getSelectionModel().selectedItemProperty().addListener((ChangeListener<TreeItem<SettingsItem>>) (
				ObservableValue<? extends TreeItem<SettingsItem>> observable,
				TreeItem<SettingsItem> oldValue,
				TreeItem<SettingsItem> newValue) -> {
					SettingsItem item = newValue.getValue();
					if (item.listener != null) {
						item.listener.itemSelected();
					}

					if (item.node != null) {
						item.settingsController.showNode(item.node);
					}
				});

		// Row 0 is the root. Selecting it after the listener is registered shows the general
		// settings pane at once, which the earlier selection on the old root could not do.
		this.treeViewSettingsCategories.getSelectionModel().select(0);
	}

	/**
	 * Settings types other than ACCOUNTS and REMINDERS are ignored.
	 */
	public void openSettings(SettingsType type) {
		switch (type) {
			case ACCOUNTS:
				this.treeViewSettingsCategories.getSelectionModel().select(this.accountsItem);
				break;
			case REMINDERS:
				this.treeViewSettingsCategories.getSelectionModel().select(this.remindersItem);
				break;
			default:
				break;
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.bundle = resources;
	}

	private void openAccounts() {
		// loadFxml has already shown the pane by the time it returns, so these setters act on a
		// pane that is already on screen.
		SettingsAccountsController controller = (SettingsAccountsController) loadFxml("settings_accounts.fxml");
		controller.setProgramSettings(this.programSettings);
		// The accounts pane can jump to the sync options pane, and the tree selection stays where
		// it was.
		controller.setOnSyncOptionsClicked(() -> openSyncOptions());
	}

	private void openTextSnippets() {
		SettingsListViewShortcutsView controller = (SettingsListViewShortcutsView) loadFxml("settings_shortcuts.fxml");
		controller.setProgramSettings(this.programSettings);
	}

	private void openBackups() {
		SettingsBackupsController controller = (SettingsBackupsController) loadFxml("settings_backups.fxml");
		controller.setProgramSettings(this.programSettings);
	}

	private void openContacts() {
		SettingsContactsController controller = (SettingsContactsController) loadFxml("settings_contacts.fxml");
		controller.setProgramSettings(this.programSettings);
	}

	private void openTasks() {
		SettingsTaskAccountsController controller = (SettingsTaskAccountsController) loadFxml("settings_tasks.fxml");
		controller.setOnSyncOptionsClicked(() -> openSyncOptions());
	}

	private void openMails() {
		SettingsMailAccountsController controller = (SettingsMailAccountsController) loadFxml("settings_mails.fxml");
		controller.setOnSyncOptionsClicked(() -> openSyncOptions());
	}

	private void openSyncOptions() {
		// A new sync options pane is built on each call.
		this.showNode(new SettingsListViewSyncOptions(this.programSettings));
	}

	private Object loadFxml(String filename) {
		try{
			// The bundle is loaded by its base name here, not taken from this.bundle.
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource(filename), ResourceBundle.getBundle("bundles.lang"));
			Node node = loader.<Node>load();
			Object controller = loader.getController();
			// The database and the settings are handed over through the controller's interfaces
			// before its node is shown.
			if (controller instanceof CalendarDataReceiver) {
				((CalendarDataReceiver) controller).setCalendarData(this.programSettings.database);
			}
			if (controller instanceof ProgramSettingsAware2) {
				((ProgramSettingsAware2) controller).setProgramSettings(this.programSettings);
			}
			this.showNode(node);

			return controller;
		} catch (IOException e2) {
			e2.printStackTrace();
			return null;
		}
	}

	private void showNode(Node node) {
		// viewWillAppear is called before the node is added to the scene.
		if (node instanceof ViewWillAppearListener)
		((ViewWillAppearListener) node).viewWillAppear();

		// Only one pane is shown at a time. Anchoring it to all four edges makes it fill the area.
		anchorPaneRight.getChildren().clear();
		AnchorPane.setTopAnchor(node, 0.0);
		AnchorPane.setLeftAnchor(node, 0.0);
		AnchorPane.setRightAnchor(node, 0.0);
		AnchorPane.setBottomAnchor(node, 0.0);
		anchorPaneRight.getChildren().add(node);
		
		// Resetting the layout position keeps the area at its origin after the content is swapped.
		anchorPaneRight.setLayoutX(0.0);
		anchorPaneRight.setLayoutY(0.0);
	}

	public void setHasDetailPane(boolean hasDetailPane) {
		this.hasDetailPane = hasDetailPane;
	}

}
