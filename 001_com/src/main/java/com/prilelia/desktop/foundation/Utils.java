/*
 * Collects static helpers for a JavaFX desktop client: settings widgets, scroll and node-tree
 * helpers, text linkification, printing, file locations, AES and HTTP helpers, and a sync timer.
 * Most widget factories build an HBox holding a label and a control. They preselect the control
 * from the value read through PropertyUtils before attaching a listener, so the initial selection
 * is not written back, and then store every later change at once. The calendar check-combo
 * builders share fillCalendarCheckCombo, and the index, string, range and time choosers all go
 * through comboRow with a ComboBoxConfigurer. The only mutable static state is blankPagePending,
 * which printRegions reads and clears on its print thread. Data and install directories depend on
 * the OS, environment variables, a cg.properties file in or above the working directory, and the
 * path of the running jar.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.common.http.OkHttpHelper;
import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.controller.settings.SettingsSystem;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.WeblinkImageCache;
import com.prilelia.desktop.model.db.CachedWeblinkImage;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.IntPair;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.PropertyUtils.GeneralLanguage;
import com.prilelia.desktop.view.ClickableHyperlink;
import com.prilelia.desktop.view.ColorPickerWithPropertyListener;
import com.prilelia.desktop.view.PhoneHyperlink;
import com.prilelia.desktop.view.edit.TimeZoneComboSkin;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.sun.javafx.collections.ObservableListWrapper;

import app.content.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lombok.SneakyThrows;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.http.client.ClientProtocolException;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.dialog.FontSelectorDialog;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import com.prilelia.desktop.persistency.Redrawable;

/**
 * Holds some utility stuff that doesn't really belong into any other class.
 */
public final class Utils {

    /**
     * Only the first print job gets an extra blank page if it printed at most one page.
     */
    private static boolean blankPagePending = true;

    /**
     * Returns the ISO-639 language code of the configured language.
     * @return the language code, or null if none matches
     */
    public static String getLanguageCode(boolean forEventLanguage) {
    	// The date-specific language wins; a value of 0 falls back to the desktop language. Either
    	// value is an index into GeneralLanguage, which is mapped to an Android language code that
    	// the switch below turns into a two-letter code.
    	Integer androidLanguageCode = PropertyUtils.getIntegerProperty("languagedates", 0);
    	if (androidLanguageCode == 0) {
    		androidLanguageCode = PropertyUtils.getIntegerProperty("languagedesktop", 0);
    		// Desktop indices of 9 and above are shifted up by one before the lookup, so desktop
    		// value 9 reads GeneralLanguage entry 10 and desktop value 12 reads entry 13.
    		if (androidLanguageCode >= 9) {
    			androidLanguageCode++;
    		}
    	}
    	PropertyUtils.GeneralLanguage[] values = PropertyUtils.GeneralLanguage.values();
    	// An index outside the enum is not mapped and reaches the switch unchanged; a stored 50 or
    	// -1 ends in the default branch and yields null.
    	if (androidLanguageCode >= 0 && androidLanguageCode < values.length) {
    		androidLanguageCode = values[androidLanguageCode].getAndroidLanguageCode();
    	}
    	
        // Codes 1 to 17 each map to one language code. Any other value, including 0, returns null,
        // so callers must handle a missing language.
        switch (androidLanguageCode) {
            case 1: return "en";
            case 2: return "de";
            case 3: return "fr";
            case 4: return "it";
            case 5: return "nl";
            case 6: return "pl";
            case 7: return "ru";
            case 8: return "hu";
            case 9: return "iw";
    		case 10: return "ja";
    		case 11: return "uk";
    		case 12: return "cs";
    		case 13: return "sk";
    		case 14: return "et";
    		case 15: return "fi";
    		case 16: return "es";
    		case 17: return "pt";
            default: return null;
        }
    }

    @SneakyThrows
    public static void copyFile(File sourceFile, File destFile) {
    	// FileOutputStream creates or truncates the destination. @SneakyThrows lets any
    	// IOException from opening, reading or writing propagate unchecked.
    	InputStream in = new FileInputStream(sourceFile);
    	OutputStream out = new FileOutputStream(destFile);
    	
    	byte[] buf = new byte[1024];
    	int len;
    	// Copies in 1 KB chunks and writes only the len bytes actually read, so the last partial
    	// chunk is not padded.
    	while ((len = in.read(buf)) > 0) {
    		out.write(buf, 0, len);
    	}
    	in.close();
    	out.close();
    }

    /**
     * Returns the integers from the first one up to 1000.
     * @param first the first integer
     * @param ignored not used
     * @return the list with the integers
     */
    public static List<Integer> integersFrom(int first, int ignored) {
    	// Builds first..1000 inclusive. For example, first 995 gives 6 entries, and any first
    	// above 1000 gives an empty list.
    	List<Integer> list = new ArrayList<Integer>();
    	for (int x = first; x <= 1000; x++) {
    		list.add(x);
    	}
    	return list;
    }
    
    /**
     * Makes sure that a toggle group always keeps one toggle selected.
     * @param toggleGroup the toggle group
     */
    public static void keepToggleSelected(final ToggleGroup toggleGroup) {
    	// The listener acts only when the selection becomes null, such as after a click on the
    	// selected toggle. The old toggle is re-selected in Platform.runLater, so the current
    	// change notification finishes before the selection changes again.
    	toggleGroup.selectedToggleProperty().addListener((property, o, n) -> {
			if (n == null) {
				Platform.runLater(() -> {
					toggleGroup.selectToggle(o);
				});
			}
		});
    	
    }

	/**
	 * Finds the (first) child node at the specific co-ordinates in a specific {@link Pane}.
	 * Works with the layoutX and layoutY properties of the children.
	 * Does not search in nested {@link Pane}s.
	 * @param pane the parent pane
	 * @param x the X co-ordinate in the parent pane co-ordinate system
	 * @param y the y co-ordinate the parent pane co-ordinate system
	 * @return the node displayed at these co-ordinates in the parent
	 */
	public static Node findChildAt(Pane pane, double x, double y) {
		for (Node node : pane.getChildren()) {
			// Subtracting the layout offsets turns parent co-ordinates into the child's local
			// space. Translate and transform values are not subtracted, so a child is tested at
			// its layout position.
			if (node.contains(x - node.getLayoutX(), y - node.getLayoutY())) {
				return node;
			}
		}
		// The first hit in child order is returned. Children are painted in list order, so that is
		// the back-most node where several overlap.
		return null;
	}

	/**
	 * Checks if a node is attached to a scene.
	 * @param node the node to be checked
	 * @return true if the node is attached to a scene, or false if it is detached
	 */
	public static boolean isAttachedToScene(Node node) {
		return !(node == null || node.getScene() == null);
	}

	/**
	 * Shows a loading indicator in a border pane on top of its center (i.e. in a view where
	 * a node will be loaded into the center of the border pane).
	 * @param pane the border pane where a node will be loaded in the center, but no node is loaded yet
	 */
	public static void showLoadingIndicator(BorderPane pane) {
		// The indicator is capped at 100 by 100 and centred in a StackPane. The StackPane is added
		// to the children list directly rather than through setCenter, so setting the center later
		// does not remove it.
		ProgressIndicator progress = new ProgressIndicator();
		progress.setMaxSize(100, 100);
		StackPane stackPane = new StackPane(progress);
		pane.getChildren().add(stackPane);
		StackPane.setAlignment(progress, Pos.CENTER);
		BorderPane.setAlignment(stackPane, Pos.CENTER);
	}

	/**
	 * Generates a combo box to select a calendar.
	 * @param selectLabel the label
	 * @param calendars the calendars
	 * @param calendarId the property name where the calendar id is stored
	 * @return the node to be displayed
	 */
	public static Node calendarChooser(String selectLabel, List<Calendar> calendars, String calendarId, final Calendar selectedCalendar) {
		// Every selection change writes the chosen calendar's primary key to the property named by
		// calendarId.
		return labeledCalendarCombo(selectLabel, calendars, selectedCalendar, (property, o, n) -> PropertyUtils.setIntegerProperty(calendarId, n.getPk()));
	}

	public static HBox labeledCalendarCombo(String selectLabel, List<Calendar> calendars, final Calendar selectedCalendar, ChangeListener<Calendar> changeListener) {
		HBox hBox = new HBox();
		hBox.setSpacing(5);
		hBox.setAlignment(Pos.BASELINE_LEFT);
		Label label = new Label(selectLabel);
		hBox.getChildren().add(label);
		ComboBox<Calendar> comboBox = new ComboBox<>();
		comboBox.setItems(new ObservableListWrapper<>(calendars));
		CalendarCellFactory calendarCellFactory = new CalendarCellFactory();
		comboBox.setCellFactory(calendarCellFactory);
		// The button cell comes from the same factory, so the closed combo renders the selected
		// calendar the same way as the drop-down rows.
		comboBox.setButtonCell(calendarCellFactory.call(null));
		// Selecting before the listener is attached keeps the initial selection from reaching
		// changeListener. A null listener gives a combo whose changes are not observed here.
		comboBox.getSelectionModel().select(selectedCalendar);
		if (changeListener != null) {
			comboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
		}
		hBox.getChildren().add(comboBox);
		return hBox;
	}

	public static HBox labeledTaskListCombo(String selectLabel, String tasklistId, LayoutContext context) {
		HBox hBox = new HBox();
        hBox.setSpacing(5);
        hBox.setAlignment(Pos.BASELINE_LEFT);
        Label label = new Label(selectLabel);
        hBox.getChildren().add(label);
        ComboBox comboBox = new ComboBox();
        comboBox.setItems(new ObservableListWrapper(context.database.getNetworkService().getTaskLists()));
        TaskListCellFactory taskListCellFactory = new TaskListCellFactory();
        comboBox.setCellFactory(taskListCellFactory);
        comboBox.setButtonCell((ListCell) taskListCellFactory.call(null));
        
        // The default list is read from tasksdefaultlist, default -1. If no list has that key and
        // at least one list exists, the first list is chosen instead; with no lists at all,
        // nothing is selected.
        int taskListPk = PropertyUtils.getIntegerProperty("tasksdefaultlist", -1);
        if (context.database.getNetworkService().getTasksList(taskListPk) == null && context.database.getNetworkService().getTaskLists().size() > 0) {
        	taskListPk = ((TaskList) context.database.getNetworkService().getTaskLists().get(0)).getPk();
        }
        GTasksList taskList;
        if ((taskList = context.database.getNetworkService().getTasksList(taskListPk)) != null) {
        	comboBox.getSelectionModel().select(taskList);
        }
        
        // Attached after the initial selection, so a fallback to the first list is stored only
        // once the user picks a list. Changes are written to the property named by tasklistId, not
        // to tasksdefaultlist.
        comboBox.getSelectionModel().selectedItemProperty().addListener((ChangeListener<TaskList>) (property, o, n) -> PropertyUtils.setIntegerProperty(tasklistId, n.getPk()));
        hBox.getChildren().add(comboBox);
        return hBox;
	}

