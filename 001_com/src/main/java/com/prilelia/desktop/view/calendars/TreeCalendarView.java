/*
 * Shows the program's accounts, calendar folders and calendars as a JavaFX tree under a hidden
 * root, offering drag-and-drop and context menus for the selected items. The constructor wires the
 * listeners and handlers, then calls populateTree, which empties the root and refills it on the FX
 * thread. Folders always come first, followed either by account items holding their calendars or
 * by one flat, sorted calendar list. expandedAccountPks keeps each account's open state across
 * these rebuilds, and the chosen display mode is written out as JSON and read back through the
 * settings string.
 */
package com.prilelia.desktop.view.calendars;

import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.foundation.CalendarActionsManager.SettingsType;
import com.prilelia.desktop.foundation.CalendarDragPreview;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.UiHelper;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.model.Downloadconfig;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Account.AccountType;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Calendar.Accesslevel;
import com.prilelia.desktop.model.db.Calendar.CalendarType;
import com.prilelia.desktop.model.db.CalendarFolder;
import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.ObservableDbList;
import com.prilelia.desktop.persistency.macos.MacCalendars;
import com.prilelia.desktop.view.AccountDialogHost;
import com.prilelia.desktop.view.CalendarTreeItem;
import com.prilelia.desktop.view.custom.ModuleBasePane;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.IntNode;

public class TreeCalendarView extends ModuleBasePane {

	/**
	 * Primary keys of accounts whose tree items are open. The view holds them because populateTree
	 * throws away every item and creates new ones, and each new account item takes its expanded
	 * state from this set.
	 */
	private Set<Integer> expandedAccountPks = new HashSet<>();

	/**
	 * This field is not assigned in this class, yet the constructor uses it right away, so it must
	 * already be set when the super constructor returns.
	 */
	public TreeView<String> treeCalendars;

	public ComboBox<String> comboBoxDisplayMode;


