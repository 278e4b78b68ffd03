/*
 * Builds the system settings pane as a vertical list of rows: runtime, installation and database
 * details, then buttons and checkboxes for diagnostics and stored preferences. The constructor
 * adds every row in a fixed order, and most buttons build their dialogs only when clicked,
 * querying the database at that point. The database-structure dialog lists each user table with
 * its row count and can compress all tables on a background thread while a progress dialog shows
 * which table is in work. Static helpers open the log or data directory in the desktop file
 * manager, or rename the data directory away after a confirmation.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.foundation.BufferedLogHandler;
import com.prilelia.desktop.foundation.BuildInfo;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.ProgressDialog;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.view.SearchAgendaViewTextEventView;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

import unnamed.PrileLiaHelper;

public class SettingsSystem extends BasePaneRowsVBox {

	/**
	 * Layout context that supplies the resource bundle, the actions and the owner for the dialogs
	 * opened from this pane.
	 */
	private LayoutContext layout;
	
	public SettingsSystem(LayoutContext layout) {
		super(layout.bundle);
		
		this.layout = layout;
		ResourceBundle resourceBundle = layout.bundle;
		
		paneRows.addSectionHeader(resourceBundle.getString("information"));
		// The Java, build and OS values are read once, when the pane is built, so the label never
		// updates afterwards.
		paneRows.addNodeAt(new Label("System: Java version: " + System.getProperty("java.version") + " PrileLia version: " + BuildInfo.getBuildNumber() + " OS: " + SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION + " " + SystemUtils.OS_ARCH), null, 0);
		// The code-source location is the jar or class directory this class was loaded from.
		paneRows.addNodeAt(new Label("Path: " + SettingsSystem.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm()), null, 0);
		paneRows.addNodeAt(new Label("Type: " + Utils.getInstallationType().name()), null, 0);

		paneRows.addNodeAt(new Label("CSS: " + DialogUtils.getCssFile().getAbsolutePath()), null, 0);
		// If the install directory can't be resolved, only the stack trace is printed, and the Dir
		// row is left out while the other rows still appear.
		try {
			paneRows.addLabel("Dir: " + Utils.getInstallDirectory().getAbsolutePath());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		// A missing DBVERSION row returns null, which defaultString turns into "0", so the label
		// then shows version 0.
		int dbversion = Integer.parseInt(StringUtils.defaultString(Database.getInstance().queryString("SELECT value FROM DbProperty WHERE name='DBVERSION'"), "0"));
		paneRows.addNodeAt(new Label("DB Version: " + dbversion), null, 0);
		
		paneRows.addButton("Show Logs", ev -> showLogsDirectory());

		// The memory-log button is added only if a buffered handler exists when the pane is built,
		// and the click fetches the current handler again.
		if (BufferedLogHandler.getCurrent() != null) {
			paneRows.addButton("Show Memory Logs", ev -> {
				BufferedLogHandler log = BufferedLogHandler.getCurrent();
				DialogUtils.showNodeDialog("Log", new TextArea(log.getStream().toString()),
						800, 500, true, getScene().getWindow(), getScene().getWindow());
			});
		}

		paneRows.addButton("Debug Exchange", ev -> DialogUtils.openDialog("Debug Exchange", "/com/prilelia/desktop/controller/debugexchange.fxml", layout, true));
		paneRows.addButton("Database structure", ev -> {
			VBox vb = new VBox(5);
			vb.setPadding(new Insets(5));
			Button sendAsEmail = new Button("Send as email");
			Button reorganize = new Button("Reorganize database");
			vb.getChildren().add(new HBox(sendAsEmail, reorganize));
			// Only tables of type 'T' (user tables) are selected, and each row holds one column,
			// "schema.table", which can go straight into the COUNT query below.
			List<Object[]> tables = Database.getInstance().rawQuery("select s.schemaname || '.' || t.tablename " +
					"from sys.systables t, sys.sysschemas s " +
					"where t.schemaid = s.schemaid " +
					"and t.tabletype = 'T' " +
					"order by s.schemaname, t.tablename", new ArrayList<>());
			List<String> tableStructures = new ArrayList<>();
			for (Object[] tb : tables) {
				String table = (String)tb[0];
				// One COUNT query per table runs on the FX thread, so the dialog appears only
				// after every count has finished.
				int count = Database.getInstance().queryInt("SELECT COUNT(*) FROM " + table);
				String s = table + ": " + count;
				tableStructures.add(s);
				vb.getChildren().add(new Label(s));
			}
			// The email body is the "table: count" lines joined with newlines.
			sendAsEmail.setOnAction(ev1 -> Browser.createEmail("desktop@support.example", "Database structure",
					AppUtils.INSTANCE.joinNonBlankList("\n", tableStructures), layout));
			reorganize.setOnAction(ev1 -> {
				ProgressDialog pd = ProgressDialog.show(reorganize.getScene().getWindow());
				// Compression runs off the FX thread, and label updates and the dismiss are posted
				// back through runLater because JavaFX nodes may only be touched on that thread.
				new Thread(() -> {
					// Schema and table come back as separate columns here because the compress
					// procedure takes them as separate arguments.
					for (Object[] tb : Database.getInstance().rawQuery("select s.schemaname,t.tablename from sys.systables t, sys.sysschemas s where t.schemaid = s.schemaid and t.tabletype = 'T' order by s.schemaname, t.tablename", new ArrayList<>())) {
						String schema = (String) tb[0];
						String table = (String) tb[1];
						PrileLiaHelper.printInfo("Reorganizing " + table);
						Platform.runLater(() -> pd.getLabel1().setText("Reorganize " + table));
						Database.getInstance().execute("call SYSCS_UTIL.SYSCS_COMPRESS_TABLE('" + schema + "', '" +
								table + "', 0)", Collections.emptyList());
					}
					// Queued after the last label update, so the dialog closes only after every
					// table has been processed.
					Platform.runLater(pd::dismiss);
				}).start();
			});
			DialogUtils.showNodeDialog("Database structure", new ScrollPane(vb), true, null);
		});
		paneRows.addButton("Changes to upload", ev -> {
			// Only events flagged needsUpload are shown, and the parameter list is null because
			// the condition has no placeholders.
			List<Event> events = Database.getInstance().selectWhere(Event.class, "needsUpload=TRUE", (List<Object>)null);
			VBox vb = new VBox();
			for (Event e : events) {
				vb.getChildren().add(new SearchAgendaViewTextEventView(e, layout.actions, null, null,
						Font.getDefault(), layout));
			}
			ScrollPane sp = new ScrollPane(vb);
			sp.setFitToWidth(true);
			DialogUtils.showNodeDialog("Changes to upload", sp,
					paneRows.container.getScene().getWindow(), paneRows.container.getScene().getWindow());
		});
		paneRows.addNodeAt(Utils.checkBox("Detect and automatically report deadlocks", "gdlock", false), null, 0);
		paneRows.addButton(layout.bundle.getString("configureproxy"), ev -> DialogUtils.openDialog("Proxy", "/com/prilelia/desktop/controller/proxysetup.fxml", layout, true));
		paneRows.addNodeAt(Utils.checkBox("Center PrileLia on startup if necessary", "chkwndstart", true), null, 0);
		// Unlike the plain checkboxes, this one also registers a change listener built from this
		// pane and the layout.
		paneRows.addNodeAt(Utils.checkBoxWithListener("Load macOS birthdays by loading all contacts", "conbirmacdirect",
				true, new ChangeListenerSettingsRefresher(this, layout)), null, 0);
		paneRows.addNodeAt(Utils.checkBox("Save timezone for all CalDAV events", "mcaldavtimezone", false), null, 0);
		paneRows.addNodeAt(Utils.checkBox("CalDAV debug logs", "dbgcaldav", false), null, 0);
		paneRows.addNodeAt(Utils.checkBox("Disable email font improvements", "dbdisfontimprovements", false), null, 0);

		paneRows.addButton("Google SSL Test", ev -> {
			SystemSSLTest sslTest = new SystemSSLTest();
			DialogUtils.showNodeDialog("SSL Test", sslTest, true, paneRows.container.getScene().getWindow());
			// The dialog is shown before the check starts, so the test pane is visible while it
			// runs, and a failed host lookup only prints the trace.
			try {
				sslTest.checkSSLConnection(InetAddress.getByName("accounts.google.com"));
			}
			catch (UnknownHostException e) {
				e.printStackTrace();
			}
		});

		// The port field has a default of "48573", and the label warns that a change applies only
		// after a restart.
		paneRows.addNodeAt(new HBox(new Label("Local Sync Port (restart required): "),
				Utils.textFieldForProperty("genLocSyncPort", "48573")), null, 0);
	}
	
	public static void showLogsDirectory() {
		try {
			// An IOException is both printed and shown in an error dialog titled after the button.
			Desktop.getDesktop().open(Utils.logDirectory());
		}
		catch (IOException e) {
			e.printStackTrace();
			DialogUtils.showError("Show Logs", e);
		}
	}

	public static void showPrileLiaDirectory() {
		try {
			// Same handling as showLogsDirectory, but it opens the data directory instead.
			Desktop.getDesktop().open(Utils.getDataDirectory());
		}
		catch (IOException e) {
			e.printStackTrace();
			DialogUtils.showError("Show PrileLia Directory", e);
		}		
	}

	/**
	 * Resets the database (if the user wants).
	 *
	 * @param callback Callback if the database was moved.
	 */
	public static void resetDatabase(Runnable callback) {
		// The whole flow runs on the FX thread because an Alert with showAndWait must run there.
		DialogUtils.runOnFxThread(() -> {
			Alert a = new Alert(Alert.AlertType.CONFIRMATION);
			a.setContentText("Do you want to reset PrileLia to factory settings?");
			Optional<ButtonType> button = a.showAndWait();
			if (button.isPresent() && button.get() == ButtonType.OK) {
				// The new name is a fixed base plus the current epoch milliseconds, in the same
				// parent directory, so renameTo only renames and never moves across directories.
				File dir = new File(Utils.getDataDirectory().getParentFile(), "PrileLia" + System.currentTimeMillis());
				boolean ok = Utils.getDataDirectory().renameTo(dir);
				// The callback runs only on a successful rename, and a failed rename shows an
				// error and returns without exiting.
				if (ok) {
					callback.run();
					return;
				} else {
					DialogUtils.showError("Renaming the database directory failed.");
					return;
				}
			}
			// Reached only when the dialog is cancelled or closed without OK, and the process then
			// exits with status -1.
			System.exit(-1);
		});
	}
}
