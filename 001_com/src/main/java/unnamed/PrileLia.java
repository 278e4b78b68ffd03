/*
 * Bootstraps the JavaFX desktop client: a static block routes logging and System.err to rotating
 * files, init() builds the splash pane, and start() shows that splash while a background thread
 * opens the embedded Derby database. Once connected, the schema is migrated, a shared calendar is
 * fixed to the stored time zone, and an FX-thread task builds the main window from FXML and
 * restores its saved geometry. If the connection fails, the code first asks an already running
 * instance over local HTTP to take over. Otherwise it offers recovery dialogs keyed on the Derby
 * SQLState. saveWindowPosition persists geometry, stops background services and closes the
 * database before a delayed exit task.
 */
package unnamed;

import com.prilelia.common.http.HttpHelper;
import com.prilelia.common.http.OkHttpHelper;
import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.controller.Controller;
import com.prilelia.desktop.controller.ReminderScheduler;
import com.prilelia.desktop.controller.SqlMigrations;
import com.prilelia.desktop.controller.UpdateManager;
import com.prilelia.desktop.controller.settings.SettingsSystem;
import com.prilelia.desktop.foundation.BufferedLogHandler;
import com.prilelia.desktop.foundation.BuildInfo;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.LocaleResourceLoader;
import com.prilelia.desktop.foundation.LoggingOutputStream;
import com.prilelia.desktop.foundation.TimerScheduler;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.foundation.WindowHelper;
import com.prilelia.desktop.model.AccountCleanupUtils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Account.AccountType;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.persistency.AppConstants;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.PropertyUtils.GeneralLanguage;
import com.prilelia.desktop.view.TrayIconController;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.URISyntaxException;
import java.nio.channels.FileLock;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Timer;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.persistence.PersistenceException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.derby.jdbc.EmbeddedDataSource;
import org.apache.http.client.utils.URIBuilder;

/**
 * The class is the JavaFX Application entry point; instance state is filled by init(), start() and
 * the database thread, and several static Controller fields are set here for use elsewhere.
 */
public class PrileLia extends Application {

	/**
	 * The splash pane and its label are built in init(), which JavaFX runs before start(), so
	 * start() can place them in the splash scene.
	 */
	private Pane splashPane;
	private Label loadingLabel;
	
	/**
	 * Set in main() before launch() and read on the database thread to decide whether connecting
	 * should be retried for up to a minute.
	 */
	private static boolean runAfterUpdate;

	static {
		// Runs once when the class loads, before main(), so every later log record and stderr line
		// already has a destination.
		try {
			Utils.logDirectory().mkdirs();
			// The %g placeholder is the rotation generation: up to 7 files of about 1,000,000
			// bytes each, named prilelia0.log to prilelia6.log, with prilelia0.log the newest.
			FileHandler fh = new FileHandler(Utils.logDirectory().getAbsolutePath() + "/prilelia%g.log", 1000000,
					7);
			fh.setFormatter(new SimpleFormatter());
			Logger.getLogger("").addHandler(fh);

			// Redirect System.err to the log.
			Logger logger = Logger.getLogger("Exception");
			LoggingOutputStream los = new LoggingOutputStream(logger, Level.SEVERE);
			// Autoflush is on, so each line printed to System.err, including the printStackTrace
			// calls in this class, is logged at SEVERE through the logger named Exception.
			System.setErr(new PrintStream(los, true));
		} catch (IOException e) {
			e.printStackTrace();
			
			// When the log file cannot be opened, records go to an in-memory BufferedLogHandler
			// instead, registered as current so other code can reach it.
			BufferedLogHandler blh = new BufferedLogHandler();
			blh.setFormatter(new SimpleFormatter());
			Logger.getLogger("").addHandler(blh);
			
			BufferedLogHandler.setCurrent(blh);
		}
	}

	/**
	 * Assigned inside the runLater block that builds the main window; the close handler reads it
	 * only when a close request fires, which is after it is set.
	 */
	private TrayIconController trayIcon;

	/**
	 * True for the runTests and inMemoryDB launch switches; it makes the database a fresh
	 * in-memory one and forces exists to false, so the full schema is always created.
	 */
	private boolean inMemoryDb;
	
	/**
	 * Public static so other code can check whether the app was started with the runTests switch.
	 */
	public static boolean runTests;
	