	public TreeCalendarView(LayoutContext programSettings, NodeColorBinding colorBinding, String settingsString) {
		super(programSettings, colorBinding);

		// The parsed settings are read only further down, where the saved display mode is
		// selected.
		JsonNode settings = parseJsonSettings(settingsString);

		// The root is hidden by setShowRoot(false), so its children show as top-level rows.
		TreeItem<String> node = new TreeItem<>("Accounts");
		node.setExpanded(true);

		programSettings.database.getAccounts().addListener(new AccountListListener(this, node));
		programSettings.database.getCalendars().addListener(new CalendarListListener(this, node));

		// Only queues the fill through Platform.runLater. When the constructor runs on the FX
		// thread, the fill runs after the constructor has selected the saved display mode below.
		populateTree(node);

		// This is seeded after the fill is queued but before it runs, so every visible account
		// item starts out expanded.
		expandedAccountPks.addAll(programSettings.database.getAccounts().stream().filter(a -> a.isVisible()).map(a -> a.getPk()).collect(Collectors.toList()));

		//noinspection ConstantConditions
		treeCalendars.setRoot(node);
		treeCalendars.setShowRoot(false);
		treeCalendars.setCellFactory(new TreeCellFactory(this, node));
		// Drags the selected item, not necessarily the one under the pointer, and clears the
		// selection. The item's label goes onto the dragboard and is also drawn as a 100 by 50
		// drag image. Calendar items also place a CalendarDragPreview in the static
		// DragDropContainer.preview for drop targets.
		treeCalendars.setOnDragDetected(e -> {
			TreeItem<String> currentDraggedNode = treeCalendars.getSelectionModel().getSelectedItem();
			treeCalendars.getSelectionModel().clearSelection();
			String s = currentDraggedNode.getValue();
			Image dragImage = DialogUtils.createDragImage(s, 100, 50);
			Dragboard db = treeCalendars.startDragAndDrop(TransferMode.COPY);
			db.setDragView(dragImage);

			if (currentDraggedNode instanceof CalendarTreeItem) {
				CalendarTreeItem calendarNode = (CalendarTreeItem) currentDraggedNode;
				DragDropContainer.preview = new CalendarDragPreview(calendarNode.calendar, dragImage, programSettings.database);
			}

			ClipboardContent content = new ClipboardContent();
			content.putString(s);
			db.setContent(content);
			e.consume();
		});
		// The menu depends on the kind of the primary selected item: calendar, folder or account.
		// Any other item gets no menu, but the event is still consumed.
		treeCalendars.setOnContextMenuRequested(e -> {
			if (treeCalendars.getSelectionModel().getSelectedItem() instanceof CalendarTreeItem) {
				List<Calendar> calendars = new ArrayList<>();
				// Multi-selection is supported: every selected calendar item is collected, and
				// other selected items are ignored.
				treeCalendars.getSelectionModel().getSelectedItems().forEach(item -> {
					if (item instanceof CalendarTreeItem) {
						CalendarTreeItem calendarTreeItem = (CalendarTreeItem) item;
						calendars.add(calendarTreeItem.calendar);
					}
				});
				CalendarContextMenuFactory factory = new CalendarContextMenuFactory(programSettings, treeCalendars.getScene().getWindow());
				TreeItem<String> stringNode = treeCalendars.getSelectionModel().getSelectedItem();
				// The folder is taken only from the primary selected item's parent and passed to
				// the menu factory.
				if (stringNode.getParent() instanceof CalendarFolderTreeItem) {
					CalendarFolderTreeItem folderTreeItem = (CalendarFolderTreeItem) stringNode.getParent();
					CalendarFolder folder = folderTreeItem.calendarFolder;
					factory.folder = folder;
				}
				ContextMenu contextMenu = factory.createContextMenu(calendars);
				contextMenu.show(treeCalendars, e.getScreenX(), e.getScreenY());
			} else if (treeCalendars.getSelectionModel().getSelectedItem() instanceof CalendarFolderTreeItem){
				ContextMenu contextMenu = new ContextMenu();

				MenuItem editItem = new MenuItem(programSettings.bundle.getString("editfolder"));
				editItem.setOnAction(actionEvent -> {
					// The selection is read again when the item is clicked, not when the menu was
					// built.
					CalendarFolderTreeItem folderTreeItem = (CalendarFolderTreeItem) treeCalendars.getSelectionModel().getSelectedItem();
					DialogUtils.showFolderEditor(programSettings, folderTreeItem.calendarFolder);
				});
				contextMenu.getItems().add(editItem);
				contextMenu.getItems().add(new SeparatorMenuItem());

				MenuItem deleteItem = new MenuItem(programSettings.bundle.getString("deletefolder"));
				deleteItem.setOnAction(actionEvent -> {
					CalendarFolderTreeItem folderTreeItem = (CalendarFolderTreeItem) treeCalendars.getSelectionModel().getSelectedItem();
					// The folder is removed from the folder store only when the dialog returns OK.
					DialogUtils.showDeleteFolderDialog(programSettings, folderTreeItem.calendarFolder, buttonType -> {
						if (buttonType == ButtonType.OK) {
							CalendarDataManager database = programSettings.database;
							CalendarFolder calendarFolder = folderTreeItem.calendarFolder;
							ObservableDbList folderStore = database.folderStore;
							folderStore.getItems().remove(calendarFolder);
						}
					}, null, treeCalendars.getScene().getWindow());
				});

				contextMenu.getItems().add(deleteItem);

				contextMenu.getItems().add(new SeparatorMenuItem());
				// This item has no action, so choosing it only closes the menu.
				contextMenu.getItems().add(new MenuItem(programSettings.bundle.getString("cancel")));
				contextMenu.show(treeCalendars, e.getScreenX(), e.getScreenY());

			} else if (treeCalendars.getSelectionModel().getSelectedItem() instanceof AccountDialogHost) {
				ContextMenu contextMenu = new ContextMenu();

				AccountDialogHost account = (AccountDialogHost) treeCalendars.getSelectionModel().getSelectedItem();

				MenuItem settingsItem = new MenuItem(programSettings.bundle.getString("settings"));
				settingsItem.setOnAction(actionEvent -> {
					treeCalendars.getSelectionModel().getSelectedItem();
					programSettings.actions.openSettings(SettingsType.ACCOUNTS);
				});
				contextMenu.getItems().add(settingsItem);

				// The add-calendar entry appears only when the account type supports adding
				// calendars.
				if (account.account.getAccountType().isSupportsAddingCalendars()) {
					MenuItem item = new MenuItem(programSettings.bundle.getString("addnewcalendar"));
					item.setOnAction(actionEvent -> {
						AccountDialogHost selectedItem = (AccountDialogHost) treeCalendars.getSelectionModel().getSelectedItem();
						// The calendar is only built in memory here and then handed to the
						// settings dialog. Google accounts get the GOOGLE type and every other
						// account type gets LOCAL. It is owned, selected, marked for upload and
						// uses the download-visible config.
						Calendar calendar = new Calendar();
						calendar.setFkAccount(selectedItem.account.pk);
						calendar.setName("New calendar");
						switch (selectedItem.account.getAccountType()) {
							case GOOGLE_CALENDAR:
								calendar.setCalendarType(CalendarType.GOOGLE);
								break;
							default:
								calendar.setCalendarType(CalendarType.LOCAL);
								break;
						}
						calendar.setAccesslevel(Accesslevel.OWNER);
						calendar.setSelected(true);
						calendar.setNeedsUpload(true);
						calendar.setDownloadconfig(Downloadconfig.DOWNLOAD_VISIBLE);
						DialogUtils.showCalendarSettings(programSettings, calendar);
					});
					contextMenu.getItems().add(item);
				}

				// The new folder is expanded and selected by default, and it does not record the
				// account it was created from.
				MenuItem item = new MenuItem(programSettings.bundle.getString("addfolder"));
				item.setOnAction(actionEvent -> {
					treeCalendars.getSelectionModel().getSelectedItem();
					CalendarFolder folder = new CalendarFolder();
					folder.setName("Folder");
					folder.setExpanded(true);
					folder.setSelected(true);
					DialogUtils.showFolderEditor(programSettings, folder);
				});
				contextMenu.getItems().add(item);

				contextMenu.getItems().add(new SeparatorMenuItem());
				contextMenu.getItems().add(new MenuItem(programSettings.bundle.getString("cancel")));
				contextMenu.show(treeCalendars, e.getScreenX(), e.getScreenY());
			}

			// Consumed in every branch, including when no menu was shown.
			e.consume();
		});

		// The order matters: index 0 is the per-account grouping, and populateTree tests for
		// exactly that index. Any other index gives the flat list.
		comboBoxDisplayMode.setItems(FXCollections.observableArrayList(programSettings.bundle.getString("separatebyaccounts"), programSettings.bundle.getString("allcalendarsinonelist")));
		// A missing displayMode key falls back to index 0.
		comboBoxDisplayMode.getSelectionModel().select(settings.get("displayMode") != null ? settings.get("displayMode").getIntValue() : 0);
		// Every mode change rebuilds the tree and saves the new settings.
		comboBoxDisplayMode.getSelectionModel().selectedIndexProperty().addListener((observableValue, oldIndex, newIndex) -> {
			populateTree(node);
			saveModuleSettings();
		});

		programSettings.database.getCalendarFolders().addListener((ListChangeListener<? super CalendarFolder>) c -> {
			populateTree(node);
		});
	}


