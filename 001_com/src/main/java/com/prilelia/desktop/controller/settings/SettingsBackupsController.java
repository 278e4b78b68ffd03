/*
 * Lists, creates, restores and deletes embedded Derby database backups, each kept as a directory
 * named "backup" plus a millisecond timestamp under the backup directory. initialize loads the
 * list and ties the restore and delete buttons to the list selection; creating or deleting a
 * backup reloads the list from disk through refreshBackups. A backup is made with Derby's
 * SYSCS_BACKUP_DATABASE procedure on the shared Database connection and is then checked by opening
 * it. A restore shuts the database down, moves the live data aside as a new backup, moves the
 * chosen backup into its place and then exits the process.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.controller.CalendarDataReceiver;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.network.TimestampedFile;
import com.prilelia.desktop.persistency.AppConstants;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.view.backups.BackupListCell;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.sun.javafx.collections.ObservableListWrapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import org.apache.commons.io.FileUtils;
import org.apache.derby.jdbc.EmbeddedDataSource;

public class SettingsBackupsController implements CalendarDataReceiver, Initializable {

	/**
	 * These four controls are used by initialize, so they must be set before it runs.
	 */
	public ListView<TimestampedFile> listViewBackups;
	public Button buttonDeleteBackup;
	public Button buttonRestoreBackup;
	public ToolBar toolbar;

	private ResourceBundle bundle;

	private CalendarDataManager calendarData;
	private LayoutContext programSettings;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.bundle = resources;

		refreshBackups();

		this.listViewBackups.setCellFactory((e) -> new BackupListCell(resources));

		// With no selection both buttons stay disabled, so the restore and delete handlers only
		// run while some backup is selected.
		this.buttonDeleteBackup.disableProperty().bind(Bindings.isEmpty(this.listViewBackups.getSelectionModel().getSelectedItems()));
		this.buttonRestoreBackup.disableProperty().bind(Bindings.isEmpty(this.listViewBackups.getSelectionModel().getSelectedItems()));

		// The spacer is appended after the toolbar's existing items and grows to take up the width
		// they leave free.
		Pane spacer = new Pane();
		spacer.setPrefSize(15, 0);
		HBox.setHgrow(spacer, Priority.ALWAYS);
		this.toolbar.getItems().add(spacer);
	}

	private void refreshBackups() {
		// A new list replaces the old one, and refresh redraws cells that may still show stale
		// items.
		this.listViewBackups.setItems(loadBackups());
		this.listViewBackups.refresh();
	}

	private static ObservableList<TimestampedFile> loadBackups() {
		ObservableList<TimestampedFile> files = new ObservableListWrapper<>(new ArrayList<>());

		// listFiles returns null when the directory is missing or cannot be read, which gives an
		// empty list.
		File[] dataDirs = Utils.backupDirectory().listFiles();
		if (dataDirs != null) {
			// Sorting by last-modified time puts the oldest backup first.
			for (File dataDir: Arrays.stream(dataDirs).sorted(Comparator.comparing(a -> a.lastModified())).collect(Collectors.toList())) {
				if (dataDir.getName().startsWith("backup")) {
					// The six characters of "backup" are cut off and the rest is read as epoch
					// milliseconds, so "backup1234" gives a Date 1234 ms after the epoch.
					files.add(new TimestampedFile(dataDir, new Date(Long.parseLong(dataDir.getName().substring(6)))));
				}
			}
		}
		
		return files;
	}

	public void onAddBackup(ActionEvent event) {
		try{
			Database database = Database.getInstance();

			// Naming the directory with the current milliseconds matches the format that
			// loadBackups parses back.
			String fileName = new File(Utils.backupDirectory(), "backup" + System.currentTimeMillis()).getAbsolutePath();

			// Derby writes the copy into a subdirectory of this path that is named after the
			// database, which is the layout the restore later expects.
			CallableStatement cs = database.connection.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
			cs.setString(1, fileName);
			cs.execute();
			cs.close();

			System.out.println("Backup finished: " + fileName);

			TimestampedFile backup = new TimestampedFile(new File(fileName), new Date());
			// A backup that cannot be opened only produces a warning, and it still appears in the
			// reloaded list.
			if (!Database.canConnect(backup)) {
				Alert alert = new Alert(AlertType.WARNING);
				alert.setTitle(bundle.getString("warning"));
				alert.setHeaderText(bundle.getString("createbackupcheckerror"));
				ButtonType close = new ButtonType(bundle.getString("OK"));
				alert.getButtonTypes().setAll(close);
				alert.showAndWait();
			}

			this.refreshBackups();
		} catch (SQLException e) {
			e.printStackTrace();
			DialogUtils.showError("Add Backup", e);
		}
	}

	public void onRestoreBackup(ActionEvent event) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle(bundle.getString("restore"));
		// The selection is read before the dialog opens.
		final TimestampedFile backup = listViewBackups.getSelectionModel().getSelectedItem();
		alert.setHeaderText(bundle.getString("restorebackup"));
		ButtonType restore = new ButtonType(bundle.getString("restore"));
		ButtonType cancel = new ButtonType(bundle.getString("cancel"));
		alert.getButtonTypes().setAll(restore, cancel);
		Optional<ButtonType> result = alert.showAndWait();

		if (result.isPresent() && result.get() == restore){
			try{
				// The backup is checked before the live database is touched, so a backup that
				// cannot be opened leaves everything as it was.
				if (!Database.canConnect(backup)) {
					Alert errorAlert = new Alert(AlertType.ERROR	);
					errorAlert.setTitle(bundle.getString("error"));
					errorAlert.setHeaderText(bundle.getString("restorebackuperror"));
					ButtonType close = new ButtonType(bundle.getString("cancel"));
					errorAlert.getButtonTypes().setAll(close);
					errorAlert.showAndWait();
					return;
				}

				try {
					try {
						Database database = Database.getInstance();
						database.connection.close();

						EmbeddedDataSource ds = Database.createDataSource(database.dataSource.getDatabaseName());
						// Connecting with shutdown set asks Derby to shut the database down and
						// release its files, so its directory can be moved.
						ds.setShutdownDatabase("shutdown");
						Connection conn = ds.getConnection();
						conn.close();

						database.dataSource = null;
					} catch (SQLNonTransientConnectionException e) {
						// Derby signals a successful database shutdown with error code 45000
						if (e.getErrorCode() != 45000) {
							throw e;
						}
					}

					// The current data is moved under a new timestamped backup directory, in the
					// same layout a Derby backup uses, so the state before the restore appears in
					// the list and can be restored itself.
					FileUtils.moveDirectory(new File(Utils.getDataDirectory(), AppConstants.appName), new File(new File(Utils.backupDirectory(), "backup" + System.currentTimeMillis()), AppConstants.appName));
					FileUtils.moveDirectory(new File(backup.file, AppConstants.appName), new File(Utils.getDataDirectory(), AppConstants.appName));
					// This removes the emptied wrapper directory of the restored backup.
					backup.file.delete();
				} catch (IOException e) {
					e.printStackTrace();
					Alert errorAlert = new Alert(AlertType.ERROR);
					errorAlert.setTitle(bundle.getString("error"));
					errorAlert.setHeaderText(bundle.getString("restorebackuperror"));
					errorAlert.setContentText(e.getMessage());
					errorAlert.getButtonTypes().setAll(new ButtonType(bundle.getString("OK")));
					errorAlert.showAndWait();
				}

				// The shared connection has been closed, so the process exits instead of
				// continuing. An IOException also ends up here once its dialog is dismissed.
				System.exit(0);
			} catch (SQLException e) {
				e.printStackTrace();
				DialogUtils.showError("Restore Backup", e);
				return;
			}
		}
	}

	public void onDeleteBackup(ActionEvent event) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle(bundle.getString("delete"));
		final TimestampedFile backup = listViewBackups.getSelectionModel().getSelectedItem();
		alert.setHeaderText(bundle.getString("deletebackup"));
		ButtonType delete = new ButtonType(bundle.getString("delete"));
		ButtonType cancel = new ButtonType(bundle.getString("cancel"));
		alert.getButtonTypes().setAll(delete, cancel);
		Optional<ButtonType> result = alert.showAndWait();

		if (result.isPresent() && result.get() == delete) {
			// The backup directory is removed with its whole contents, and the list is then
			// reloaded from disk.
			AppUtils.INSTANCE.deleteFileRecursively(backup.file);
			this.refreshBackups();
		}
	}

	/**
	 * SettingsController.loadFxml calls this because the class is a CalendarDataReceiver.
	 */
	@Override
	public void setCalendarData(CalendarDataManager calendarData) {
		this.calendarData = calendarData;
	}

	public void setProgramSettings(LayoutContext programSettings) {
		this.programSettings = programSettings;
	}

}