	/**
	 * @see javafx.application.Application#start(javafx.stage.Stage)
	 */
	@Override
	public void start(final Stage primaryStage) {
		
		// Only the first raw argument is examined. A mailto: link goes to openURL, and a path
		// ending in .ics or .eml goes to openFile; both may later be forwarded to an already
		// running instance.
		if (getParameters() != null && getParameters().getRaw().size() > 0 && getParameters().getRaw().get(0).startsWith("mailto:")) {
			Controller.openURL = getParameters().getRaw().get(0);
			Logger.getGlobal().info("openURL " + Controller.openURL);
		}

		if (getParameters() != null && getParameters().getRaw().size() > 0 && getParameters().getRaw().get(0).endsWith(".ics")) {
			Controller.openFile = getParameters().getRaw().get(0);
			Logger.getGlobal().info("openFile " + Controller.openFile);
		}

		if (getParameters() != null && getParameters().getRaw().size() > 0 && getParameters().getRaw().get(0).endsWith(".eml")) {
			Controller.openFile = getParameters().getRaw().get(0);
			Logger.getGlobal().info("openFile " + Controller.openFile);
		}

		// runTests implies an in-memory database, so test runs never touch the on-disk data.
		if (getParameters() != null && getParameters().getUnnamed().contains("runTests")) {
			inMemoryDb = true;
			runTests = true;
			Logger.getGlobal().info("runTests");
		}

		if (getParameters() != null && getParameters().getUnnamed().contains("inMemoryDB")) {
			inMemoryDb = true;
			Logger.getGlobal().info("inMemoryDB");
		}
		
		Logger.getGlobal().info("Java version: " + System.getProperty("java.version") + " PrileLia version: " + BuildInfo.getBuildNumber() + " OS: " + SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION + " " + SystemUtils.OS_ARCH);

		// Shows a blocking error and returns without starting the database thread, so nothing else
		// is initialised on a Java runtime older than 1.8.
		if (!SystemUtils.isJavaVersionAtLeast(1.8f)) {
			Alert notJavaAlert = new Alert(AlertType.ERROR);
			notJavaAlert.setContentText("Your Java version is too old, you need at least 1.8.");
			notJavaAlert.getButtonTypes().setAll(new ButtonType("Cancel"));
			notJavaAlert.showAndWait();
			return;
		}
		
		// Loaded with the JVM default locale; the database thread may replace it once the stored
		// language setting can be read.
		final ResourceBundle bundle = ResourceBundle.getBundle("bundles.lang", new LocaleResourceLoader());
		
		// The database is opened off the FX thread so the splash can stay responsive; every UI
		// change from that thread is posted back through Platform.runLater.
		Thread thread = new Thread(()-> openDatabaseAndShow(primaryStage, bundle));
		thread.start();
		
		Stage stage = primaryStage;

		// A transparent scene fill together with the TRANSPARENT stage style lets the drop shadow
		// around the splash pane show instead of a window frame.
		Scene scene = new Scene(splashPane, Color.TRANSPARENT);
		
		final Rectangle2D bounds = Screen.getPrimary().getBounds();

		stage.setScene(scene);
        // Centres the splash: the 500x300 image plus its 1 px border is 502x302, half of which is
        // 251 and 151; on a 1920x1080 screen at origin 0,0 this gives x 709 and y 389.
        stage.setX(bounds.getMinX() + bounds.getWidth() / 2 - 251);
        stage.setY(bounds.getMinY() + bounds.getHeight() / 2 - 151);
        // initStyle must be called before the stage is first shown, so it comes ahead of the
        // show() below.
        stage.initStyle(StageStyle.TRANSPARENT);
		
        // Kept on top only while it is being shown; it is switched off right after show(), which
        // brings the splash up in front of other windows.
        stage.setAlwaysOnTop(true);
        
        
        // A file named nosplash in the data directory suppresses the splash; the stage is then
        // never shown, and its later hide() has no visible effect.
        if (!new File(Utils.getDataDirectory(), "nosplash").exists()) {
        	stage.show();
        	stage.setAlwaysOnTop(false);
        }
        
        
        // Replaces the Loading... text set in init() with the localized message once the bundle is
        // available.
        loadingLabel.setText(bundle.getString("pleasewait"));
        
		
	}
	
	/**
	 * Opens the database.
	 */
	private void openDatabaseAndShow(final Stage primaryStage, final ResourceBundle bundle) {
		final Map<String, String> queries = new HashMap<>();
		// The first attempt always allows one delayed retry when the database is reported in use.
		openDatabase(primaryStage, bundle, Utils.getDataDirectory(), true);
		
	}
	