	/**
	 * Each call discards all children and creates new items and listeners. Expanded state survives
	 * only through the folder's stored flag and expandedAccountPks.
	 */
	void populateTree(TreeItem<String> node) {
		Platform.runLater(() -> {
			node.getChildren().clear();
			// Holds, as strings, the keys of calendars already placed in folders. The per-account
			// grouping uses it so each calendar shows only once.
			Set<String> calendarsInFolders = new HashSet<String>();
			for (CalendarFolder folder : programSettings.database.getCalendarFolders()) {
				CalendarFolderTreeItem folderTreeItem = new CalendarFolderTreeItem(folder, programSettings);
				// The state is restored before the listener is attached, so restoring it does not
				// write the folder back. Later toggles store the new state through addFolder.
				folderTreeItem.setExpanded(folder.isExpanded());

				folderTreeItem.expandedProperty().addListener((observableValue, wasExpanded, expanded) -> {
					folder.setExpanded(expanded);
					programSettings.database.addFolder(folder);
				});
				node.getChildren().add(folderTreeItem);

				// Folder members are looked up by key and ordered by sort order. For example, sort
				// orders 5 and 2 list the calendar with order 2 first.
				List<Calendar> calendarsInFolder = folder.getCalendarPksSet()
						.stream()
						.map(pk -> programSettings.database.getCalendarByPk(pk))
						.sorted(Comparator.comparingInt(Calendar::getSortOrder))
						.collect(Collectors.toList());
				for (Calendar calendar : calendarsInFolder) {
					Account account = programSettings.database.getAccountOfCalendar(calendar);
					CalendarTreeItem calendarTreeItem = new CalendarTreeItem(calendar, account, programSettings);
					folderTreeItem.getChildren().add(calendarTreeItem);
					calendarsInFolders.add(String.valueOf(calendar.getPk()));
				}

			}
			if (comboBoxDisplayMode.getSelectionModel().getSelectedIndex() == 0) {
				// Loops over a copy of the account list rather than the live database list.
				for (Account account : new ArrayList<>(programSettings.database.getAccounts())) {
					AccountDialogHost accountTreeItem = new AccountDialogHost(account, programSettings.database);
					accountTreeItem.expandedProperty().addListener((observableValue, wasExpanded, expanded) -> {
						if (expanded) {
							expandedAccountPks.add(account.getPk());
						} else {
							expandedAccountPks.remove(account.getPk());
						}
					});
					// Selecting an account item only marks it to be expanded at the next rebuild.
					// It does not expand the item now.
					accountTreeItem.selectedProperty().addListener((observableValue, wasSelected, selected) -> {
						if (selected) {
							expandedAccountPks.add(account.getPk());
						}
					});
					// The expansion listener is already attached, so setting true here re-adds the
					// key, which leaves the set unchanged.
					accountTreeItem.setExpanded(expandedAccountPks.contains(account.getPk()));
					node.getChildren().add(accountTreeItem);

					List<Calendar> calendars = programSettings.database.getAccountCalendars(account);
					for (Calendar calendar : calendars) {
						if (calendarsInFolders.contains(String.valueOf(calendar.getPk()))) {
							continue;
						}
						CalendarTreeItem calendarTreeItem = new CalendarTreeItem(calendar, account, programSettings);
						accountTreeItem.getChildren().add(calendarTreeItem);
					}
					// An empty Mac calendar account gets a permission-denied label when calendar
					// access is not authorized.
					if (calendars.size() == 0 && account.getAccountType() == AccountType.MAC_CALENDAR) {
						if (MacCalendars.getInstance().checkAuthorization(MacCalendars.AuthType.CALENDARS) != MacCalendars.AuthResponse.AUTHORIZED) {
							accountTreeItem.getChildren().add(new LabelTreeItem(programSettings.bundle.getString("permissiondenied")));
						}
					}
				}
			} else {
				// Each calendar's account is found through its fkAccount in this map.
				Map<?, Account> accountsByPk = AppUtils.mapAccountsByPk(programSettings.database.getAccounts());
				List<Calendar> allCalendars = programSettings.database.getSortedCalendars();
				// In the flat mode every sorted calendar is added, with no check against
				// calendarsInFolders.
				for (Calendar calendar : allCalendars) {
					CalendarTreeItem calendarTreeItem = new CalendarTreeItem(calendar, accountsByPk.get(calendar.getFkAccount()), programSettings);
					node.getChildren().add(calendarTreeItem);
				}

				// When the flat list is empty, the authorization label is shown whatever the
				// account types are.
				if (allCalendars.size() == 0) {
					if (MacCalendars.getInstance().checkAuthorization(MacCalendars.AuthType.CALENDARS) != MacCalendars.AuthResponse.AUTHORIZED) {
						node.getChildren().add(new LabelTreeItem(programSettings.bundle.getString("permissiondenied")));
					}
				}
			}
		});
	}