	public static Node labeledCalendarCheckComboBox(String text, List<Calendar> calendars, String list, boolean default_exclude) {
		// The stored ID set is copied into a new HashSet before it is handed to the accessor.
		Set<Integer> checkSelec = new HashSet<>(PropertyUtils.getIntegerSetProperty(list, ""));
		return labeledCheckComboBox(text, calendars, new CalendarIdSetAccessor(checkSelec, list), default_exclude);
	}

	public static Node labeledCheckComboBox(String text, List<Calendar> calendars, IntegerSetHolder integerSetHolder, boolean default_exclude) {
		HBox hbox = new HBox();
		hbox.setSpacing(5);
		hbox.setAlignment(Pos.BASELINE_LEFT);
		Label label = new Label(text);
		// The label keeps its preferred width and never grows. The combo takes all extra width but
		// can shrink to 100 pixels, so a narrow row squeezes the combo rather than cutting off the
		// label.
		label.setMinWidth(Region.USE_PREF_SIZE);
		hbox.getChildren().add(label);
		HBox.setHgrow(label, Priority.NEVER);
		CheckComboBox<Calendar> combo = createCalendarCheckCombo(calendars, integerSetHolder, default_exclude);
		combo.setMinWidth(100);
		hbox.getChildren().add(combo);
		HBox.setHgrow(combo, Priority.ALWAYS);
		return hbox;
	}

	@NotNull
	private static CheckComboBox<Calendar> createCalendarCheckCombo(List<Calendar> calendars, IntegerSetHolder integerSetHolder, boolean exclude) {
		// Fills a fresh CheckComboBox. bindCalendarCheckCombo below fills a combo supplied by the
		// caller instead.
		return fillCalendarCheckCombo(calendars, integerSetHolder, exclude, new CheckComboBox<>());
	}

	@NotNull
	public static CheckComboBox<Calendar> bindCalendarCheckCombo(List<Calendar> calendars, String property, boolean isExclude, CheckComboBox<Calendar> checkComboBox) {
		// Reads the ID set from the named property and hands it to a CalendarIdSetAccessor for
		// that property, the same way labeledCalendarCheckComboBox does.
		Set<Integer> checkSelec = new HashSet<>(PropertyUtils.getIntegerSetProperty(property, ""));
		return fillCalendarCheckCombo(calendars, new CalendarIdSetAccessor(checkSelec, property), isExclude, checkComboBox);
	}

	private static CheckComboBox<Calendar> fillCalendarCheckCombo(List<Calendar> calendars, IntegerSetHolder integerSetHolder, boolean exclude, CheckComboBox<Calendar> combo) {
		// The holder's set is read once here, only to set the initial checks.
		Set<Integer> checkSelec = integerSetHolder.getIds();
		combo.getItems().setAll(calendars);
		combo.setConverter(new CalendarStringConverter(calendars));
		// In exclude mode the set lists the calendars to leave unchecked: with calendars 1, 2 and
		// 3 and a stored set {2}, calendars 1 and 3 are checked. Otherwise the set lists the
		// calendars to check, and IDs with no matching calendar are ignored.
		if (exclude) {
			for (Calendar calendar : calendars) {
				if (!checkSelec.contains(calendar.getPk())) {
					combo.getCheckModel().check(calendar);
				}
			}
		} else {
			for (Integer id : checkSelec) {
				for (Calendar calendar : calendars) {
					if (calendar.getPk() == id) {
						combo.getCheckModel().check(calendar);
					}
				}
			}
		}
		// Attached after the initial checks, so they are not written back. Each change rebuilds
		// the whole set from the current check state. In exclude mode only calendars in this list
		// are considered, so IDs of calendars not shown here drop out of the stored set on the
		// first change.
		combo.getCheckModel().getCheckedItems().addListener((ListChangeListener<Calendar>) change -> {
			Set<Integer> newSet = new HashSet<>();
			if (exclude) {
				ObservableList<Calendar> checkedItems = combo.getCheckModel().getCheckedItems();
				for (Calendar calendar : calendars) {
					if (!checkedItems.contains(calendar)) {
						newSet.add(calendar.getPk());
					}
				}
			} else {
				for (Calendar calendar : combo.getCheckModel().getCheckedItems()) {
					newSet.add(calendar.getPk());
				}
			}
			integerSetHolder.setIds(newSet);
		});
		return combo;
	}

	/**
	 * Binds accelerators in a {@link Window} scene to runnables.
	 * @param windowProperty the scene property of the window to bind the keyboard combinations to
	 * @param combRunnableMap the map of the keyboard combination to bind to a specific runnable
	 */
	public static void bindAccelerators(ReadOnlyObjectProperty<Scene> windowProperty, Map<KeyCombination, Runnable> combRunnableMap) {
		// The accelerators follow the scene: on each change they are removed from the old scene
		// and put into the new one. Only changes after this call are handled, so a scene that is
		// already set receives nothing here. Removal is by key, so an entry under the same
		// combination is removed even if another caller installed it.
		windowProperty.addListener((property, oldScene, newScene) -> {
			if (oldScene != null) {
                ObservableMap<KeyCombination, Runnable> keyCombinationRunnableObservableMap = oldScene.getAccelerators();
                for (KeyCombination keyCombination: combRunnableMap.keySet()) {
                    keyCombinationRunnableObservableMap.remove(keyCombination);
                }
            }
            if (newScene != null) {
                ObservableMap<KeyCombination, Runnable> keyCombinationRunnableObservableMap = newScene.getAccelerators();
                for (KeyCombination keyCombination: combRunnableMap.keySet()) {
                    keyCombinationRunnableObservableMap.put(keyCombination, combRunnableMap.get(keyCombination));
                }
            }

		});
	}

	/**
	 * Generates a "time span" picker, i.e. a picker for hours and minutes, generally.
	 * @param selectLabel the label to display
	 * @param timeChooserProperty the property name (in minutes) of the time span
	 * @param minutesDefault not used, the default time span is always 60 minutes
	 * @return the node to be displayed
	 */
	public static Node timeSpanPicker(String selectLabel, String timeChooserProperty, int minutesDefault, ResourceBundle resources) {
		// The stored value is a number of minutes, default 60. For 90 the hour combo shows 1 and
		// the minute combo shows 30.
		int duration = PropertyUtils.getIntegerProperty(timeChooserProperty, 60);

		HBox hBox = new HBox(5);
		hBox.setAlignment(Pos.BASELINE_LEFT);
		hBox.getChildren().add(new Label(selectLabel));
		ComboBox<Integer> comboBoxHours = new ComboBox<>(new ObservableListWrapper<>(integerRange(0, 23)));
		hBox.getChildren().add(comboBoxHours);
		hBox.getChildren().add(new Label(resources.getString("hours")));
		ComboBox<Integer> comboBoxMinutes = new ComboBox<>(new ObservableListWrapper<>(integerRange(0, 59)));
		hBox.getChildren().add(comboBoxMinutes);
		hBox.getChildren().add(new Label(resources.getString("minutes")));
		comboBoxHours.setValue(duration / 60);
		comboBoxMinutes.setValue(duration % 60);
		ChangeListener<Integer> changeListener = (property, o, n) -> {
			// The items are 0..23 and 0..59, so each selected index equals its value; hours 2 and
			// minutes 15 store 2*60+15 = 135 minutes. Both combos share this listener, so changing
			// either one rewrites the whole total.
			int secs = comboBoxHours.getSelectionModel().getSelectedIndex() * 60 + comboBoxMinutes.getSelectionModel().getSelectedIndex();
			PropertyUtils.setIntegerProperty(timeChooserProperty, secs);
		};
		comboBoxHours.valueProperty().addListener(changeListener);
		comboBoxMinutes.valueProperty().addListener(changeListener);
		return hBox;
	}

	private static List<Integer> integerRange(int first, int last) {
		List<Integer> list = new ArrayList<>();
		// Produces 0 through last inclusive, so last 23 yields 24 entries and each entry's index
		// equals its value, which timeSpanPicker relies on.
		for (int i = 0; i <= last; i++) {
			list.add(i);
		}
		return list;
	}

	/**
	 * The log, upload and backup folders are children of the data directory and are not created by
	 * these methods.
	 */
	public static File logDirectory() {
		File parentFile = getDataDirectory();
		return new File(parentFile, "logs");
	}
	
	public static File uploadDirectory() {
		File parentFile = getDataDirectory();
		return new File(parentFile, "upload");
	}
	
	public static File backupDirectory() {
		File parentFile = getDataDirectory();
		return new File(parentFile, "Backups");
	}