	/**
	 * Opens the database. 
	 * @param dataDirectory Directory to be opened.
	 */
	private void openDatabase(final Stage primaryStage, final ResourceBundle bundle, File dataDirectory, final boolean retryIfFails) {
		
		// The Derby database lives in a directory under the data directory named after
		// AppConstants.appName; the lock-file check and the repair path both work inside it.
		File dbFile = new File(dataDirectory, AppConstants.appName);
		
		Logger.getGlobal().log(Level.INFO, "Database: " + dbFile.getAbsolutePath());
		
		// Checked before connecting because create=create makes Derby build a new database when
		// none exists, which would otherwise make a first start look like an existing one.
		boolean exists = dbFile.exists() && !inMemoryDb;
		
		EmbeddedDataSource ds = new EmbeddedDataSource();
		if (inMemoryDb) {
			// The timestamp suffix gives each in-memory database a new name, so it always starts
			// empty.
			ds.setDatabaseName("memory:prilelia" + System.currentTimeMillis());
		} else {
			ds.setDatabaseName(dbFile.getAbsolutePath());
		}
		ds.setUser("sa");
		ds.setPassword("CGDesktopDB");
		// With create set, connecting to a missing database creates it instead of failing; the
		// schema is then built by the migrations below.
		ds.setCreateDatabase("create");
		ds.setConnectionAttributes("territory=en");
		
		try {
			if (runAfterUpdate) {
				// Try for one minute to establish a connection to the database.
				boolean success = false;
				long start = System.currentTimeMillis();
				// Only after an update: connect is retried every 500 ms for 60 s, about 120
				// attempts, while the previous process may still hold the database; errors are
				// printed and ignored until the loop ends.
				while (System.currentTimeMillis() - start < 60000) {
					try {
						Database.getInstance().connect(ds);
						success = true;
						break;
					} catch (PersistenceException | SQLException e) {
						e.printStackTrace();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				
				if (!success) {
					// When all retries failed, one last attempt is made without catching, so its
					// exception reaches the outer handler and the normal recovery path.
					Database.getInstance().connect(ds);
				}
			} else {
				Database.getInstance().connect(ds);
			}
			
			if (exists) {
				// A missing DBVERSION row, or an empty value, becomes 0 through defaultString; a
				// value that is not an integer would throw NumberFormatException here.
				int dbVersion = Integer.parseInt(StringUtils.defaultString(Database.getInstance().queryString("SELECT value FROM DbProperty WHERE name='DBVERSION'"), "0"));
				
				Logger.getGlobal().log(Level.INFO, "Database version: " + dbVersion);

				if (dbVersion == 0) {
					// No version stored: assume version 39.
					dbVersion = 39;
					Database.getInstance().execute("INSERT INTO DbProperty(name,value) VALUES('DBVERSION', '" + dbVersion + "')", Collections.emptyList());
				}
				
				// The version from before migration is kept so setting fixes tied to old versions
				// still run after the stored number has been raised.
				int originalDbVersion = dbVersion;
				// Migration starts at the first step the database lacks: a stored version of 50
				// with a latest version of 60 runs migrate(ds, 51) and then writes 60.
				if (dbVersion < SqlMigrations.getLatestVersion()) {
					SqlMigrations.INSTANCE.migrate(ds, dbVersion + 1);
					Database.getInstance().execute("UPDATE DbProperty SET value='" + SqlMigrations.getLatestVersion() + "' WHERE name='DBVERSION'", null);
				}
				
				// Adapt settings
				if (originalDbVersion < 55) {
					// Databases older than version 55 copy the maccontacts property onto the first
					// account of type MAC_CALENDAR; when there is no such account, nothing is
					// changed.
					Account account = Database.getInstance().selectFirst(Account.class, "accountType=?", Collections.singletonList(AccountType.MAC_CALENDAR.ordinal()));
					if (account != null) {
						account.setSyncContacts(PropertyUtils.getBooleanPropertyOrDefault("maccontacts", false));
						Database.getInstance().save(account);
					}
				}
			} else {
				// A new database runs every migration from step 0 and is stamped with the latest
				// version, so the upgrade branch is skipped on the next start.
				SqlMigrations.INSTANCE.migrate(ds, 0);
				Database.getInstance().execute("INSERT INTO DbProperty(name,value) VALUES('DBVERSION', '" + SqlMigrations.getLatestVersion() + "')", Collections.emptyList());
			}
			
			// The time zone is recorded on first run and reused afterwards, so stored dates keep
			// being read in the same zone even if the system zone changes later.
			String timezone = PropertyUtils.getProperty(PropertyUtils.dbTimezone);
			if (timezone == null) {
				timezone = TimeZone.getDefault().getID();
				PropertyUtils.setProperty(PropertyUtils.dbTimezone, timezone);
			}
			Database.getInstance().calendar = new GregorianCalendar(TimeZone.getTimeZone(timezone));

			// Everything that touches the UI from here on runs on the FX thread; the database
			// thread ends once this is posted.
			Platform.runLater(() -> {
				
				// The transparent splash stage is hidden and not reused; the main window gets its
				// own decorated stage below.
				primaryStage.hide();

				ResourceBundle rb = bundle;
				
				// Use the language chosen in the settings, if any.
				Locale l = null;
				// The stored value is an ordinal of GeneralLanguage, default 0, and must lie
				// within values(), or the array lookup throws.
				GeneralLanguage lang = GeneralLanguage.values()[PropertyUtils.getIntegerProperty("languagedesktop", 0)];
				switch (lang) {
				case ENGLISH:
					l = Locale.ENGLISH;
					break;
				case GERMAN:
					l = Locale.GERMAN;
					break;
				case FRENCH:
					l = Locale.FRENCH;
					break;
				case ITALIAN:
					l = Locale.ITALIAN;
					break;
				case SPANISH:
					l = Locale.forLanguageTag("es");
					break;
				case POLISH:
					l = Locale.forLanguageTag("pl");
					break;
				case PORTUGUESE_BRAZIL:
					l = Locale.forLanguageTag("pt-BR");
					break;
				case RUSSIAN:
					l = Locale.forLanguageTag("ru");
					break;
				// Any other language leaves l null, so the bundle loaded in start() with the JVM
				// default locale stays in use.
				default:
					break;
				}
				
				if (l != null) {
					Locale.setDefault(l);
					
					// The default locale is changed before this bundle is loaded, so later date
					// formatting, such as the title below, also uses the chosen language.
					rb = ResourceBundle.getBundle("bundles.lang", l, new LocaleResourceLoader());
				}
				
				// Runs a task on a timer thread named DeadlockDetection, first after 10 s and then
				// every 10 s.
				new Timer("DeadlockDetection").schedule(new PrileLiaTask(this), 10000L, 10000L);
				
				final ResourceBundle bundlefinal = rb;
				
				try {
					// Loaded before the FXML so the font family is already registered when the
					// scene's styles are applied.
					Font.loadFont(this.getClass().getResourceAsStream("/com/prilelia/desktop/controller/fonts/OpenSansEmoji.ttf"), 13);
					
					// One-time conversion: the packed property holds x, y, width, height and a 1/0
					// maximized flag; the legacy defaults are -1, -1, 1450, 900 and maximized.
					if (!PropertyUtils.hasProperty("dskwinpossize")) {
						// Combine the five separate properties into one.
						int[] possize = PropertyUtils.getIntArrayProperty("dskwinpossize", "0;0;900;600;1", 5);
						possize[0] = PropertyUtils.getIntegerProperty("dskwinx", -1);
						possize[1] = PropertyUtils.getIntegerProperty("dskwiny", -1);
						possize[2] = PropertyUtils.getIntegerProperty("dskwinwidth", 1450);
						possize[3] = PropertyUtils.getIntegerProperty("dskwinheight", 900);
						possize[4] = PropertyUtils.getBooleanPropertyOrDefault("dskwinmax", true) ? 1 : 0;
						PropertyUtils.setIntArrayProperty("dskwinpossize", possize);
					}
					
					
					// The bundle passed here resolves the %key texts in main.fxml, so the window
					// follows the selected language.
					final FXMLLoader fxmlLoader = new FXMLLoader(PrileLia.this.getClass().getResource("/com/prilelia/desktop/controller/main.fxml"), bundlefinal);
					
					Region load = fxmlLoader.load();
					final Controller controller = fxmlLoader.getController();
					// The controller and the new stage are published through static Controller
					// fields, which restoreWindow and other code read later.
					Controller.controllerWindow = controller;
					
					Stage primaryStage2 = new Stage(StageStyle.DECORATED);
					Controller.primaryStage = primaryStage2;
					
					// The title text embeds a fixed timestamp formatted with DateFormat's default
					// date style for the current locale.
					controller.mainWindowTitle = DialogUtils.formatTitle("expires on " + DateFormat.getDateInstance().format(new Date(1714564800000L)));

					primaryStage2.setTitle(controller.mainWindowTitle);
					
					// Read back after the migration above, so the packed property exists either
					// way; the default string is used only if it is still missing.
					int[] possize = PropertyUtils.getIntArrayProperty("dskwinpossize", "0;0;900;600;1", 5);
					
					// With the chkwndstart setting on, which is the default, keepBoundsOnScreen
					// may adjust the saved bounds in place before the scene size and stage
					// position are taken from them.
					if (PropertyUtils.getBooleanPropertyOrDefault("chkwndstart", true)) {
						PropertyUtils.keepBoundsOnScreen(possize);
					}
					
					// The scene's preferred size comes from the saved width and height, and on
					// Windows the stage size is also set explicitly below.
					Scene scene = new Scene(load, possize[2], possize[3]);
					DialogUtils.styleScene(scene);
					
					if (SystemUtils.IS_OS_WINDOWS) {
						scene.getStylesheets().add(this.getClass().getResource("/com/prilelia/desktop/controller/main_windows.css").toExternalForm());
					}
					
					controller.setupScene(scene);
					
					Stage stage = primaryStage2;
					stage.setScene(scene);

					stage.setX(possize[0]);
					stage.setY(possize[1]);

					if (SystemUtils.IS_OS_WINDOWS) {
						// Only set the size on Windows.
						stage.setWidth(possize[2]);
						stage.setHeight(possize[3]);
					}

					final int[] possizefinal = possize;
					// Closing the window saves its geometry into both the packed property and the
					// legacy width, height and maximized properties, then hides it.
					stage.setOnCloseRequest((e) -> {
						possizefinal[0] = (int) stage.getX();
						possizefinal[1] = (int) stage.getY();
						possizefinal[2] = (int) stage.getWidth();
						possizefinal[3] = (int) stage.getHeight();
						possizefinal[4] = WindowHelper.INSTANCE.isMaximized(stage) ? 1 : 0;
						
						
						PropertyUtils.setIntArrayProperty("dskwinpossize", possizefinal);
						PropertyUtils.setIntegerProperty("dskwinwidth", (int) stage.getWidth());
						PropertyUtils.setIntegerProperty("dskwinheight", (int) stage.getHeight());
						PropertyUtils.setBooleanValue("dskwinmax", ((Stage)scene.getWindow()).isMaximized());
						// The window is only hidden, which together with the implicit-exit setting
						// below keeps the app alive for the tray icon.
						stage.hide();
						
						if (!trayIcon.isInTray()) {
							// Shut down only when no tray icon is used.
							saveWindowPosition(scene);
						}
						if (e != null) {
							// Consuming the event stops JavaFX from closing the window itself; the
							// hide above and saveWindowPosition decide what happens instead.
							e.consume();
						}
					});
					
					
					// The tray controller gets a helper bound to this instance and the main stage;
					// setImplicitExit(false) then keeps the FX runtime alive after the last window
					// is hidden, so shutdown happens only through saveWindowPosition.
					trayIcon = new TrayIconController(new PrileLiaHelper(PrileLia.this, stage), scene);
					Controller.myTrayIcon = trayIcon;
					
					// We don't want to exit.
					Platform.setImplicitExit(false);
					
					stage.getIcons().add(
							new Image(this.getClass().getResourceAsStream("/com/prilelia/desktop/controller/appicon.png")));
					
					
					// true: Maximize
					boolean maximize = possize[4] != 0;
					// A saved maximized flag maximizes the window natively on Windows; with
					// chkwndstart on, the stage is also sized to the primary screen's visual
					// bounds on every platform.
					if (maximize) {
						if (SystemUtils.IS_OS_WINDOWS) {
							stage.setMaximized(true);
						} 
						if (PropertyUtils.getBooleanPropertyOrDefault("chkwndstart", true)) {
							// Visual bounds exclude taskbars: for bounds from 0,0 to 1920,1040 the
							// window becomes 1920x1040 at 0,0.
							stage.setX(Screen.getPrimary().getVisualBounds().getMinX());
							stage.setY(Screen.getPrimary().getVisualBounds().getMinY());
							stage.setWidth(Screen.getPrimary().getVisualBounds().getMaxX() - Screen.getPrimary().getVisualBounds().getMinX());
							stage.setHeight(Screen.getPrimary().getVisualBounds().getMaxY() - Screen.getPrimary().getVisualBounds().getMinY());
						}
					}
					
					// The main window is skipped only when monthfloatwindow and
					// monthfloatwindowonlyonstart are both on.
					if (!PropertyUtils.getBooleanPropertyOrDefault("monthfloatwindow", false) || !PropertyUtils.getBooleanPropertyOrDefault("monthfloatwindowonlyonstart", false)) {
						// On Windows, starting automatically with the tray icon and trayhidewindow
						// set also keeps the window hidden, leaving only the tray icon.
						boolean minimizedStart = (SystemUtils.IS_OS_WINDOWS && PropertyUtils.getBooleanPropertyOrDefault("trayicon", false) && PropertyUtils.getBooleanPropertyOrDefault("autostart", false) && PropertyUtils.getBooleanPropertyOrDefault("trayhidewindow", false));
						if (!minimizedStart) {
							primaryStage2.show();
						}
					}
					
				} catch (IOException e) {
					// A missing or broken FXML resource is only printed, so no main window
					// appears.
					e.printStackTrace();
					
				}

			});
		} catch (PersistenceException | SQLException ex) {
			// Any connect or migration failure lands here; the first response is to check whether
			// another instance already holds the database.
			ex.printStackTrace();
			
			boolean worked = false;
			try {
				// Database could not be opened. Is there an existing instance running?
				Logger.getGlobal().info("Starting existing PrileLia");
				// Sends an open command to a fixed port on localhost, passing along any mailto
				// link or file from the command line so the running instance can handle them.
				HttpUrl.Builder urlb = HttpUrl.parse("http://localhost:53921/?command=open").newBuilder();
				if (Controller.openURL != null) {
					urlb.addQueryParameter("openurl", Controller.openURL);
				}
				if (Controller.openFile != null) {
					urlb.addQueryParameter("openfile", Controller.openFile);
				}
				String response = HttpHelper.fetchUrl(urlb.build().toString());
				// Only a response body of exactly OK counts as success; any exception, including
				// no process listening, leaves worked false.
				worked = StringUtils.equals("OK", response);
				Logger.getGlobal().info("Starting existing PrileLia success=" + worked);
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
			
			if (worked) {
				// The other instance has taken over, so this process ends at once without showing
				// anything.
				System.exit(0);
				return;
			}
			
			// The error dialogs must run on the FX thread; this thread returns right after posting
			// them.
			Platform.runLater(()->{
				primaryStage.hide();
				
				String errorLocalizedText = "";
				String errorSQLState = "";
				// The SQLState and message are taken from the next exception in the chain; without
				// one, both stay empty and the generic error dialog is used.
				if (ex instanceof SQLException) {
					SQLException ex2 = (SQLException) ex;
					SQLException ex3 = ex2.getNextException();
					if (ex3 != null) {
						errorSQLState = ex3.getSQLState();
						errorLocalizedText = "\n\n" + ex3.getLocalizedMessage() + "\n\n";
					}
				}
				// The branch whose dialog reports the database as in use.
				if (StringUtils.equals("XSDB6", errorSQLState)) {

					boolean pleaseWaitAlert = false;
					
					// Waits 10 s for the other holder to let go; the sleep runs inside the
					// runLater block, on the FX thread.
					if (retryIfFails) {
						pleaseWaitAlert = true;
						
						// Try again.
						
						Utils.sleepQuietly(10000);
					}
					
					// The retry passes false, so a second failure of this kind goes on to the
					// dialog instead of waiting again.
					if (pleaseWaitAlert && retryIfFails) {
						openDatabase(primaryStage, bundle, dataDirectory, false);
						return;
					}
					
					// other application is locking the database.
					boolean lckLocked = false;
					
					try {
						// Probes the dbex.lck file inside the database directory: tryLock returns
						// null when another process holds a lock on it, and a lock that is
						// obtained is released at once.
						File f = new File(dbFile, "dbex.lck");
						f.exists();
						RandomAccessFile dbex = new RandomAccessFile(f, "rw");
						/* Check if we can lock a file: */
						FileLock l = dbex.getChannel().tryLock();
						if (l != null) {
							l.release();
						} else {
							/* If not, the file is locked */
							lckLocked = true;
						}
					} catch (IOException ex4) {
						ex4.printStackTrace();
					}
					// The probe result is only logged, for diagnosis; it does not change which
					// dialog follows.
					Logger.getGlobal().severe("dbex.lck: exists: " + exists + " locked: " + lckLocked);
					
					final File dataDirectoryFinal = dataDirectory;
					
					Alert alert = new Alert(AlertType.ERROR);
					alert.setContentText(bundle.getString("dbinuse"));
					alert.getButtonTypes().clear();
					ButtonType copyDbBT = new ButtonType(bundle.getString("copydb"));
					alert.getButtonTypes().add(copyDbBT);
					ButtonType moreInformationBT = new ButtonType(bundle.getString("furtherinformation"));
					alert.getButtonTypes().add(moreInformationBT);
					ButtonType supportBT = new ButtonType(bundle.getString("support"));
					alert.getButtonTypes().add(supportBT);
					ButtonType quitBT = ButtonType.CANCEL;
					alert.getButtonTypes().add(quitBT);
					// Closing the dialog without a choice, or choosing Cancel, returns without
					// opening anything.
					Optional<ButtonType> optional = alert.showAndWait();
					if (optional.isPresent()) {
						if (optional.get() == copyDbBT) {
							final ResourceBundle bundle2 = bundle;
							final Stage primaryStage2 = primaryStage;
							
							
							Label label = new Label(bundle2.getString("pleasewaitcopydb"));
							label.setPadding(new Insets(50));
							
							Stage pleaseWait = DialogUtils.showNodeDialog(bundle2.getString("pleasewait"), label, false, null);
							
							
							// The copy runs off the FX thread while the please-wait dialog is
							// open; it ends with either reopening or exiting.
							Thread thread = new Thread(() -> {
								
								// The copy goes into a new sibling folder, for example data at
								// /home/u/PrileLia becomes /home/u/PrileLia123/PrileLia, where 123
								// is the current milliseconds; the logs folder is left out.
								File targetDir = new File(dataDirectoryFinal.getParentFile(), "PrileLia" + System.currentTimeMillis());
								File newDataDir = new File(targetDir, "PrileLia");
								try {
									AppUtils.INSTANCE.copyDirectoryExcluding(dataDirectoryFinal, newDataDir, "logs");
									
									// Write the value to the properties file.
									Utils.updatePropertiesFile((p) -> {
										// The properties file records the new parent folder as
										// databasedir, while the copied database is opened from
										// the PrileLia folder inside it.
										p.put("databasedir", targetDir.getAbsolutePath());
									});
									
									// Open the copied database.
									Platform.runLater(() -> {
										pleaseWait.hide();

										// Reopening allows the delayed retry again, since this is
										// a fresh database location.
										openDatabase(primaryStage2, bundle2, newDataDir, true);
									});
								} catch (IOException ex5) {
									// A failed copy shows the reason and the blocked directory,
									// then ends the process with status 0.
									Platform.runLater(() -> {
										Alert alert5 = new Alert(AlertType.INFORMATION);
										alert5.setContentText("Could not copy files: " + ex5.getLocalizedMessage() + ". Please check which process blocks the access to directory " + dataDirectoryFinal.getAbsolutePath() + " and its files and subdirectories.");
										alert5.showAndWait();
										
										ex5.printStackTrace();
										
										System.exit(0);
									});
								}
							});
							thread.start();
							
							return;
						} else if (optional.get() == moreInformationBT) {
							showDatabaseError(primaryStage, bundle, dbFile, ex, errorLocalizedText);
							return;
						} else if (optional.get() == supportBT) {
							// Opens a mailto link in the system mail handler with a fixed subject;
							// the dialog is then left closed and nothing else is opened.
							final String mailaddress = "desktop@app.example";
							final String subject = "PrileLia Desktop";
							try {
								Browser.openURLWithSystemBrowser((new URIBuilder()).setScheme("mailto").setPath(mailaddress).addParameter("subject", StringUtils.defaultString(subject)).build());
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
							return;
						} else {
							return;
						}
					} else {
						return;
					}
				}
				// The branch whose dialog reports the database as damaged and offers repair.
				if (StringUtils.equals("XSLAO", errorSQLState)) {
					final File dbFileFinal = dbFile;
					final File dataDirectoryFinal = dataDirectory;
					
					Alert alert = new Alert(AlertType.ERROR);
					final ResourceBundle bundle2 = bundle;
					alert.setContentText(bundle2.getString("dbdamaged"));
					alert.getButtonTypes().clear();
					final ButtonType copyDbBT = new ButtonType(bundle2.getString("repair"));
					alert.getButtonTypes().add(copyDbBT);
					ButtonType moreInformationBT = new ButtonType(bundle2.getString("furtherinformation"));
					alert.getButtonTypes().add(moreInformationBT);
					ButtonType supportBT = new ButtonType(bundle2.getString("support"));
					alert.getButtonTypes().add(supportBT);
					ButtonType quitBT = ButtonType.CANCEL;
					alert.getButtonTypes().add(quitBT);
					Optional<ButtonType> optional = alert.showAndWait();
					if (optional.isPresent()) {
						if (optional.get() == copyDbBT) {
							final ResourceBundle bundle3 = bundle;
							final Stage primaryStage2 = primaryStage;
							Alert acceptIncoming = new Alert(AlertType.INFORMATION);
							acceptIncoming.setContentText(bundle3.getString("pleasewaitbackup"));
							acceptIncoming.getButtonTypes().clear();
							acceptIncoming.show();
							
							// Backs up the data folder as a zip next to it, for example
							// /home/u/PrileLia123.zip, then empties the log subdirectory of the
							// database directory and reopens the database.
							Thread oldFiles = new Thread(()-> {
								AppUtils.INSTANCE.zipDirectory(dataDirectoryFinal.getAbsolutePath(), dataDirectoryFinal.getAbsolutePath() + System.currentTimeMillis() + ".zip");
								AppUtils.INSTANCE.deleteDirectoryContents(new File(dbFileFinal, "log"));
								Platform.runLater(() -> {								
									acceptIncoming.close();
									// Runs on the FX thread after the backup, closing the info
									// alert first; retry is allowed again.
									openDatabase(primaryStage2, bundle3, dataDirectoryFinal, true);
								});
							});
							oldFiles.start();
							
							return;
						} else if (optional.get() == moreInformationBT) {
							showDatabaseError(primaryStage, bundle, dbFile, ex, errorLocalizedText);
							return;
						} else if (optional.get() == supportBT) {
							final String mailaddress = "desktop@app.example";
							final String subject = "PrileLia Desktop";
							try {
								Browser.openURLWithSystemBrowser((new URIBuilder()).setScheme("mailto").setPath(mailaddress).addParameter("subject", StringUtils.defaultString(subject)).build());
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
							return;
						} else {
							return;
						}
					} else {
						return;
					}
				}
				
				
				// Any other SQLState, or a failure without a chained exception, gets the generic
				// error dialog.
				PrileLia.this.showDatabaseError(primaryStage, bundle, dbFile, ex, errorLocalizedText);
				
				
				
			});
			// The start sequence stops here; the dialogs posted above decide whether the app
			// reopens, waits or stays idle.
			return;
		}
	}

	/**
	 * Shows an alert with the database error information.
	 * @param primaryStage Primary stage.
	 * @param bundle Resource bundle with the locale.
	 * @param dbFile Database file.
	 * @param ex Original exception.
	 * @param errorLocalizedText Localized text of the exception thrown by the database.
	 */
	private void showDatabaseError(final Stage primaryStage, final ResourceBundle bundle, File dbFile,
			Exception ex, String errorLocalizedText) {
		// The alert keeps its default button and adds three choices; only one action runs, for the
		// button returned by showAndWait.
		Alert alert = new Alert(AlertType.ERROR);
		alert.setContentText("The database " + dbFile.getAbsolutePath() + " could not be opened! Is PrileLia maybe already running? (" + ex.getLocalizedMessage() + errorLocalizedText + ")");

		ButtonType showLogs = new ButtonType("Show Logs");
		alert.getButtonTypes().add(showLogs);
		ButtonType showDataBT = new ButtonType("Show PrileLia data");
		alert.getButtonTypes().add(showDataBT);
		ButtonType resetBT = new ButtonType("Reset");
		alert.getButtonTypes().add(resetBT);
		final Optional<ButtonType> optional = alert.showAndWait();
		if (optional.isPresent() && optional.get() == showLogs) {
			SettingsSystem.showLogsDirectory();
		}
		if (optional.isPresent() && optional.get() == showDataBT) {
			SettingsSystem.showPrileLiaDirectory();
		}
		if (optional.isPresent() && optional.get() == resetBT) {
			// After resetting, the whole open sequence runs again through openDatabaseAndShow,
			// with the delayed retry enabled.
			SettingsSystem.resetDatabase(()-> openDatabaseAndShow(primaryStage, bundle));
		}
	}
	
	/**
	 * Saves the window position and shuts down the background services.
	 * @param scene Scene of the main window.
	 */
	final void saveWindowPosition(Scene scene) {
		// Geometry goes into both the packed property and the legacy width, height and maximized
		// properties, so restoreWindow, which reads the legacy ones, gets the same values.
		int[] possize = new int[5];
		possize[0] = (int) scene.getWindow().getX();
		possize[1] = (int) scene.getWindow().getY();
		possize[2] = (int) scene.getWindow().getWidth();
		possize[3] = (int) scene.getWindow().getHeight();
		possize[4] = WindowHelper.INSTANCE.isMaximized((Stage)scene.getWindow()) ? 1 : 0;
		
		PropertyUtils.setIntArrayProperty("dskwinpossize", possize);

		PropertyUtils.setIntegerProperty("dskwinwidth", (int) scene.getWindow().getWidth());
		PropertyUtils.setIntegerProperty("dskwinheight", (int) scene.getWindow().getHeight());

		PropertyUtils.setBooleanValue("dskwinmax", ((Stage)scene.getWindow()).isMaximized());

		// shutdownNow interrupts running tasks and drops queued ones without waiting for them to
		// finish.
		CalendarDataManager.threadPool.shutdownNow();
		CalendarDataManager.backgroundExecutor.shutdownNow();
		AccountCleanupUtils.singleThreadExecutor.shutdownNow();
		AccountCleanupUtils.threadPool.shutdownNow();
		MailManager.INSTANCE.getExecutor().shutdownNow();
		MailManager.INSTANCE.getExecutorService().shutdownNow();

		if (ReminderScheduler.reminderTimer != null) {
			ReminderScheduler.reminderTimer.cancel();
		}
		UpdateManager.timer.cancel();
		// Cancel all timers.
		TimerScheduler.cancelAll();
		// The database is closed after executors and timers have been told to stop; the exit task
		// is then scheduled on a new timer 1000 ms later.
		Database.getInstance().close();
		
		(new Timer()).schedule(new ExitTask(this), 1000);
	}

	/**
	 * @see javafx.application.Application#init()
	 */
	@Override
	public void init() {
		// JavaFX calls init() on the launcher thread before start(); only nodes are created here,
		// and they are placed in a scene in start().
		ImageView splash = new ImageView(new Image(this.getClass().getResourceAsStream("/com/prilelia/desktop/controller/icons/splashscreen2.png")));
		splash.setFitWidth(500);
		splash.setFitHeight(300);

		loadingLabel = new Label("Loading...");
		
		loadingLabel.setPadding(new Insets(3));
		
		splashPane = new StackPane();
		splashPane.getChildren().addAll(splash, loadingLabel);
		StackPane.setAlignment(loadingLabel, Pos.BOTTOM_LEFT);
		loadingLabel.setAlignment(Pos.CENTER);
		splashPane.setStyle("-fx-border-width:1;-fx-border-color:black;");
		splashPane.setEffect(new DropShadow());
	}

	/**
	 * @see javafx.application.Application#stop()
	 */
	@Override
	public void stop() throws Exception {
		// Adds nothing to the default behaviour; shutdown work is done in saveWindowPosition.
		super.stop();
	}

	public static void main(String[] args) {
		System.setProperty("com.apple.mrj.application.apple.menu.about.name",
				"PrileLia");
		// Relaxes JavaMail's parsing of MIME header parameters so malformed ones are accepted
		// instead of rejected.
		System.setProperty("mail.mime.parameters.strict", "false");
		// The update mode is on only when the single argument is exactly runafterupdate; any other
		// count or value leaves it off.
		runAfterUpdate = args.length == 1 && args[0].equals("runafterupdate");
		launch(args);
	}

	/**
	 * Checks for deadlocked threads and reports them.
	 */
	static void reportDeadlock() {
		// Off unless the gdlock property is set, so deadlocks are looked for only on request.
		if (PropertyUtils.getBooleanPropertyOrDefault("gdlock", false)) {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			long[] threadIds = bean.findDeadlockedThreads(); // Returns null if no threads are deadlocked.

			// The null result for no deadlocks becomes 0, so nothing below runs.
			int deadlockedThreads = threadIds != null ? threadIds.length : 0;

			if (deadlockedThreads > 0) {
				StringBuilder builder = new StringBuilder();
				builder.append("Number of deadlocked threads: " + deadlockedThreads + "\n");
				for (long id : threadIds) {
					ThreadInfo threadinfo = bean.getThreadInfo(id);
					builder.append("Thread " + threadinfo.toString() + "\n");

					for (StackTraceElement stacktrace : threadinfo.getStackTrace()) {
						builder.append(stacktrace.toString() + "\n");
					}
				}
				
				Logger.getGlobal().severe(builder.toString());
				
				try {
					// Posts the report as the deadlock form field; a network failure is printed
					// and the alert is still shown.
					Request.Builder builderreq = new Request.Builder().url("https://www.app.example/android/acra/acra.php").post(new FormBody.Builder().add("deadlock", builder.toString()).build());
					
					Request request = builderreq.build();
					
					OkHttpHelper.getClient().newCall(request).execute();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The alert goes through runLater; a deadlocked FX thread would never run it, but
				// the report is already logged and sent by then.
				Platform.runLater(()-> {
					
					Alert alert = new Alert(AlertType.ERROR);
					alert.setContentText("A deadlock was detected. Please click on \"Quit\" and email the prilelia0.log file to desktop@app.example . You can find the prilelia0.log file in the directory that opens after clicking \"Quit\".");
					final ButtonType quitButton = new ButtonType("Quit");
					alert.getButtonTypes().setAll(new ButtonType("Cancel"), quitButton);
					Optional<ButtonType> optional = alert.showAndWait();
					if (optional.isPresent() && optional.get() == quitButton) {
						SettingsSystem.showLogsDirectory();
						// Quit opens the logs directory and ends the process with status -1
						// without the usual shutdown steps.
						System.exit(-1);
					}
					
				});
			}
		}
	}

	/**
	 * Restores the main window with its saved size and shows it again.
	 */
	static void restoreWindow(PrileLia goo) {
		// Width, height and the maximized state come from the legacy properties, with defaults of
		// 1450, 900 and maximized.
		Controller.primaryStage.setWidth(PropertyUtils.getIntegerProperty("dskwinwidth", 1450).intValue());
		Controller.primaryStage.setHeight(PropertyUtils.getIntegerProperty("dskwinheight", 900).intValue());
		Controller.primaryStage.setMaximized(PropertyUtils.getBooleanPropertyOrDefault("dskwinmax", true));
		int[] possize = PropertyUtils.getIntArrayProperty("dskwinpossize", "0;0;900;600;1", 5);
		PropertyUtils.keepBoundsOnScreen(possize);
		Controller.primaryStage.show();
		Controller.primaryStage.toFront();
		Controller.primaryStage.requestFocus();
		// The scene is set up again and the controller notified after the stage is shown and
		// focused.
		Controller.controllerWindow.setupScene(Controller.primaryStage.getScene());
		Controller.controllerWindow.onWindowRestored();
	}

}