	@Override
	public final String getXMLFilename() {
		// This is the resource path of the FXML layout for this module.
		return "/com/prilelia/desktop/controller/treecalendarview.fxml";
	}


	@Override
	public String getSettingsString() {
		// Builds the one-entry map {"displayMode": index}. For example, the flat mode saves
		// {"displayMode":1}, which the constructor reads back under the same key.
		Map<String, JsonNode> map = Stream.of(
				new AbstractMap.SimpleEntry<String, JsonNode>("displayMode", IntNode.valueOf(comboBoxDisplayMode.getSelectionModel().getSelectedIndex()))
		).collect(entriesToMap());
		String settings = toJsonString(Collections.unmodifiableMap(map));

		return settings;
	}

	@Override
	public String getNodeName(LayoutContext programSettings) {
		// The node name comes from the localized bundle.
		return programSettings.bundle.getString("calendars");
	}


	public void onSortAlphabetically(ActionEvent actionEvent) {
		// The sort runs only if the user confirms. CalendarSortTask is given this view to act on.
		UiHelper.showConfirmation(programSettings.bundle.getString("reallysortcalendars"), "sortalphabetically", programSettings.bundle, null, new CalendarSortTask(this));
	}

	// Sets each calendar's sort order to its list position and saves only the calendars that changed.
	void saveCalendarSortOrder(List<Calendar> calendars) {
		List<Calendar> changedCalendars = new ArrayList<>();
		for (int i = 0; i < calendars.size(); i++) {
			Calendar calendar = calendars.get(i);
			// Only calendars whose order differs from their position are changed. For example,
			// orders [0, 3, 2] update just the second calendar to 1.
			if (calendar.getSortOrder() != i) {
				calendar.setSortOrder(i);
				changedCalendars.add(calendar);
			}
		}
		// If the order already matches, an empty list is passed.
		programSettings.database.mergeRecurrenceExceptions(changedCalendars);
	}
}