	/**
	 * Returns the directory where the application data is stored.
	 * @return the data directory.
	 */
	public static File getDataDirectory() {
		File parentFile;
		// On Windows the folder lives under APPDATA. A new application folder is used or created
		// there only when the older-named folder is absent from APPDATA.
		if (SystemUtils.IS_OS_WINDOWS) {
			String appdata = System.getenv("APPDATA");
			parentFile = new File(appdata);
			if (parentFile.exists()) {
				File appDir = new File(parentFile, "calengoodesktop");
				if (!appDir.exists()) {
					File newAppDir = new File(parentFile, "PrileLia");
					// If mkdirs fails, the home directory is tried next. A failure there is only
					// logged, so the returned path may not exist.
					if (newAppDir.exists() || newAppDir.mkdirs()) {
						//new appdir exists, or could be created.
						parentFile = newAppDir;
					} else {
						//cannot write.
						parentFile = new File(System.getProperty("user.home"), "PrileLia");
						Logger.getGlobal().log(Level.WARNING, "APPDATA not writable, trying home directory");
						if ((!parentFile.exists()) && (!parentFile.mkdirs())) {
							Logger.getGlobal().log(Level.WARNING, "home directory also not writable");
						}
					}
				}
			} else {
				// An APPDATA path that does not exist falls back to a folder in the home
				// directory.
				parentFile = new File(System.getProperty("user.home"), "PrileLia");
			}
		} else {
			// Platform support is set up before the path is chosen on every non-Windows call.
			DialogUtils.initPlatformSupport();
			if (SystemUtils.IS_OS_LINUX) {
				// Linux uses a hidden folder in the home directory; other systems use a visible
				// one.
				parentFile = new File(System.getProperty("user.home"), ".prilelia");
			} else {
				parentFile = new File(System.getProperty("user.home"), "PrileLia");
			}
		}
		
		// A databasedir entry in cg.properties overrides every OS choice above, and the
		// application folder is created inside it. A read error is printed and the OS choice is
		// kept.
		File propertiesFile = getPropertiesFile();
		if (propertiesFile.exists()) {
			try {
				Properties properties = new Properties();
				properties.load(new FileReader(propertiesFile));
				if (properties.containsKey("databasedir")) {
					parentFile = new File(properties.getProperty("databasedir"), "PrileLia");
					parentFile.mkdirs();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return parentFile;
	}

	@NotNull
	private static File getPropertiesFile() {
		// Looked up in the working directory first, then in its parent. If neither exists, the
		// parent path is returned, so updatePropertiesFile creates the file there.
		File propertiesFile = new File("cg.properties");
		if (!propertiesFile.exists()) {
			propertiesFile = new File("..", "cg.properties");
		}
		return propertiesFile;
	}

	public static Node indent(Node node) {
		// Wraps the node in an HBox with 16 pixels of left padding.
		HBox hbox = new HBox(node);
		hbox.setPadding(new Insets(0, 0, 0, 16));
		return hbox;
	}

	public static void openWindow(Parent root, String title, double x, double y, double width, double height, LayoutContext context) {
		Stage stage = new Stage();
		context.actions.initOwner(stage);
		stage.setTitle(title);
		Scene scene = new Scene(root);
		stage.setScene(scene);
		// Position and size are applied before show, so the stage opens at the given bounds.
		stage.setX(x);
		stage.setY(y);
		stage.setWidth(width);
		stage.setHeight(height);
		stage.show();
	}

	/**
	 * Creates a {@link TextField} that is connected to a property.
	 * @param property the property name
	 * @param defaultval the default value for the property
	 * @return the text field
	 */
	@NotNull
	public static TextField textFieldForProperty(@NotNull String property, @Nullable String defaultval) {
		TextField calendarIdText = new TextField(PropertyUtils.getPropertyOrDefault(property, (String)defaultval));
		// Every text change, including each keystroke, is written to the property.
		calendarIdText.textProperty().addListener((property1, o, n) -> PropertyUtils.setProperty(property, n));
		return calendarIdText;
	}

	/**
	 * Updates the cg.properties file, allows to do arbitrary operations in the
	 * properties.
	 * @param updater the updater
	 */
	public static void updatePropertiesFile(PropertiesUpdater updater) {
		File propertiesFile = getPropertiesFile();
		try {
			Properties properties = new Properties();
			// A missing file starts as an empty Properties, and the updater can add, change or
			// remove keys.
			if (propertiesFile.exists()) {
				properties.load(new FileReader(propertiesFile));	
			}
			updater.updateProperties(properties);
			// The whole file is rewritten: Properties.store keeps only the current entries,
			// dropping comments and order from the old file, and writes a comment line and a date
			// line. An IOException is printed and not rethrown, so callers cannot see a failed
			// write.
			properties.store(new FileWriter(propertiesFile), "");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@NotNull
	public static ScrollPane wrapInScrollPane(@NotNull Region scrollpaneContent) {
		final ScrollPane scrollPane = new ScrollPane(scrollpaneContent);
		scrollPane.setFitToWidth(true);
		// fitToWidth stretches the content to the viewport width, and this listener sets its
		// minimum height to the viewport height. Short content therefore fills the visible area,
		// while taller content still scrolls.
		scrollPane.viewportBoundsProperty().addListener((property, oldValue, bounds) -> scrollpaneContent.setMinHeight(bounds.getHeight()));
		return scrollPane;
	}

	/**
	 * @return the total physical memory in MB, or 0 if no information is available.
	 */
	public static int getTotalPhysicalMemoryMb() {
		// The physical-memory size comes from the extended MXBean in com.sun.management. The byte
		// count is divided by 1024 twice, so 17179869184 bytes gives 16384 MB.
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean){
			com.sun.management.OperatingSystemMXBean osBean = (com.sun.management.OperatingSystemMXBean) os;
			return (int) (osBean.getTotalPhysicalMemorySize() / 1024 / 1024);
		} else {
			return 0;
		}
	}

	public static void addToGrid(GridPane gridPane, Node node, int column, int row) {
		// GridPane reads the column and row constraints at layout time, so setting them after
		// adding the node is enough.
		gridPane.getChildren().add(node);
		GridPane.setConstraints(node, column, row);
	}

	/**
	 * Makes sure that the region is collapsed for its preferred size, and that the parent
	 * might increase the width.
	 * @return the requested region, just in case you need it
	 */
	public static Region collapseWidth(Region region, double maxWidth) {
		// A preferred width of 0 lets the container shrink the region, and an unbounded maximum
		// lets it take any width it is offered.
		region.setPrefWidth(0);
		region.setMaxWidth(Double.MAX_VALUE);
		return region;
	}

	/**
	 * Grows the given region horizontally.
	 * @return the given region
	 */
	public static Region growHorizontally(Region region) {
		// Only GridPane honours this hgrow constraint. Inside an HBox it has no effect, because
		// HBox keeps its own hgrow constraint.
		GridPane.setHgrow(region, Priority.ALWAYS);
		return region;
	}

	/**
	 * Makes sure that a {@link TextField} can only contain numbers.
	 *
	 * @param textField the text field for which the validation will be done
	 */
	public static void numericOnly(@NotNull TextField textField) {
		textField.textProperty().addListener((property, oldValue, newValue) -> {
			// Non-digits are stripped, so pasting 12a3 leaves 123. Setting the text fires this
			// listener again, but the cleaned value matches and nothing more changes.
			if (!newValue.matches("\\d*")) {
				//Allows empty strings
				textField.setText(newValue.replaceAll("[^\\d]", ""));
			}
		});
	}

	public static <T> List<T> nullToEmpty(List<T> list) {
		// Collections.emptyList is immutable, so callers must not add to the list returned for
		// null input.
		if (list == null) {
			list = Collections.emptyList();
		}
		return list;
	}

	public static void sleepQuietly(long time) {
		try {
			// An interrupt ends the sleep early and is swallowed. Thread.sleep has already cleared
			// the thread's interrupted status at that point.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			//Quietly.
		}
	}

	public static Node timeRangeChooser(String selectLabel, String startviewProperty, int default1, ResourceBundle resources, boolean includeTasksEmails) {
		// The list position is the stored index: 0 is the first choice, 1 the day view, 2 the
		// reminderDaysText entry, up to 6 for the year view. When included, 7 and 8 are tasks and
		// emails.
		List<String> timeRanges = new ArrayList<>();
		timeRanges.add(resources.getString("startviewChoices0"));
		timeRanges.add(resources.getString("dayview"));
		timeRanges.add(Utils.reminderDaysText(resources));
        timeRanges.add(resources.getString("weekview"));
		timeRanges.add(resources.getString("monthview"));
		timeRanges.add(resources.getString("agendaview"));
		timeRanges.add(resources.getString("yearview"));
		if (includeTasksEmails) {
			timeRanges.add(resources.getString("tasks"));
			timeRanges.add(resources.getString("emails"));
		}
		return indexChooser(selectLabel, timeRanges, startviewProperty, 0);
	}

	private static int colorForIndex(int i) {
		// Six fixed opaque colours; index 6 starts the cycle again.
		int[] colors = new int[] {
				UiUtils.toOpaqueArgb(0, 0, 200),
				UiUtils.toOpaqueArgb(200, 0, 0),
				UiUtils.toOpaqueArgb(0, 200, 0),
				UiUtils.toOpaqueArgb(255, 168, 84),
				UiUtils.toOpaqueArgb(163, 19, 255),
				UiUtils.toOpaqueArgb(144, 188, 51),
		};
		// i must not be negative, because Java's remainder keeps the sign: -1 % 6 is -1, and the
		// array access throws.
		return colors[i % 6];
	}

	/**
	 * Assigns a color from a fixed color sequence to a calendar.
	 * @param calendar the calendar to assign the color to
	 * @param i the index
	 */
	public static void assignCalendarColor(Calendar calendar, int i) {
		// For example, index 7 picks entry 7 % 6 = 1, which is red 200, green 0, blue 0. Blue is
		// the low byte of the ARGB value. The original and current colours are both set and the
		// custom flag is cleared.
		int color = colorForIndex(i);
		calendar.setOrigColorR(UiUtils.red(color));
		calendar.setOrigColorG(UiUtils.green(color));
		calendar.setOrigColorB(color & 0xff);
		calendar.setCustomColor(false);
		calendar.setColorR(calendar.getOrigColorR());
		calendar.setColorG(calendar.getOrigColorG());
		calendar.setColorB(calendar.getOrigColorB());
	}

	/**
	 * Assigns a color from a fixed color sequence to a task list.
	 * @param taskList the task list to assign the color to
	 * @param i the index
	 */
	public static void assignTaskListColor(GTasksList taskList, int i) {
		int color = colorForIndex(i);
		// Uses the same six-colour cycle as calendars, stored as one ARGB int.
		taskList.setColor(color);
	}

	/**
	 * Finds the previous element in an array. If there is none, null is returned.
	 * I.e. if a = {b1, b2, b3}, then this returns b1 for b2, and b2 for b3. b1 and other element will result in null.
	 * @param set the vararg to be searched for the element before
	 * @param aValue the element which is used as reference
	 * @return the element before, or null if there is none
	 */
	@Nullable
	public static<T> T previousElement(final T[] set, final T aValue) {
		// Elements are compared with ==, so an equal but distinct instance is not found. A match
		// at index 0 does not end the search: with {a, b, a} and a, the second match returns b.
		for (int i = 0; i < set.length; i++) {
			if (set[i] == aValue) {
				if (i > 0) {
					return set[i - 1];
				}
			}
		}
		return null;
	}

	/**
	 * Generates a color picker with a label at the left as an {@link HBox}
	 * @param label the text of the label
	 * @param propertyName the property for the color to read its value from and write to
	 * @param defaultColorVal the default color as an (opaque) ARGB value
	 * @return the color picker including the label
	 */
	public static HBox colorPicker(String label, final String propertyName, int defaultColorVal) {
		// The initial colour comes from the stored property, or from the ARGB default when none is
		// stored.
		final Color color = DialogUtils.toColor(PropertyUtils.getColorProperty(propertyName, defaultColorVal));
		ColorListener colorListener = aColor -> PropertyUtils.setIntegerProperty(propertyName, DialogUtils.colorToInt(aColor));

		HBox colorBox = new HBox(5);
		colorBox.getChildren().add(new Label(label));
		final ColorPicker colorPicker = new ColorPickerWithPropertyListener(propertyName, defaultColorVal);
		colorPicker.setValue(color);
		// The action handler is installed after the initial setValue, so loading the stored colour
		// does not write it back.
		colorPicker.setOnAction(event -> colorListener.colorChanged(colorPicker.getValue()));
		colorBox.getChildren().add(colorPicker);
		colorBox.setAlignment(Pos.CENTER_LEFT);
		// Reset clears the stored property and shows the default colour again.
		bindVisibility(propertyName, colorPicker, event -> {
            PropertyUtils.removeProperty(propertyName);
            colorPicker.setValue(DialogUtils.toColor(defaultColorVal));
        });
		return colorBox;
	}

	public static HBox colorPickerWithCallback(String label, final String propertyName, int defaultColorVal, final Runnable callback) {
		final Color color = DialogUtils.toColor(PropertyUtils.getColorProperty(propertyName, defaultColorVal));
		// Same as colorPicker, except that callback runs after each stored change and after each
		// reset.
		ColorListener colorListener = aColor -> {
			PropertyUtils.setIntegerProperty(propertyName, DialogUtils.colorToInt(aColor));
			callback.run();
		};

		HBox colorBox = new HBox(5);
		colorBox.getChildren().add(new Label(label));
		final ColorPicker colorPicker = new ColorPickerWithPropertyListener(propertyName, defaultColorVal);
		colorPicker.setValue(color);
		colorPicker.setOnAction(event -> colorListener.colorChanged(colorPicker.getValue()));
		colorBox.getChildren().add(colorPicker);
		colorBox.setAlignment(Pos.CENTER_LEFT);
		bindVisibility(propertyName, colorPicker, event -> {
			PropertyUtils.removeProperty(propertyName);
			colorPicker.setValue(DialogUtils.toColor(defaultColorVal));
			callback.run();
		});
		return colorBox;
	}

	public static HBox colorPickerWithColor(String label, Color color, ColorListener colorListener) {
		HBox colorBox = new HBox(5);
		colorBox.getChildren().add(new Label(label));
		final ColorPicker colorPicker = new ColorPicker();
		colorPicker.setValue(color);
		// Stores nothing itself; every pick goes to colorListener, and only the custom-colour list
		// is passed to PropertyUtils.bindCustomColors.
		colorPicker.setOnAction(event -> colorListener.colorChanged(colorPicker.getValue()));
		colorPicker.setMinHeight(Region.USE_PREF_SIZE);
		PropertyUtils.bindCustomColors(colorPicker.getCustomColors());
		colorBox.getChildren().add(colorPicker);
		colorBox.setAlignment(Pos.CENTER_LEFT);
		return colorBox;
	}

	public static Node fontAndColorRow(String label, String fontProperty, String fontDefault, String colorProperty, int colorDefaultVal, ResourceBundle resources) {
		// Both rows are built in full, then only the colour picker is taken from the colour row
		// and inserted at index 1, right after the font label. In JavaFX, adding a node to a new
		// parent removes it from its old one, so the colour row loses its picker and is discarded.
		final HBox fontRow = Utils.fontPicker(label, fontProperty, fontDefault, resources);
		final HBox equalityColorRow = Utils.colorPicker(label, colorProperty, colorDefaultVal);

		final ColorPicker equalityColorPicker = findChild(ColorPicker.class, equalityColorRow);
		fontRow.getChildren().add(1, equalityColorPicker);
		return fontRow;
	}

	public static <T> T findChild(Class<T> clazz, Region parent) {
        // Depth-first in child order, testing each node before descending into it, so the first
        // match in that order wins. With children [HBox[ColorPicker], ColorPicker], the nested
        // picker is returned. Only Regions are descended, so Groups are not searched, and null
        // means no match.
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (clazz.isInstance(node)) {
                return (T) node;
            }
            if (node instanceof Region) {
                T child = findChild(clazz, (Region) node);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
	 * Adds a font picker to a HBox
	 * @param label the label
	 * @param property  the property name to store information about the font in
	 * @param defaultFont the default font
	 * @param resources resource bundle
	 * @return the box with a label and a button with the font (that can be changed)
	 */
	public static HBox fontPicker(String label, final String property, final String defaultFont, ResourceBundle resources) {
		HBox labelButtonBox = new HBox(5);
		labelButtonBox.getChildren().add(new Label(label));
		// The button shows a sample text in the stored font.
		final Button button = new Button(resources.getString("fontexample"));
		button.setFont(PropertyUtils.getFontProperty(property, defaultFont));
		labelButtonBox.getChildren().add(button);
		button.setOnMouseClicked(event -> {
            // The dialog opens with the stored font, not the button's font, and nothing is stored
            // when it is cancelled.
            FontSelectorDialog dialog = new FontSelectorDialog(PropertyUtils.getFontProperty(property, defaultFont));
            Optional<Font> result = dialog.showAndWait();
            result.ifPresent(font -> {
                // Stored as size:0:style:family with the size truncated to an int, so a 12.5-point
                // bold System font is stored as 12:0:Bold:System. The button font is then re-read
                // through getFontProperty, so it shows what that parser makes of the stored text.
                PropertyUtils.setProperty(property, (int) font.getSize() + ":0:" + font.getStyle() + ":" + font.getFamily());
                button.setFont(PropertyUtils.getFontProperty(property, defaultFont));
            });
        });
		labelButtonBox.setAlignment(Pos.CENTER_LEFT);
		bindVisibility(property, button, event -> {
            PropertyUtils.removeProperty(property);
            button.setFont(PropertyUtils.getFontProperty(property, defaultFont));
        });
		return labelButtonBox;
	}

	private static void bindVisibility(String property, Node colorWrapStack, EventHandler<MouseEvent> resetHandler) {
		// The node returned by DialogUtils.addResetButton replaces the parameter, so the bindings
		// below apply to it. Binding managed to visible means the hidden node takes no layout
		// space. It is visible only while hasValueProperty reports a stored value.
		colorWrapStack = DialogUtils.addResetButton(colorWrapStack, resetHandler);
		colorWrapStack.managedProperty().bind(colorWrapStack.visibleProperty());
		colorWrapStack.visibleProperty().bind((PropertyUtils.hasValueProperty(property)));
	}

	public static Node indexChooser(String labelText, List<String> choices, String propertyName, int default_) {
		// Same as offsetIndexChooser with an offset of 0.
		return offsetIndexChooser(labelText, choices, propertyName, default_, 0);
	}

	/**
	 * @param labelText label
	 * @param choices content
	 * @param propertyName property where the selected index is stored
	 * @param def default index (without offset)
	 * @param offset the offset when reading from and writing to the property
	 * @return the chooser with a label before it
	 */
	public static Node offsetIndexChooser(String labelText, List<String> choices, String propertyName, int def, int offset) {
		ComboBoxConfigurer comboBoxConfigurer = comboBox -> {
            // With offset 1 and a stored 2, index 3 is selected, and picking index 3 stores 2.
            // choices.indexOf returns the first equal string, so duplicate labels store the first
            // index, and a cleared selection stores -1 minus the offset.
            comboBox.getSelectionModel().select(PropertyUtils.getIntegerProperty(propertyName, def).intValue() + offset);
            comboBox.getSelectionModel().selectedItemProperty().addListener((property, o, n) -> PropertyUtils.setIntegerProperty(propertyName, choices.indexOf(n) - offset));
        };
		return comboRow(labelText, choices, comboBoxConfigurer);
	}

	public static Node indexChooserWithCallback(String labelText, List<String> choices, String propertyName, int default_,
												final Runnable callback) {
		final ComboBoxConfigurer comboBoxConfigurer = comboBox -> {
            // The initial selection reads the stored index with default 0. The write and the
            // callback run on CalendarDataManager.threadPool, not the FX thread, so any UI work in
            // the callback must be handed back to the FX thread.
            comboBox.getSelectionModel().select(PropertyUtils.getIntegerProperty(propertyName, 0).intValue());
            comboBox.getSelectionModel().selectedItemProperty().addListener((property, o, n) -> {
                CalendarDataManager.threadPool.submit(() -> {
                    PropertyUtils.setIntegerProperty(propertyName, choices.indexOf(n));
                    callback.run();
                });
            });
        };
		return comboRow(labelText, choices, comboBoxConfigurer);
	}

	private static Node comboRow(String labelText, List<String> choices, ComboBoxConfigurer comboBoxConfigurer) {
		HBox hBox = new HBox();
		hBox.setSpacing(5);
		hBox.setAlignment(Pos.BASELINE_LEFT);
		Label label = new Label(labelText);
		hBox.getChildren().add(label);
		ComboBox<String> comboBox = new ComboBox<>();
		// Items are set before the configurer runs, so its select calls can address them by index.
		comboBox.setItems(new ObservableListWrapper<>(choices));
		comboBoxConfigurer.configureComboBox(comboBox);
		hBox.getChildren().add(comboBox);
		return hBox;
	}

	/**
	 * Creates a slider from 100 to 500 with a label that shows the current value.
	 * @param labelText the label text
	 * @param headerMessage the message for the value label, formatted with the current value
	 * @param propertyName the property name
	 * @param min not used
	 * @param max not used
	 * @param defaultVal not used, the default value is always 100
	 * @return the node
	 */
	public static Node sliderRow(String labelText, @Nullable String headerMessage, final String propertyName, int min, int max, int defaultVal) {
		int iconSize = PropertyUtils.getIntegerProperty(propertyName, 100);
		Slider slider = new Slider(100, 500, iconSize);
		slider.setPrefWidth(300);
		HBox hBox = new HBox(4, new Label(labelText), slider);
		Label label = null;
		label = new Label(ContactTextUtils.formatMessage(headerMessage, iconSize));
		hBox.getChildren().add(label);
		final Label finalLabel = label;
		// Slider values are doubles. Each change, including every step of a drag, is truncated to
		// an int and written, and the label is reformatted with the same number.
		slider.valueProperty().addListener((property, oldValue, newValue) -> {
            PropertyUtils.setIntegerProperty(propertyName, newValue.intValue());
            if (finalLabel != null) {
                finalLabel.setText(ContactTextUtils.formatMessage(headerMessage, newValue.intValue()));
            }
        });
		return hBox;

	}

	public static Node stringChooser(String labelText, List<String> choices, String propertyName, int default_) {
		ComboBoxConfigurer comboBoxConfigurer = comboBox -> {
            // Choices must be decimal strings. The stored int is looked up as text, so a value not
            // in the list gives index -1 and leaves nothing selected, and each pick is parsed back
            // with Integer.parseInt.
            comboBox.getSelectionModel().select(choices.indexOf(String.valueOf(PropertyUtils.getIntegerProperty(propertyName, default_))));
            comboBox.getSelectionModel().selectedItemProperty().addListener((property, o, n) -> PropertyUtils.setIntegerProperty(propertyName, Integer.parseInt((String) n)));
        };
		return comboRow(labelText, choices, comboBoxConfigurer);
	}

	public static Node rangeChooser(String labelText, String propertyName, int default_, int min, int max) {
		final List<String> choices = new ArrayList<>();
		// min 1 and max 5 give "1" to "5", and a stored 3 selects index 2. A min above max yields
		// an empty combo.
		for (int x = min; x <= max; x++) {
			choices.add(String.valueOf(x));
		}
		ComboBoxConfigurer comboBoxConfigurer = comboBox -> {
            comboBox.getSelectionModel().select(choices.indexOf(String.valueOf(PropertyUtils.getIntegerProperty(propertyName, default_))));
            comboBox.getSelectionModel().selectedItemProperty().addListener((property, o, n) -> PropertyUtils.setIntegerProperty(propertyName, Integer.parseInt((String) n)));
        };
		return comboRow(labelText, choices, comboBoxConfigurer);
	}

	public static Node timeChooser(String labelText, String propertyName, String default_) {
		// Lists the 24 full hours in the configured time format, for example 0:00 to 23:00 with
		// the H:mm pattern.
		LocalTime localTime = LocalTime.MIDNIGHT;
		final DateTimeFormatter timeFormatter = getTimeFormatter();
		List<String> choices = new ArrayList<>();
		for (int h = 0; h < 24; h++) {
			localTime = localTime.withHour(h);
			choices.add(timeFormatter.format(localTime));
		}
		ComboBoxConfigurer comboBoxConfigurer = comboBox -> {
            // The stored hour is used as the list index, so a stored 14:30 selects the 14:00
            // entry.
            comboBox.getSelectionModel().select(PropertyUtils.getTimeOfDayProperty(propertyName, default_).x);
            // A pick from the list stores the chosen hour with minute 0.
            comboBox.getSelectionModel().selectedItemProperty().addListener((property, o, n) -> {
                try {
                    String value = (String) comboBox.getSelectionModel().getSelectedItem();
                    if (value != null) {
                        LocalTime localTime1 = LocalTime.from(timeFormatter.parse(value));
                        PropertyUtils.setTimeOfDayProperty(propertyName, new IntPair(localTime1.getHour(), 0));
                    }
                } catch (DateTimeException e) {
                    e.printStackTrace();
                }
            });
            // Value changes, including typed text when the combo is editable, go through parseTime
            // and keep the minutes, so typing 930 with the H:mm format stores 9:30. A pick from
            // the list fires both listeners, and both store the same time because list entries
            // fall on the hour.
            comboBox.valueProperty().addListener((property, oldValue, newValue) -> {
                LocalTime localTime1 = parseTime((String) comboBox.getValue());
                if (localTime1 != null) {
                    PropertyUtils.setTimeOfDayProperty(propertyName, new IntPair(localTime1.getHour(), localTime1.getMinute()));
                }
            });
        };
		return comboRow(labelText, choices, comboBoxConfigurer);
	}

	public static Node editableTimeChooser(String labelText, String propertyName, String default_) {
		final Node timeChooser = timeChooser(labelText, propertyName, default_);
		// The combo is found inside the row that timeChooser built.
		final ComboBox comboBox = findChild(ComboBox.class, (Region) timeChooser);
		comboBox.setEditable(true);
		// The editor shows the stored time with its minutes rather than the nearest hour entry.
		// timeChooser's value listener already exists, so this write also stores the same time
		// again.
		comboBox.setValue(Utils.getTimeFormatter().format(PropertyUtils.getLocalTimeProperty(propertyName, default_)));
		return timeChooser;
	}

	@NotNull
	public static DateTimeFormatter getTimeFormatter() {
		// 0 uses the locale's short time style, 1 a 12-hour English pattern such as 7:05 PM, and
		// any other value a 24-hour pattern such as 19:05.
		int timeFormat = PropertyUtils.getIntegerProperty("maintenanceforcetimeformat", 0);
		DateTimeFormatter timeFormatter;
		if (timeFormat == 0) {
			timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
		} else if (timeFormat == 1) {
			timeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);
		} else {
			timeFormatter = DateTimeFormatter.ofPattern("H:mm");
		}
		return timeFormatter;
	}

	
	public static Node editableComboRow(String labelText, String propertyName, String default_, @Nullable StringConsumer doAfterChange) {
		HBox hBox = new HBox(5);
		hBox.setAlignment(Pos.BASELINE_LEFT);
		Label label = new Label(labelText);
		hBox.getChildren().add(label);
		ComboBox<String> comboBox = new ComboBox<>();
		// The custom skin is installed before the value is set. No items are set here.
		comboBox.setSkin(new TimeZoneComboSkin(comboBox));
		comboBox.setValue(PropertyUtils.getPropertyOrDefault(propertyName, default_));
		// Every value change, typed or picked, is stored before doAfterChange runs with the same
		// value.
		comboBox.valueProperty().addListener((property, oldValue, newValue) -> {
            PropertyUtils.setProperty(propertyName, newValue);
            if (doAfterChange != null) {
                doAfterChange.accept(newValue);
            }
        });
		hBox.getChildren().add(comboBox);
		return hBox;
	}

    /**
	 * Parses a time in the configured time format; digits without a colon are split
	 * before the last two digits.
	 */
	public static LocalTime parseTime(String value) {
		LocalTime localTime = null;
		if (value != null) {
			DateTimeFormatter timeFormatter = getTimeFormatter();
			// Digits-only input of three or more characters gets a colon before the last two
			// digits: 930 becomes 9:30 and 1745 becomes 17:45. Two-digit input such as 93 is left
			// as it is.
			if (!value.contains(":") && (value.length() >= 3) && Pattern.matches("[0-9]+", value)) {
				value = value.substring(0, value.length() - 2) + ":" + value.substring(value.length() - 2);
			}
			// A single-digit hour is zero-padded, so 9:30 becomes 09:30. The configured formatter
			// then parses the text and throws for text it does not accept; null input returns
			// null.
			if (value.length() > 1 && value.charAt(1) == ':') {
				value = "0" + value;
			}
			localTime = LocalTime.from(timeFormatter.parse(value));
		}
		return localTime;
	}

	
	public static CheckBox checkBox(String text, String propertyName, boolean defaultValue) {
		// Same as checkBoxWithListener without an observer.
		return checkBoxWithListener(text, propertyName, defaultValue, null);
	}

	public static CheckBox checkBoxWithListener(String text, String propertyName, boolean defaultValue, final ChangeObserver changeObserver) {
		CheckBox checkBox = new CheckBox();
		checkBox.setText(text);
		checkBox.setWrapText(true);
		bindCheckBox(checkBox, propertyName, defaultValue, changeObserver);
		return checkBox;
	}

	public static void bindCheckBox(CheckBox checkBox, String propertyName, boolean defaultValue, @Nullable final ChangeObserver changeObserver) {
		// bindBidirectional first copies the preference value into the check box, so the initial
		// state comes from the stored value. The listener then also writes and saves the
		// preference on every toggle before notifying changeObserver.
		checkBox.selectedProperty().bindBidirectional((Property) PropertyUtils.booleanPreference(propertyName, defaultValue, false));
		checkBox.selectedProperty().addListener((property, oldValue, newValue) -> {
            PropertyUtils.setBooleanProperty(propertyName, newValue);
            PropertyUtils.save();
            if (changeObserver != null) {
                changeObserver.changed();
            }
        });
	}

	/**
	 * Scrolls the scrollpane horizontally, does nothing if the content is not wider than the pane.
	 * @param scrollPane the scroll pane
	 * @param deltaX the difference
	 * @param currentHValue the current horizontal position of the slide bar
	 */
	public static void scrollHorizontally(ScrollPane scrollPane, double deltaX, double currentHValue) {
		// delta is how many pixels the content overflows the pane, and hvalue is a 0..1 fraction
		// of that. With content 1500 wide and a pane 1000 wide, delta is 500, so deltaX 100 from
		// hvalue 0.2 gives 0.4. The result is clamped to 0..1, which matches the default hmin and
		// hmax.
		final double delta = scrollPane.getContent().getBoundsInLocal().getWidth() - scrollPane.getWidth();
		if (delta > 0) {
			final double hvalue = currentHValue + deltaX / delta;
			scrollPane.setHvalue(Math.max(0, Math.min(1, hvalue)));
		}
	}

	/**
	 * Scrolls the scrollpane vertically, does nothing if the content is not higher than the pane.
	 * @param scrollPane the scroll pane
	 * @param deltaY the difference
	 * @param currentVValue the current vertical position of the slide bar
	 */
	public static void scrollVertically(ScrollPane scrollPane, double deltaY, double currentVValue) {
		// Same arithmetic vertically: content 2000 high in an 800-high pane gives delta 1200, so
		// deltaY -120 from 0.5 gives 0.4.
		final double delta = scrollPane.getContent().getBoundsInLocal().getHeight() - scrollPane.getHeight();
		if (delta > 0) {
			final double vvalue = currentVValue + deltaY / delta;
			scrollPane.setVvalue(Math.max(0, Math.min(1, vvalue)));
		}
	}

	/**
	 * Scrolls to a specific vertical position.
	 * @param scrollPane the scroll pane
	 * @param vTragetPosition  the vertical target position, can be more than the largest position - no problem!
	 * @param animate  whether to animate the scrolling or not
	 */
	public static void scrollToPosition(final ScrollPane scrollPane, int vTragetPosition, boolean animate) {
		// The target is in content pixels. Content 3000 high in a 1000-high pane gives delta 2000,
		// so target 500 becomes vvalue 0.25, and targets past 2000 are capped at 1. Equal heights
		// leave nothing to scroll and are skipped.
		final double d = scrollPane.getContent().getBoundsInLocal().getHeight();
		final double delta = d - scrollPane.getHeight();
		if (delta != 0) {
			if (animate) {
				// The animation runs for 250 ms and stops 0.0001 short of the target. The exact
				// value is set when it finishes and set once more on the next pulse through
				// runLater.
				double v = 250;
				final Timeline timeline = new Timeline();
				timeline.getKeyFrames().addAll(
					new KeyFrame(Duration.ZERO, new KeyValue(scrollPane.vvalueProperty(), scrollPane.getVvalue())),
					new KeyFrame(Duration.millis(v), new KeyValue(scrollPane.vvalueProperty(), Math.min(1.0, vTragetPosition / delta - 0.0001)))
				);
				timeline.play();

				timeline.setOnFinished(event -> {
					scrollPane.setVvalue(Math.min(1.0, vTragetPosition / delta));
					Platform.runLater(() -> {
						scrollPane.setVvalue(Math.min(1.0, vTragetPosition / delta));
					});
				});

			} else {
				scrollPane.setVvalue(Math.min(1.0, vTragetPosition / delta));
			}
		}
	}

	public static double getVerticalScrollOffset(ScrollPane pane) {
		// Converts vvalue back to pixels, the inverse of scrollToPosition: vvalue 0.25 with delta
		// 2000 gives 500.
		final double delta = pane.getContent().getBoundsInLocal().getHeight() - pane.getHeight();
		return pane.getVvalue() * delta;
	}
	
	public static double getHorizontalScrollOffset(ScrollPane pane) {
		// Horizontal counterpart, also in content pixels.
		final double delta = pane.getContent().getBoundsInLocal().getWidth() - pane.getWidth();
		return pane.getHvalue() * delta;
	}
	
	
	/**
	 * Creates the {@link ImageView} displaying an event icon, if one exists in the image cache.
	 * If a HBox is given, the icon replaces any previous event icon in it.
	 * @return the {@link ImageView}, or null.
	 */
	public static ImageView eventIcon(SimpleEvent simpleEvent, CalendarDataManager dataManager, HBox hBox, Integer ind) {
		// The icon URL comes from the event, resolved through the data manager.
		return iconView(simpleEvent.getIconURL(dataManager), hBox, ind);
	}

	public static ImageView iconView(String url, HBox hBox, Integer ind) {
		// Only images already in WeblinkImageCache are used; nothing is downloaded here. A miss at
		// any step returns null without touching hBox.
		if (url != null) {
			CachedWeblinkImage cachedWeblinkImage = WeblinkImageCache.getInstance().getCachedImage(url);
			if (cachedWeblinkImage != null) {
				Image eventImage = cachedWeblinkImage.get_JavaFXImage();
				if (eventImage != null) {
					final ImageView iconView = new ImageView(eventImage);
					iconView.setPreserveRatio(true);
					// Scaled to 16 pixels high with the aspect ratio kept.
					iconView.setFitHeight(16);
					if (hBox != null) {
						HBox.setMargin(iconView,new Insets(0,0,0,0));
						// The id marks the view so a later call can find it. Earlier icons with
						// this id are removed before the new one is added, so after the call hBox
						// holds one such icon.
						iconView.setId("eventIconView");
						
						final FilteredList<Node> oldIconViews = hBox.getChildren().filtered(node -> StringUtils.equals(node.getId(), "eventIconView"));
						hBox.getChildren().removeAll(oldIconViews);

						// ind counts positions after the old icons are removed. A value above the
						// remaining child count throws IndexOutOfBoundsException.
						if (ind != null) {
							hBox.getChildren().add(ind, iconView);
						} else {
							hBox.getChildren().add(iconView);
						}
					}
					return iconView;
				}
			}
		}
		return null;
	}

	/**
	 * Adds a {@link Node} to a pane.
	 * @param pane the pane
	 * @param hBox the node to be added
	 */
	public static void addChild(Pane pane, Node hBox) {
		pane.getChildren().add(hBox);
	}

    public static void addAnchored(AnchorPane anchorPane, Node child) {
	    // Adds the child and pins all four edges at 0, so it fills the anchor pane.
	    anchorPane.getChildren().add(child);
        anchorToEdges(child);
    }

    public static void anchorToEdges(Node child) {
        AnchorPane.setLeftAnchor(child, 0.0);
        AnchorPane.setRightAnchor(child, 0.0);
        AnchorPane.setTopAnchor(child, 0.0);
        AnchorPane.setBottomAnchor(child, 0.0);
    }

    public static TextFlow linkifiedText(String text, LayoutContext layoutContext, @Nullable final Font font, @Nullable Color color, boolean linkifyEmails, boolean linkifyPhoneNumbers) {
		final List<Utils.TextBlock> textBlocks = new ArrayList<>();
		
		//Web links are checked before they are added:
		final List<Utils.TextBlock> links = new ArrayList<>();
		//unreserved  = ALPHA / DIGIT / "-" / "." / "_" / "~"
		//gen-delims  = ":" / "/" / "?" / "#" / "[" / "]" / "@"
        //sub-delims  = "!" / "$" / "&" / "'" / "(" / ")"
        //      / "*" / "+" / "," / ";" / "="
        String allowed = "A-Za-z0-9-\\._~:/\\?#\\[\\]@\\!\\$&'\\(\\)\\*\\+,;%=";
        findMatches(text, links, "((["+allowed+"]+\\.["+allowed+"]+)|([a-z]+://[^\\s]+))", Utils.TextBlock.Type.WEB);
        
        Iterator<Utils.TextBlock> it = links.iterator();
        while (it.hasNext()) {
        	Utils.TextBlock textBlock = it.next();
        	try {
        		//Try creating a real URL.
        		if (!URI.create(text.substring(textBlock.start,textBlock.end)).isAbsolute()) {
        			throw new IllegalArgumentException("no scheme");
        		}
        	} catch (IllegalArgumentException e) {
        		//Try adding a http:// scheme.
        		try {
        			URL aURL = new URL("http://"+text.substring(textBlock.start,textBlock.end));
        			String topDomain = StringUtils.substringAfterLast(aURL.getHost(), ".");
        			if (!TopLevelDomains.isTopLevelDomain(topDomain)) {
        				it.remove();
        			}
        		} catch (MalformedURLException e1) {
        			e1.printStackTrace();
        			it.remove();
        		}
        	}
        }

        
        // Checked web links go first; email and phone matches are appended afterwards and are not
        // validated.
        textBlocks.addAll(links);
		//Add emails and phone numbers:
		if (linkifyEmails) {
			// An email match is a run without spaces containing an @ with a dot somewhere after
			// it.
			findMatches(text, textBlocks, "([^\\s]+@[^\\s]+\\.+[^\\s]+)", Utils.TextBlock.Type.EMAIL);
		}
		if (linkifyPhoneNumbers) {
			// A phone match is at least six characters of digits, hyphens and slashes, such as
			// 123-4567.
			findMatches(text, textBlocks, "([0-9\\-/][0-9\\-/][0-9\\-/][0-9\\-/][0-9\\-/][0-9\\-/]+)", Utils.TextBlock.Type.PHONE);
		}
		// Sorting uses the start only and is stable, so blocks with the same start keep insertion
		// order: web, then email, then phone. A block is used only if it starts at or after the
		// end of the last one used, so overlapping blocks, and later blocks with the same start,
		// stay plain text.
		Collections.sort(textBlocks);
		TextFlow textFlow = new TextFlow();
		int lastEnd = 0;
		for (Utils.TextBlock textBlock : textBlocks) {
			if (textBlock.start >= lastEnd) {
				// The plain text between the previous block and this one gets the same font and
				// colour handling as the tail segment, even when it is empty.
				final Text segaText = new Text(text.substring(lastEnd, textBlock.start));
				if (font != null) {
					segaText.setFont(font);
				}
				//Without an explicit color, the color comes from the CSS classes:
				if (color != null) {
					segaText.setFill(color);
				} else {
					segaText.getStyleClass().add("text-flow-default-color");
					segaText.getStyleClass().add("text");
				}
				textFlow.getChildren().add(segaText);
				final String substring = text.substring(textBlock.start, textBlock.end);
				ClickableHyperlink hyperLink;
				final String decodedUrl = substring;
				switch(textBlock.type) {
				case WEB:
					hyperLink = new ClickableHyperlink(substring, layoutContext);
					if (font != null) {
						hyperLink.setFont(font);
					}
					textFlow.getChildren().add(hyperLink);
					break;
				case EMAIL:
					// Emails link to mailto: followed by the matched text unchanged.
					hyperLink = new ClickableHyperlink(decodedUrl, "mailto:"+decodedUrl, layoutContext);
					if (font != null) {
						hyperLink.setFont(font);
					}
					textFlow.getChildren().add(hyperLink);
					break;
				case PHONE:
					PhoneHyperlink phoneHyperlink = new PhoneHyperlink(substring, layoutContext);
					if (font != null) {
						phoneHyperlink.setFont(font);
					}
					textFlow.getChildren().add(phoneHyperlink);
					break;
				default:
					break;
				}
				// end is exclusive, as returned by Matcher, so the next plain segment starts right
				// after the link.
				lastEnd = textBlock.end;
			}
		}
		
		// The rest of the text after the last block used; with no blocks it is the whole input.
		// Only this tail gets the textblock style class.
		Text text2Flow = new Text(text.substring(lastEnd, text.length()));
		text2Flow.getStyleClass().add("textblock");
		if (font != null) {
			text2Flow.setFont(font);
		}
		//Without an explicit color, the color comes from the CSS classes:
		if (color != null) {
			text2Flow.setFill(color);
		} else {
			text2Flow.getStyleClass().add("text-flow-default-color");
			text2Flow.getStyleClass().add("text");
		}
		textFlow.getChildren().add(text2Flow);
		
		return textFlow;
	}

	private static void findMatches(String text, final List<Utils.TextBlock> urls, String urlPatternString, final Utils.TextBlock.Type type) {
		// Records group 1's start and end for each match. All three patterns wrap their whole
		// expression in group 1.
		Pattern urlPattern = Pattern.compile(urlPatternString);
		Matcher urlMatcher = urlPattern.matcher(text);
		while (urlMatcher.find())
		{
			urls.add(new Utils.TextBlock(urlMatcher.start(1), urlMatcher.end(1), type));
		}
	}

	public static Callback<ListView<Utils.Timerange>, ListCell<Utils.Timerange>> timerangeCellFactory(ResourceBundle resources) {
		return new TimerangeCellFactory(resources);
	}

	public static Callback<ListView<Calendar>, ListCell<Calendar>> calendarCellFactory() {
		return new CalendarCellFactory();
	}

	public static Callback<ListView<Calendar>, ListCell<Calendar>> calendarColorCellFactory() {
		return new CalendarSwatchCellFactory();
	}

	public static Node plusButton(EventHandler<MouseEvent> mouseEventEventHandler) {
        // Returns a 16-pixel ImageView with a click handler rather than a Button.
        ImageView icon = EventDisplayHelper.createAdjustedIcon("plusbutton.png", null, 16);
        icon.setOnMouseClicked(mouseEventEventHandler);
        return icon;
    }
	
	public static Node minusButton(EventHandler<MouseEvent> mouseEventEventHandler) {
		ImageView icon = EventDisplayHelper.createAdjustedIcon("minusbutton.png", null, 16);
		icon.setOnMouseClicked(mouseEventEventHandler);
        return icon;
    }

	public static String encryptAes(String strToEncrypt, String secret) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// The key is the secret's bytes in the platform default charset. AES needs 16, 24 or 32 of
		// them, otherwise init throws InvalidKeyException. The plain text is also encoded with the
		// default charset, and the cipher text is returned as Base64.
		SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return Base64.getEncoder().encodeToString(cipher.doFinal(strToEncrypt.getBytes()));
	}
	public static String decryptAes(String strToDecrypt, String secret) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// Reverses encryptAes: Base64-decodes, decrypts with the same key bytes and builds the
		// string in the default charset. A wrong key usually surfaces as BadPaddingException.
		SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)));
	}

	public static String toPlainText(String html) {
		return OkHttpHelper.getBody(html, null);
	}

	@SneakyThrows
	public static void downloadToStream(String urlString, OutputStream outputStream) {
		Request request = new Request.Builder()
				.url(urlString)
				.build();
		// The request runs synchronously on the calling thread.
		Response response = OkHttpHelper.getClient().newCall(request).execute();
		try {
			// A non-2xx status or a missing body raises ClientProtocolException, thrown unchecked
			// through @SneakyThrows. outputStream is closed only after a full copy and otherwise
			// stays open for the caller. The response body is closed in every case.
			if (!response.isSuccessful() || response.body() == null) {
				throw new ClientProtocolException("Unexpected response status: " + response.code());
			}
			AppUtils.copyStream(response.body().byteStream(), outputStream);
			outputStream.close();
		} finally {
			if (response.body() != null) {
				response.body().close();
			}
		}
	}

	public static Utils.InstallationType getInstallationType() {
		// Starts as JAR and is refined by matching the URL of the jar that holds SettingsSystem. A
		// jar in an app bundle's Contents/Java folder gives APP, and a jar directly in an app
		// folder gives EXE; the jar name must carry a version made of digits and dots. Otherwise
		// Linux on Java 14 or later gives JAR14_LINUX: java.version 17.0.2 has major 17, while
		// 1.8.0 has 1. The other constants are never returned here.
		Utils.InstallationType installationType = Utils.InstallationType.JAR;
		String codeSource = SettingsSystem.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm();
		if (codeSource.matches(".*/PrileLia.app/Contents/Java/PrileLiaDesktop-[0-9\\.]+-jfx.jar$")) {
			installationType = Utils.InstallationType.APP;
		} else if (codeSource.matches(".*/app/PrileLiaDesktop-[0-9\\.]+-jfx.jar$")) {
			installationType = Utils.InstallationType.EXE;
		} else {
			//Check version for Linux:
			String version = System.getProperty("java.version");
			if (SystemUtils.IS_OS_LINUX && Integer.parseInt(StringUtils.substringBefore(version, ".")) >= 14) {
				installationType = Utils.InstallationType.JAR14_LINUX;
			}
		}
		return installationType;
	}
	
	public static File getInstallDirectory() throws URISyntaxException {
		// Uses the decoded file path of the jar. APP and EXE strip the bundle or app-folder part
		// plus the jar name, leaving the folder above. Any other type returns the jar's
		// grandparent directory, so /opt/x/lib/a.jar gives /opt/x.
		String codeSource = SettingsSystem.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		switch(getInstallationType()) {
		case APP:
			return new File(codeSource.replaceFirst("PrileLia.app/Contents/Java/PrileLiaDesktop-[0-9\\.]+-jfx.jar$",""));
		case EXE:
			return new File(codeSource.replaceFirst("app/PrileLiaDesktop-[0-9\\.]+-jfx.jar$",""));
		default:
			return new File(codeSource).getParentFile().getParentFile();
		}
	}
	
	public static boolean is24HourClock() {
		// 0 follows the default locale: true if its LONG time pattern contains H, and false if the
		// format is not a SimpleDateFormat. Otherwise only 2 means 24 hours; 1 and any other value
		// give false.
		Integer timeFormatPref = PropertyUtils.getIntegerProperty("maintenanceforcetimeformat", 0);
		if (timeFormatPref == 0) {
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.LONG, Locale.getDefault());
			if (timeFormat instanceof SimpleDateFormat) {
				SimpleDateFormat simpleDateFormat = (SimpleDateFormat)timeFormat;
				String pattern = simpleDateFormat.toPattern();
				if (pattern.indexOf('H')>=0) {
					return true;
				}
			}
		} else {
			return timeFormatPref == 2;
		}
		return false;
	}

	public static void forEachNode(Region splitPane, NodeVisitor2 nodeVisitor) {
		// Children are copied first, so the visitor may add or remove nodes during the walk.
		// SplitPane content is reached through getItems rather than its children, and each Region
		// is descended depth-first after the visitor has seen it.
		ArrayList<Node> copyOfChildren = new ArrayList<>(splitPane.getChildrenUnmodifiable());
		for (Node node : copyOfChildren) {
			nodeVisitor.onNode(node);
			if (node instanceof SplitPane) {
				forEachSplitNode((SplitPane) node, nodeVisitor);
			} else if (node instanceof Region) {
				forEachNode((Region)node, nodeVisitor);
			}
		}
	}

	private static void forEachSplitNode(SplitPane split, NodeVisitor2 nodeVisitor) {
		// Items are iterated live, unlike the copy in forEachNode, so the visitor must not change
		// a SplitPane's items.
		for (Node node : split.getItems()) {
			nodeVisitor.onNode(node);
			if (node instanceof SplitPane) {
				forEachSplitNode((SplitPane) node, nodeVisitor);
			} else if (node instanceof Region) {
				forEachNode((Region)node, nodeVisitor);
			}
		}
	}

	public static void forEachNodeRecursive(Node region, NodeVisitor2 nodeVisitor) {
		// Unlike forEachNode, this also visits the start node, and for a TabPane it walks only the
		// content of the selected tab.
		nodeVisitor.onNode(region);
		if (region instanceof Region) {
			for (Node node : ((Region)region).getChildrenUnmodifiable()) {
				nodeVisitor.onNode(node);
				if (node instanceof SplitPane) {
					forEachSplitNodeWithTabs((SplitPane) node, nodeVisitor);
				} else if (node instanceof TabPane) {
					TabPane tabPane = (TabPane) node;
					Tab selectedItem = tabPane.getSelectionModel().getSelectedItem();
					forEachNodeRecursive(selectedItem.getContent(), nodeVisitor);
 				} else if (node instanceof Region) {
					forEachNodeRecursive((Region)node, nodeVisitor);
				}
			}
		}
	}

	private static void forEachSplitNodeWithTabs(SplitPane split, NodeVisitor2 nodeVisitor) {
		// Same as forEachSplitNode, but TabPanes are entered through their selected tab.
		for (Node node : split.getItems()) {
			nodeVisitor.onNode(node);
			if (node instanceof SplitPane) {
				forEachSplitNodeWithTabs((SplitPane) node, nodeVisitor);
			} else if (node instanceof TabPane) {
				TabPane tabPane = (TabPane) node;
				Tab selectedItem = tabPane.getSelectionModel().getSelectedItem();
				forEachNodeRecursive(selectedItem.getContent(), nodeVisitor);
			} else if (node instanceof Region) {
				forEachNodeRecursive((Region)node, nodeVisitor);
			}
		}
	}

	public static void printRegions(Window parentWindow, final PageLayout pageLayout, RegionSupplier regionSupplier) {
		// createPrinterJob returns null when no printer is available, and then nothing happens; a
		// cancelled dialog also ends here. Pages are laid out and printed on a new thread, so
		// regionSupplier is called off the FX thread until it returns null.
		final PrinterJob job = PrinterJob.createPrinterJob();
		if (job != null && job.showPrintDialog(parentWindow)) {
			new Thread(() -> {
				boolean success = true;
				int pageNumber = 0;
				Region region;
				while ((region = regionSupplier.getRegion())!=null) {
					
					// Minimum, maximum and preferred size are tied together, so the region lays
					// out at exactly the size set below.
					region.setMinWidth(Pane.USE_PREF_SIZE);
					region.setMinHeight(Pane.USE_PREF_SIZE);
					region.setMaxWidth(Pane.USE_PREF_SIZE);
					region.setMaxHeight(Pane.USE_PREF_SIZE);

					double printableWidth = pageLayout.getPrintableWidth();
					double printableHeight = pageLayout.getPrintableHeight();
					// The region is laid out at twice the printable size and scaled by 0.5. A 500
					// by 700 point printable area gives a 1000 by 1400 layout printed at 500 by
					// 700, so content prints at half size.
					region.setPrefWidth(printableWidth*2);
					region.setPrefHeight(printableHeight*2);
					region.getTransforms().add(new Scale(0.5,0.5));
					// A Group root lets CSS and layout run on a region that is not in a scene
					// before it is printed.
					Group root = new Group();
					root.getChildren().add(region);
					root.applyCss();
					root.layout();

					//Print all labels and texts with Helvetica:
					Utils.forEachNode(region, node -> {
						if (node instanceof Label) {
							Label label = (Label) node;
							Font f = Font.font("Helvetica", label.getFont().getSize());
							label.setFont(f);
						}
						if (node instanceof javafx.scene.text.Text) {
							javafx.scene.text.Text text = (javafx.scene.text.Text)node;
							Font f = Font.font("Helvetica", text.getFont().getSize());
							text.setFont(f);
						}
					});

					pageNumber++;

					// The first failed page stops the loop.
					success = job.printPage(pageLayout, region);

					if (!success) {
						break;
					}
				}
				
				// endJob is called only when every page succeeded. blankPagePending is shared by
				// all jobs in the process: the first successful job clears it and adds one empty
				// page if it printed 0 or 1 pages, and later jobs never do.
				if (success) {
					if (blankPagePending) {
						blankPagePending = false;
						if (pageNumber <= 1) {
							job.printPage(pageLayout, new VBox());
						}
					}
					job.endJob();
				}
			}).start();
		}
	}

	public static String reminderDaysText(ResourceBundle resources) {
		// The message is formatted with the landdays count, default 7.
		String message = resources.getString("reminderDays");
        int numberOfDays = PropertyUtils.getIntegerProperty("landdays", 7);
        return ContactTextUtils.formatMessage(message, numberOfDays);
	}

	public static String urlEncode(String name1) {
		try {
			// Uses form encoding: a space becomes + and & becomes %26, so a b&c gives a+b%26c. If
			// the charset were rejected, the input would be returned unencoded.
			return URLEncoder.encode(name1, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return name1;
		}
	}

	public static List<String> listOf(String ...varargs) {
		// Returns a mutable ArrayList, unlike List.of, and accepts null elements.
		List<String> list = new ArrayList<>();
		for (String vararg : varargs) {
			list.add(vararg);
		}
		return list;
	}

	/**
	 * Creates a SAX {@link SAXParser} with {@link SAXParserFactory#setNamespaceAware} set to true!
	 * External entities and external DTDs are not loaded.
	 * @return the SAX parser
	 */
	public static SAXParser newSaxParser() throws ParserConfigurationException, SAXException {
		// setFeature throws ParserConfigurationException or a SAX exception if the factory does
		// not support one of these features, so the parser is never built without them.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newSAXParser();
	}

	@NotNull
	public static String firstNonBlank(String...vals) {
		// A value counts only if it has non-whitespace characters, and the first such value is
		// returned untrimmed. Nulls are skipped; no match, or no arguments, returns an empty
		// string. For example, (null, "  ", " x") returns " x".
		for (String val : vals) {
			if (!StringUtils.isBlank(StringUtils.trim(val))) {
				return val;
			}
		}
		return "";
	}

	public static boolean isDueForSync(String propertyName, boolean isAutoRefresh) {
		Date now = new Date();
		// An unset property reads as the epoch, so the first check is always due. A stored time in
		// the future is reset to now and treated as a sync that just happened.
		Date lastSync = PropertyUtils.getDateProperty(propertyName, new Date(0L));
		if (lastSync.after(now)) {
			lastSync = now;
			PropertyUtils.setDateProperty(propertyName, now);
		}

		// Elapsed whole minutes, rounded down.
		long minutesSinceLastSync = (now.getTime() - lastSync.getTime()) / 1000 / 60;

		//Sync at least every 30 minutes:
		int syncEveryXMinutes = 30;
		// Auto-refresh with syncquicksync turned off waits 60 minutes; every other call uses 30.
		// For example, a last sync 45 minutes ago is due for a manual check but not for an
		// auto-refresh with quick sync off.
		if (isAutoRefresh) {
			boolean quicksyncOnRefresh = PropertyUtils.getBooleanPropertyOrDefault("syncquicksync", true);
			if (!quicksyncOnRefresh) {
				syncEveryXMinutes = 60;
			}
		}
		boolean isDueForSync = minutesSinceLastSync >= syncEveryXMinutes;
		// A due result records now as the last sync time before returning. A second call right
		// after returns false, whether or not the sync then succeeds.
		if (isDueForSync) {
			PropertyUtils.setDateProperty(propertyName, now);
		}
		return isDueForSync;
	}

	/**
	 * A calendar filter with a label that warns about filtered calendars automatically.
	 */
	public static class CalendarFilterNode extends VBox {
	
		/**
		 * Rewrites the warning label from the stored set; it is registered under the filter key
		 * and run once at construction.
		 */
		private final Redrawable refresher;

		/**
		 * Creates a new calendar filter that shows information about filtered calendars.
		 * 
		 * @param bundle
		 * @param context
		 * @param key The key to use for serializing the filtered calendars
		 */
		public CalendarFilterNode(final ResourceBundle bundle, final LayoutContext context, final String key) {
			super(5);
		
			// Exclude mode, so the set stored under key holds the IDs of unchecked calendars, and
			// the label reports the size of that set.
			this.getChildren().add(Utils.labeledCalendarCheckComboBox(
					bundle.getString("calendars"),
					context.database.getVisibleCalendars(), key, true));

				final Label label = new Label();
			
				label.getStyleClass().add("warnfilteredcalendars");
			
				this.getChildren().add(label);

				refresher = () -> {
					Set<Integer> ids = PropertyUtils.getIntegerSetProperty(key, "");

					// An empty set clears the label, so no warning shows.
					if (ids.size() > 0) {
						label.setText(ContactTextUtils.formatMessage(
								bundle.getString("calendarshidden"), 
								ids.size()));
					} else {
						label.setText("");
					}
				};

				// The refresher is registered with PropertyUtils under key, and the direct call
				// sets the initial text.
				PropertyUtils.registerRedrawableForKeys(refresher, new String[] {key});

				refresher.redraw();
		}

	}

	public enum InstallationType {
	
		/**
		 * Each constant carries the name of a JSON file, exposed through getJsonFilename.
		 */
		JAR("version.json"),
		APP("versionApp.json"),
		EXE("versionExe.json"),
		EXE17("versionExe17.json"),
		JAR14_LINUX("version14_linux.json"),
		FLATPAK("version_flatpak.json"),
		APP_AARCH64("versionApp_aarch64.json"),

		;
	
		private InstallationType(String jsonFilename) {
			this.jsonFilename = jsonFilename;
		}
	
		private String jsonFilename;

		public final String getJsonFilename() {
			return jsonFilename;
		}

	}

	/**
	 * A matched span of linkifiedText: start inclusive and end exclusive, as from Matcher, plus
	 * its kind. Ordering looks only at start, so two blocks with the same start compare equal.
	 */
	final static class TextBlock implements Comparable {

		public int start;
		public int end;
		public Utils.TextBlock.Type type;
	
		public TextBlock(int start, int end, Utils.TextBlock.Type type) {
			this.start = start;
			this.end = end;
			this.type = type;
		}

		@Override
		public int compareTo(@NotNull Object o) {
			Utils.TextBlock tb = (Utils.TextBlock) o;
			return Integer.compare(this.start, tb.start);
		}

		/**
		 * The kind of a text block.
		 */
		public enum Type {
			WEB,
			EMAIL,
			PHONE
		}
	}

	/**
	 * Time range units with their factor in minutes.
	 */
	public enum Timerange {
		/**
		 * The factor converts a count to minutes: 2 WEEKS is 2 × 10080 = 20160 minutes, and 3
		 * HOURS is 180.
		 */
		MINUTES("reminderTimeChoices0", 1),
		HOURS("reminderTimeChoices1", 60),
		DAYS("reminderTimeChoices2", 24 * 60),
		WEEKS("reminderTimeChoices3", 7 * 24 * 60);

		private String resourceBundleKey;
		private int minutesFactor;
	
		private Timerange(String resourceBundleKey, int minutesFactor) {
			this.resourceBundleKey = resourceBundleKey;
			this.minutesFactor = minutesFactor;
		}

		public final String getResourceBundleKey() {
			return resourceBundleKey;
		}	
	
		public final int getMinutesFactor() {
			return minutesFactor;
		}
	}

	/**
	 * Sets the minimum width of the region.
	 * @return the given region
	 */
	public static <T extends Region> T withMinWidth(T region, double minWidth) {
		region.setMinWidth(minWidth);
		return region;
	}

	/**
	 * The label of the view showing several days: the number of days set for it and the word "days".
	 */
	public static String getDaysLabel(java.util.ResourceBundle bundle) {
		// With landdays unset, this gives 7 followed by a space and the bundle's days word.
		return PropertyUtils.getIntegerProperty("landdays", 7) + " " + bundle.getString("days");
	}
}
