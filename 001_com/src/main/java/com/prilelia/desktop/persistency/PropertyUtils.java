package com.prilelia.desktop.persistency;

import app.content.UiUtils;
import com.prilelia.common.exchange.MultiValueMap;
import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.DbProperty;
import com.prilelia.desktop.network.calengooserver.LicenseServerManager.LicenseState;
import com.prilelia.desktop.network.tasks.TaskUtils.ViewType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SplitPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.swing.JFrame;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.PrileLiaHelper;

/**
 * Utils regarding the property table.
 */
public class PropertyUtils {

    //CONSTANTS
    /** Cache for properties. */
    private static final Map<String, String> cache = Collections.synchronizedMap(new HashMap<>());
    /** Width of a default cell. */
    public static int defaultCellWidth = 72;
    /** Height of a default cell. */
    public static int defaultCellHeight = 48;
    /** Key of the anonymous user id. */
    public static String anonymousUserId = "anonuid";
    /** Key of the database timezone. */
    public static String dbTimezone = "dbtimezone";
    /** Grey background color. */
    public static final int greyBackgroundColor = UiUtils.toOpaqueArgb(224, 224, 224);
    /** Lavender color. */
    public static final int lavenderColor = UiUtils.toOpaqueArgb(176, 176, 255);
    /** Blue color. */
    public static final int blueColor = UiUtils.parseColor("#4285f4");

    static {
        // result is not used
        UiUtils.parseColor("#4285f4");
    }

    /** Light blue color. */
    public static final int lightBlueColor = UiUtils.toOpaqueArgb(81, 154, 246);
    /** Pale yellow color. */
    public static final int paleYellowColor = UiUtils.toOpaqueArgb(255, 255, 204);
    /** Red color. */
    public static final int redColor = UiUtils.toOpaqueArgb(200, 0, 0);
    /** Ordinal of the edit reorder view type. */
    public static final int editReorderViewType = ViewType.EDIT_REORDER.ordinal();
    /** Ordinal of the default task view type (the plain view). */
    public static final int TASKS_VIEW_TYPE_DEFAULT = ViewType.VIEW.ordinal();
    /** Dark grey color. */
    public static final int darkGreyColor = UiUtils.toOpaqueArgb(51, 51, 51);
    /** Last known split pane heights. */
    private static Map<WeakReference<SplitPane>, Double> splitPaneHeights = new HashMap<>();
    /** Ordinal of the unknown license state. */
    public static final int licenseUnknownState = LicenseState.LICENSE_UNKNOWN.ordinal();

    //MEMBERS
    /** Flag that indicates if the cache is loaded. */
    private static boolean cacheLoaded = false;
    /** Pending properties. */
    private static List<DbPropertyHolder> pendingProperties = new ArrayList<>();
    /** List of redrawables. */
    private static List<WeakReference<Redrawable>> redrawables = new ArrayList<>();
    /** Map where redrawables are stored according to their property keys. */
    private static MultiValueMap<String, WeakReference<Redrawable>> redrawablesByKey =
            new MultiValueMap<>();

    /**
     * @return the pale yellow color.
     */
    public static int getPaleYellowColor() {
        return UiUtils.toOpaqueArgb(255, 255, 204);
    }

    /**
     * Configures the divider of a split pane to be saved in a persistent fashion.
     * @param splitPane the split pane
     * @param propertyKey property key for storage
     * @param defaultValue default value for the divider position
     */
    public static void bindSplitPaneDivider(@NotNull final SplitPane splitPane,
            @NotNull final String propertyKey, final double defaultValue) {
        //load value
        final SplitPane final_split_pane = splitPane;
        final String final_property_key = propertyKey;
        double doublePropertyOrDefault = PropertyUtils.getDoublePropertyOrDefault(final_property_key, defaultValue);
        final_split_pane.setDividerPosition(0, doublePropertyOrDefault);
        //register split pane
        double height = (final_split_pane).getHeight();
        (PropertyUtils.splitPaneHeights).put(new WeakReference<SplitPane>(final_split_pane), (height));
        //add listener to the divider position
        final_split_pane.getDividers().get(0).positionProperty().addListener((obs, oldVal, newVal) -> {
        // The listener runs on the data manager's executor, not the FX thread, so the height read
        // and the divider reset below happen off the FX thread.
        DataManager.executor.submit(() -> {
        double curHeight = (final_split_pane).getHeight();
        SplitPane sp = null;
        SplitPane pane = (final_split_pane);
        double origHeight = -1;
        // This scan also drops entries whose pane has been collected. It stops at the first match,
        // so only cleared entries before the match are removed.
        Iterator<WeakReference<SplitPane>> iterator = (PropertyUtils.splitPaneHeights).keySet().iterator();
        while (iterator.hasNext()) {
            WeakReference<SplitPane> spRef = iterator.next();
            sp = spRef.get();
            if (sp == pane) {
                origHeight = (PropertyUtils.splitPaneHeights).get(spRef);
                break;
            }
            if (sp == null) {
                iterator.remove();
            }
        }
        // The position is saved only when the pane's height is unchanged since the last event. A
        // divider move caused by resizing the pane instead restores the stored position, so window
        // resizes never overwrite the user's choice. If the pane is not in the map, origHeight
        // stays -1, which no real height equals, so the stored value is restored.
        boolean compare = (curHeight) == origHeight;
        if (compare) {
            PropertyUtils.setDoubleProperty(final_property_key, ((Number) (newVal)).doubleValue
                    ());
        } else {
            double doublePropertyOrDefault2 = PropertyUtils.getDoublePropertyOrDefault(final_property_key, defaultValue);
            (final_split_pane).setDividerPosition(0, doublePropertyOrDefault2);
        }
        SplitPane spFinal = null;
        WeakReference<SplitPane> spRefOld = null;
        for (WeakReference<SplitPane> spRef : (PropertyUtils.splitPaneHeights).keySet()) {
            spFinal = spRef.get();
            if (spFinal == (final_split_pane)) {
                spRefOld = spRef;
                break;
            }
        }
        // Records the height seen now, so the next divider event is compared against it. The
        // existing key is reused because a new WeakReference to the same pane would be a separate
        // map key.
        if (spRefOld != null) {
            (PropertyUtils.splitPaneHeights).put(spRefOld, (curHeight));
        } else {
            (PropertyUtils.splitPaneHeights).put(new WeakReference<SplitPane>(final_split_pane), curHeight);
        }
        });
        });
    }

    /**
     * @return the grey background color
     */
    public static int getGreyBackgroundColor() {
        return UiUtils.toOpaqueArgb(224, 224, 224);
    }

    /**
     * @return white color
     */
    public static int getWhiteColor() {
        return 0xffffffff;
    }

    /**
     * Plays a sound. The setting with the passed settingName stores the path of the sound file.
     * @param settingName the settingsName of the
     * setting in which the filename of the sound file is stored
     */
    public static void playSound(String settingName) {
        // Nothing plays unless the stored path names an existing file. Media objects are created
        // on the FX thread.
        String uri = PropertyUtils.getPropertyOrDefault(settingName, "");
        File f = new File(uri);
        if (f.exists()) {
            DialogUtils.runOnFxThread(() -> {
                        final Media media = new Media(f.toURI().toString());
                        final MediaPlayer oneMinuteClick = new MediaPlayer(media);
                        oneMinuteClick.play();
                    }
            );
        }
    }

    /**
     * Binds custom colors in a persistent fashion.
     * @param customColors list of custom colors
     */
    public static void bindCustomColors(ObservableList<Color> customColors) {
        // Stored as ';'-joined ARGB integers. Entries are loaded before the listener is attached,
        // so loading does not write the list back.
        int[] colorArray = PropertyUtils.getWeekIntArrayProperty(null, "customColors", "", 0);
        for (int currentArgb: colorArray) {
            customColors.add(DialogUtils.toColor(currentArgb));
        }
        // Any change to the list rewrites the whole stored list in its current order.
        customColors.addListener((ListChangeListener<Color>) (c -> {
            StringBuilder sb = new StringBuilder();
            for (Color customColor : customColors) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(DialogUtils.colorToInt(customColor));
            }
            PropertyUtils.setProperty("customColors", sb.toString());
        }));
    }

    /**
     * Stores the value of a combobox in a persistent fashion.
     * @param comboBox the combobox
     * @param settingsName settings name
     * @param defaultValue the default value
     * @param codec converting between index and values
     * @param <T> the type of the values in the combobox
     */
    public static <T> void bindComboBoxSelection(@NotNull final ComboBox<T> comboBox,
                                                 @NotNull final String settingsName,
                                                 @Nullable final T defaultValue,
                                                 final ValueIndexCodec<T> codec) {
        //load value
        T value = codec.valueAt(PropertyUtils.getIntegerProperty(settingsName, -1));
        ((ComboBox) comboBox).getSelectionModel().select(value == null ? defaultValue : value);
        //add listener
        ((ComboBox) comboBox).getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener<T>) (observable, oldValue, newValue) -> {
                    // The index is stored, not the value, so stored selections depend on the
                    // codec's ordering staying stable.
                    PropertyUtils.setIntegerProperty(settingsName, codec.indexOf(newValue));
                }
        );
    }

    /**
     * @param preferenceKey the preference key.
     * @param defaultValue the default value of the property.
     * @param invert if the property should be returned in an inverted manner.
     * @return a boolean property.
     */
    public static BooleanProperty booleanPreference(
            final String preferenceKey,
            final boolean defaultValue,
            final boolean invert) {
        final InvertibleBooleanProperty property =
                new InvertibleBooleanProperty(preferenceKey, defaultValue, invert);
        property.addListener((observable, oldValue, newValue) -> {
            boolean val = newValue;
            boolean valToSet = invert ? !val : val;
            PropertyUtils.setBooleanValue(preferenceKey, valToSet);
        });
        // Registration is weak, so updates from setProperty reach the property only while it is
        // strongly held by its caller. The stored value is the inverted one when invert is true:
        // with invert, showing true stores "0".
        PropertyUtils.registerRedrawableForKeys(property.refresher, preferenceKey);
        return property;
    }

    /**
     * @param preferenceKey the preference key.
     * @param indexNum the index num.
     * @param size the size.
     * @return a boolean property.
     */
    public static BooleanProperty intBackedBooleanPreference(
            final String preferenceKey,
            final int indexNum,
            final int size) {
        final IndexMatchBooleanProperty property =
                new IndexMatchBooleanProperty(preferenceKey, indexNum, size);
        property.addListener((observable, oldValue, newValue) -> {
        });
        PropertyUtils.registerRedrawableForKeys(property.refresher, preferenceKey);
        return property;
    }

    /**
     * @param preferenceKey the preference key.
     * @param defaultValue the default value
     * @return a int property instance.
     */
    public static IntegerProperty integerPreference(final String preferenceKey,
                                                    final int defaultValue) {
        final IntPreferenceProperty property =
                new IntPreferenceProperty(preferenceKey, defaultValue);
        property.addListener((observable, oldValue, newValue) -> {
            PropertyUtils.setIntegerProperty(preferenceKey, newValue.intValue());
        });
        PropertyUtils.registerRedrawableForKeys(property.refresher, preferenceKey);
        return property;
    }

    /**
     * @param preferenceKey the preference key.
     * @param fontString font string
     * @return a font property instance.
     */
    public static ObjectProperty<Font> fontPreference(final String preferenceKey,
                                                      final String fontString) {
        final FontProperty property = new FontProperty(preferenceKey, fontString);
        property.addListener((observable, oldValue, newValue) -> {
            // The size is truncated to an int before storing, so 11.5 is stored as 11.
            PropertyUtils.setProperty(
                    preferenceKey,
                    ((int) newValue.getSize()) + ":0:" + newValue.getStyle() + ":" + newValue.getFamily());
        });
        PropertyUtils.registerRedrawableForKeys(property.refresher, preferenceKey);
        return property;
    }

    /**
     * @param preferenceKey the preference key.
     * @param defaultColor the default color
     * @return a color property instance.
     */
    public static ObjectProperty<Color> colorPreference(final String preferenceKey,
                                                        final int defaultColor) {
        final ColorProperty property = new ColorProperty(preferenceKey, defaultColor);
        property.addListener((observable, oldValue, newValue) -> {
            PropertyUtils.setIntegerProperty(preferenceKey, DialogUtils.colorToInt(newValue));
        });
        PropertyUtils.registerRedrawableForKeys(property.refresher, preferenceKey);
        return property;
    }

    /**
     * @param enumEntries the enums entries
     * @param preferenceKey the preference key.
     * @param defaultIndex the default index value.
     * @param <T> the type of the enum.
     * @return a enum property.
     */
    public static <T extends Enum> ObjectProperty<T> enumPreference(
            final T[] enumEntries,
            final String preferenceKey,
            final int defaultIndex) {
        final EnumProperty<T> property = new EnumProperty<>(enumEntries, preferenceKey, defaultIndex);
        property.addListener((observable, oldValue, newValue) -> {
            // The ordinal is stored, so reordering or inserting enum constants changes the meaning
            // of values already saved.
            PropertyUtils.setIntegerProperty(preferenceKey, newValue.ordinal());
        });
        PropertyUtils.registerRedrawableForKeys(property.refresher, preferenceKey);
        return property;
    }

    /**
     * Creates a property for a boolean preference.
     * @param preferenceKey the preference key
     * @return a property for the preference
     */
    public static Property<Boolean> booleanPreferenceProperty(String preferenceKey) {
        final RefreshingBooleanProperty property = new RefreshingBooleanProperty(preferenceKey);
        PropertyUtils.registerRedrawableForKeys(property.refresher, preferenceKey);
        return property;
    }

    /**
     * @return black color value in argb format.
     */
    public static int getBlackColor() {
        return 0xff000000;
    }

    /**
     * @return default text color.
     */
    public static int getDefaultTextColor() {
        return 0xff000000;
    }

    /**
     * @return the border grey color.
     */
    public static int getBorderGreyColor() {
        return UiUtils.toOpaqueArgb(0xc3, 0xc3, 0xc3);
    }

    /**
     * @return the border yellow color.
     */
    public static int getBorderYellowColor() {
        return UiUtils.toOpaqueArgb(0xc3, 0xc3, 0x98);
    }

    /**
     * @return the agenda event background color.
     */
    public static int getAgendaEventBackgroundColor() {
        // -1 is 0xffffffff, opaque white, used when event colours fill the background. Otherwise
        // black is used. The default ordinal comes from the older "agendabgcolorevents" flag.
        return getEnumPropertyOrDefault(EventColorFor.values(), "agendaeventcolorfor",
                getAgendaEventColorFor()) == EventColorFor.BACKGROUND ? -1 : 0xff000000;
    }

    /**
     * @return the agenda event text color.
     */
    public static int getAgendaEventTextColor() {
        return getEnumPropertyOrDefault(EventColorFor.values(), "agendaeventcolorfor",
                getAgendaEventColorFor()) == EventColorFor.BACKGROUND ? -1 : 0xff000000;
    }

    /**
     * @return true if the agenda style displays its events with colors, false otherwise.
     */
    public static boolean isAgendaStyleWithEventColors() {
        Integer agendastyle = (Integer) PropertyUtils.getIntegerProperty("agendastyle", 3);
        // Unset means style 3. Styles 1, 3 and 4 show event colours.
        return agendastyle == 1 || agendastyle == 3 || agendastyle == 4;
    }

    /**
     * @return the default ordinal for the preference key agendaeventcolorfor.
     */
    private static int getAgendaEventColorFor() {
        // The fallback used when "agendaeventcolorfor" has never been set.
        if (getBooleanPropertyOrDefault("agendabgcolorevents", true)) {
            return EventColorFor.BACKGROUND.ordinal();
        } else {
            return EventColorFor.TITLE.ordinal();
        }
    }

    /**
     * Removes not visible accounts.
     * @param dataManager the data manager
     * @return the visible calendar ids.
     */
    public static Set<Integer> getVisibleYearViewCalendarIds(CalendarDataManager dataManager) {
        //remove any ids from non visible accounts
        Set<Integer> yearViewCalendarIds = PropertyUtils.getIntegerSetPropertyOrDefault("yearviewshowcalendars", "");
        // The set is freshly parsed, so removing ids here does not change the stored property. An
        // id is dropped when its calendar's account is missing or hidden.
        for (Iterator<Integer> iterator = yearViewCalendarIds.iterator(); iterator.hasNext();) {
            //Get the visible state of one of this account's calendars
            Account account = dataManager.getAccountOfCalendar(dataManager.getCalendarByPk(iterator.next()));
            if (account == null || !account.isVisible()) {
                iterator.remove();
            }
        }
        return yearViewCalendarIds;
    }

    /**
     * @return if the current locale is from any non us based country.
     */
    public static boolean isNonUsLocale() {
        // Compares the default locale's country code, so a locale with no country counts as
        // non-US.
        return !StringUtils.equals(Locale.getDefault().getCountry(), "US");
    }

    /**
     * @param key the properties key.
     * @return the value from the cache for the passed key. Load the cache if necessary.
     */
    public static String getProperty(final String key) {
        PropertyUtils.loadCache();
        return PropertyUtils.cache.get(key);
    }

    /**
     * @param weekOfYearOrNull the week of year, may be null.
     * @param key the properties key.
     * @return the value of a week property, return null if the property is not set.
     */
    private static String getWeekProperty(final Integer weekOfYearOrNull, final String key) {
        PropertyUtils.loadCache();
        String value = null;
        if (weekOfYearOrNull != null) {
            // A week-specific value is stored under "key_wN", e.g. "agenda_w12". If none exists,
            // the plain key's value is used.
            value = PropertyUtils.cache.get(buildWeekPropertyKey(weekOfYearOrNull, key));
        }
        if (value == null) {
            value = PropertyUtils.cache.get(key);
        }
        return value;
    }

    /**
     * Builds the week property key.
     * @param weekOfYearOrNull the week of year, may be null
     * @param key the key
     * @return week property key
     */
    private static String buildWeekPropertyKey(final Integer weekOfYearOrNull, final String key) {
        String propertyKey;
        if (weekOfYearOrNull != null) {
            propertyKey = key + "_w" + weekOfYearOrNull;
        } else {
            propertyKey = key;
        }
        return propertyKey;
    }

    /**
     * Loads the entire property table.
     */
    private static void loadCache() {
        if (!PropertyUtils.cacheLoaded) {
            try {
                // Rows are read once per load. For duplicate names the first row wins and later
                // rows are deleted from the database. cacheLoaded is set only after a full load; a
                // NullPointerException leaves it false, so the next read tries again.
                List<DbProperty> dbProperties = Database.getInstance().selectWhere(DbProperty.class, "1=1", null);
                Set<String> names = new HashSet<String>();
                for (Object object : dbProperties) {
                    DbProperty property = (DbProperty) object;
                    if (names.contains(property.getName())) {
                        Database.getInstance().deleteEntity(property);
                    } else {
                        names.add(property.getName());
                        PropertyUtils.cache.put(property.getName(), property.getValue());
                    }
                }
                PropertyUtils.cacheLoaded = true;
                PrileLiaHelper.loadPreferences();
            } catch (NullPointerException e) {
                e.printStackTrace();
                e.printStackTrace();
                //problem: database not open
                PrileLiaHelper.printInfo("initCache database not open");
            }
        }
    }

    /**
     * @param name the single element of the list.
     * @return the string list.
     */
    private static List<Object> singletonStringList(final String name) {
        // A mutable single-element parameter list for deleteWhere.
        List<Object> list = new ArrayList<Object>();
        list.add(name);
        return list;
    }

    /**
     * Sets the value of a week property.
     * @param weekOfYearOrNull week of year, null if week of year is not used
     * @param key the properties key
     * @param value the properties value
     */
    private static void setWeekProperty(final Integer weekOfYearOrNull, final String key, final String value) {
        if (weekOfYearOrNull != null) {
            PropertyUtils.setProperty(buildWeekPropertyKey(weekOfYearOrNull, key), value);
        } else {
            PropertyUtils.setProperty(key, value);
        }
    }

    /**
     * Sets a property's value, updates the cache.
     * @param key the properties key
     * @param v the properties value
     */
    public static void setProperty(final String key, final String v) {
        // Order matters here. Queued writes are flushed first. Without a database the write is
        // queued, and a null value queues a removal. A value equal to the cached one causes no
        // database write. Redrawables for the key are refreshed in every case.
        assert key != null;
        save();
        if (Database.getInstance() != null) {
            if (v != null) {
                String org = PropertyUtils.getProperty(key);
                if (!StringUtils.equals(v, org)) {
                    DbProperty property = new DbProperty();
                    property.setName(key);
                    property.setValue(v);
                    // With no cached value the row is inserted; otherwise the existing row is
                    // updated by name. This relies on the cache matching the table, which
                    // loadCache keeps true by collapsing duplicate names.
                    if (org == null) {
                        Database.getInstance().save(property);
                    } else {
                        Database.getInstance().execute("UPDATE DbProperty SET value=? WHERE name=?",
                                Utils.listOf(v, key));
                    }
                    // The cache is loaded under the lock before the put, so a put into a
                    // still-unloaded cache cannot be followed by a reload that runs over it.
                    synchronized (PropertyUtils.cache) {
                        PropertyUtils.loadCache();
                        PropertyUtils.cache.put(key, v);
                    }
                }
            } else {
                String org = PropertyUtils.getProperty(key);
                if (org != null) {
                    synchronized (PropertyUtils.cache) {
                        PropertyUtils.loadCache();
                        PropertyUtils.cache.remove(key);
                    }
                    Database.getInstance().deleteWhere("name=?", DbProperty.class, singletonStringList(key));
                }
            }
        } else {
            // Queued writes are replayed in order by the next save(), which runs at the start of
            // every setProperty.
            PropertyUtils.pendingProperties.add(new DbPropertyHolder(new DbProperty(key, v)));
        }

        PropertyUtils.redrawForKey(key);

        // Preferences are reloaded after every call, including calls that changed nothing.
        PrileLiaHelper.loadPreferences();
    }

    /**
     * @param key the property key.
     * @param ss the default value.
     * @return the double value that was parsed from the string.
     */
    public static double getDoubleProperty(final String key, final String ss) {
        return Double.parseDouble(getPropertyOrDefault(key, ss));
    }

    /**
     * @param key the properties key
     * @param ss the default value for the property
     * @return property or ss, if property does not exist
     */
    public static double getDoublePropertyOrDefault(final String key, final double ss) {
        double d;
        // A stored value that is not a number throws NumberFormatException instead of using the
        // default.
        String s = PropertyUtils.getProperty(key);
        if (s != null) {
            d = Double.parseDouble(s);
        } else {
            d = ss;
        }
        return d;
    }

    /**
     * Returns true, if a property is "1", false in all other cases.
     * @param key the properties key
     * @param v the default value of the property
     * @return true, if property is 1
     */
    public static boolean getBooleanPropertyOrDefault(final String key, final boolean v) {
        // Only the exact text "1" counts as true, so values such as "true" read as false.
        String sp = getPropertyOrDefault(key, v ? "1" : "0");
        return sp.equals("1");
    }

    /**
     * Sets a boolean value.
     * @param key the properties key
     * @param v the value; true => "1", false => "0";
     */
    public static void setBooleanProperty(final String key, final boolean v) {
        PropertyUtils.setProperty(key, v ? "1" : "0");
    }

    /**
     * @param key the properties key
     * @param ss the default value
     * @return the value of that property, or ss, if the property is not set
     */
    public static String getPropertyOrDefault(final String key, final String ss) {
        String s = PropertyUtils.getProperty(key);
        if (s == null) {
            s = ss;
        }
        return s;
    }

    /**
     * Returns the value of a week property.
     * @param weekOfYear week of year, null if not used
     * @param key the properties key
     * @param ss the default value
     * @return the value, or ss, if the property is not set
     */
    private static String getWeekPropertyOrDefault(
            final Integer weekOfYear, final String key, final String ss) {
        String s = PropertyUtils.getWeekProperty(weekOfYear, key);
        if (s == null) {
            s = ss;
        }
        return s;
    }

    /**
     * Sets a integer property.
     * @param key the properties key
     * @param v the integer value, that will be stored in the database
     */
    public static void setIntegerProperty(final String key, final int v) {
        PropertyUtils.setProperty(key, "" + v);
    }

    /**
     * Sets a double property.
     * @param key the properties key
     * @param v the double value, that will be stored in the database
     */
    public static void setDoubleProperty(final String key, final double v) {
        PropertyUtils.setProperty(key, "" + v);
    }

    /**
     * Sets a boolean value; uses "1" for true; "0" for false.
     * @param key the properties key
     * @param v the boolean value; "1" for true; "0" for false
     */
    public static void setBooleanValue(final String key, final boolean v) {
        PropertyUtils.setProperty(key, v ? "1" : "0");
    }

    /**
     * Sets a long property.
     * @param key the properties key
     * @param v the long value, that will be stored in the database
     */
    public static void setLongProperty(final String key, final long v) {
        PropertyUtils.setProperty(key, "" + v);
    }

    /**
     * Returns an integer property. The week of year is ignored.
     * @param weekOfYearOrNull week of year or null
     * @param key the properties key
     * @param ss the default value
     * @return the value of the properties
     */
    public static Integer getWeekIntegerPropertyOrDefault(
            final Integer weekOfYearOrNull, final String key, final Integer ss) {
        // The week argument is not used; only the plain key is read.
        String s = getWeekProperty(null, key);
        if (s == null) {
            return ss;
        }
        return Integer.parseInt(s);
    }

    /**
     * @param key the properties key
     * @param ss the default value
     * @return the property, interpreted as integer, or ss if the property is not available
     */
    public static Integer getIntegerProperty(final String key, final Integer ss) {
        String s = PropertyUtils.getProperty(key);
        if (s == null) {
            return ss;
        }
        // A value written as a double is truncated toward zero, e.g. "12.7" gives 12. Text that
        // parses as neither number throws NumberFormatException.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return (int) Double.parseDouble(s);
        }
    }

    /**
     * @param key key
     * @param ss the default color in argb format
     * @return color in argb format with full alpha
     */
    public static int getColorProperty(final String key, final int ss) {
        // The alpha byte is always forced to 255, so a stored 0x80112233 reads back as 0xff112233.
        int argb = getIntegerProperty(key, ss);
        return UiUtils.argb(
                255,
                UiUtils.red(argb),
                UiUtils.green(argb),
                argb & 0xff);
    }

    /**
     * @param key the properties key
     * @param ss the default value
     * @return the property, interpreted as a long, or ss if the property is not available
     */
    public static long getLongProperty(final String key, final long ss) {
        String s = PropertyUtils.getProperty(key);
        if (s == null) {
            return ss;
        }
        return Long.parseLong(s);
    }

    /**
     * Clears the cache.
     */
    public static void clearCache() {
        synchronized (PropertyUtils.cache) {
            // Clearing resets the loaded flag under the same lock, so the next read reloads from
            // the database.
            PropertyUtils.cache.clear();
            PropertyUtils.cacheLoaded = false;
        }
    }

    /**
     * Returns true, if a given day of the week is a weekend day.
     * @param cal any calendar day (only the day will be used)
     * @return true, if the day is a weekend day
     */
    public static boolean isWeekendDay(final Calendar cal) {
        // Maps DAY_OF_WEEK onto Monday=0 ... Sunday=6. Sunday is 1 in Calendar, and 1 - 2 = -1
        // becomes 6. The stored string needs at least 7 characters, one per day from Monday; with
        // "0000011", Saturday and Sunday are weekend days.
        int day = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        if (day < 0) {
            day = 6;
        }
        String _weekendDays = getPropertyOrDefault("generalweekenddays", "0000011");
        return _weekendDays.charAt(day) == '1';
    }

    /**
     * @param key the property key.
     * @param value stores the passed set of integers.
     */
    public static void setIntegerSetProperty(final String key, final Set<Integer> value) {
        // Entries are written in the set's iteration order, so the stored order is not stable
        // across writes.
        Integer[] values = value.toArray(new Integer[value.size()]);
        StringBuilder sb = new StringBuilder();
        for (int i : values) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(i);
        }
        setWeekProperty(null, key, sb.toString());
    }

    /**
     * @param key the properties key
     * @param def the default value
     * @return a stored date, or def if no value is in the settings
     */
    public static Date getDateProperty(final String key, final Date def) {
        String s = PropertyUtils.getProperty(key);
        // Stored as epoch milliseconds, as written by setDateProperty.
        Long l = s == null ? null : Long.parseLong(s);
        if (l == null) {
            return def;
        } else {
            return new Date(l);
        }
    }

    /**
     * @param key the properties key
     * @param date the date to store
     */
    public static void setDateProperty(final String key, final Date date) {
        PropertyUtils.setLongProperty(key, date.getTime());
    }

    /**
     * Starts a background task for the trimmed string, if it is not blank.
     * @param id identifier passed to the task
     * @param string the string passed to the task
     */
    public static void startBackgroundTask(final int id, final String string) {
        // Blank strings start no task, and the task receives the trimmed text.
        if (!StringUtils.isBlank(string)) {
            String trimmedString = string.trim();
            (new Thread(new CategoryHistoryTask(id, trimmedString))).start();
        }
    }

    /**
     * @param key the properties key.
     * @return true if there is a property stored with that key, false otherwise.
     */
    public static boolean hasProperty(final String key) {
        String prop = getProperty(key);
        return prop != null;
    }

    /**
     * @param values enum values
     * @param key properties key
     * @param defIndex default index
     * @param <T> enum type
     * @return enum value
     */
    @SuppressWarnings("unchecked")
    public static <T> T getEnumPropertyOrDefault(final T[] values,
                                                 final String key,
                                                 final int defIndex) {
        // A stored index outside the array, or a default index outside it, yields values[0], not
        // values[defIndex]. Unparsable text falls back to defIndex and is then range-checked the
        // same way.
        int index = defIndex;
        try {
            index = getIntegerProperty(key, defIndex);
        } catch (NumberFormatException e) {
            Logger.getGlobal().warning("getEnumIntegerProperty: " + e.getLocalizedMessage());
        }
        if (index >= 0 && index < values.length) {
            return values[index];
        }
        return values[0];
    }

    /**
     * Removes a property.
     * @param key the properties key
     */
    public static void removeProperty(final String key) {
        PropertyUtils.setProperty(key, null);
    }

    /**
     * @param key the properties key
     * @param string the default value if the value is not stored
     * @return an IntPair with values for hour and minute
     */
    public static IntPair getTimeOfDayProperty(final String key, final String string) {
        String str = PropertyUtils.getPropertyOrDefault(
                key, string);
        // A stored value without a colon is ignored in favour of the default. Null is returned
        // only if the default also has no colon.
        int p = str.indexOf(':');
        if (p == -1) {
            str = string;
            p = string.indexOf(':');
        }
        if (p >= 0) {
            return new IntPair(
                    parseDigits(str, 0, p),
                    parseDigits(str, p + 1, str.length()));
        }
        return null;
    }

    /**
     * @param key properties key
     * @param string default value, if that property is not stored
     * @return LocalTime with time stored.
     */
    public static LocalTime getLocalTimeProperty(final String key, final String string) {
        // The default passed in must contain a colon, because the pair is dereferenced without a
        // null check.
        IntPair timeOfDayProperty = PropertyUtils.getTimeOfDayProperty(key, string);
        return LocalTime.of(timeOfDayProperty.x, timeOfDayProperty.y);
    }

    /**
     * @param str the String
     * @param from the starting index
     * @param to the end index
     * @return the decimal digits parsed between from and to
     */
    private static int parseDigits(final String str, final int from, final int to) {
        // Every character in the range is assumed to be a decimal digit. For "08:30", 0..2 gives 8
        // and 3..5 gives 30.
        int result = 0;
        for (int i = from; i < to; i++) {
            result *= 10;
            result += str.charAt(i) - '0';
        }
        return result;
    }

    /**
     * Stores an IntPair of hour & minute as a property.
     * @param key the properties key
     * @param p the IntPair with hour and minute
     */
    public static void setTimeOfDayProperty(final String key, final IntPair p) {
        // Written without zero padding, e.g. hour 8 and minute 5 become "8:5", which parseDigits
        // reads back as 8 and 5.
        PropertyUtils.setProperty(key, "" + p.x + ":" + p.y);
    }

    /**
     * @param weeklyViewShowTimeGuide2 the key; list is delimited by ;.
     * @param string the default string; format same as property.
     * @param l the length of the array, init with 0s if value is not stored or string is empty
     * @return the parsed int array
     */
    public static int[] getIntArrayProperty(
            final String weeklyViewShowTimeGuide2, final String string, final int l) {
        return PropertyUtils.getWeekIntArrayProperty(null, weeklyViewShowTimeGuide2, string, l);
    }

    /**
     * @param weekOfYearOrNull week of year, ignored.
     * @param weeklyViewShowTimeGuide2 the key; list is delimited by ;.
     * @param string the default string; format same as property.
     * @param l the length of the array, init with 0s if value is not stored or string is empty
     * @return the parsed int array
     */
    private static int[] getWeekIntArrayProperty(
            final Integer weekOfYearOrNull, final String weeklyViewShowTimeGuide2,
            final String string, final int l) {
        // The week argument is ignored and only the plain key is read. The array is at least l
        // long and zero-padded: "3;4" with l=5 gives [3,4,0,0,0]. An empty value gives l zeros,
        // and a non-numeric entry throws NumberFormatException.
        String s = PropertyUtils.getWeekPropertyOrDefault(
                null, weeklyViewShowTimeGuide2, string);
        int[] ints;
        if (!StringUtils.isEmpty(s)) {
            String[] s2 = s.split(";");
            ints = new int[Math.max(l, s2.length)];
            for (int i = 0; i < s2.length; i++) {
                ints[i] = Integer.parseInt(s2[i]);
            }
        } else {
            ints = new int[l];
        }
        return ints;
    }

    /**
     * @param key the properties key
     * @param string the default value, or empty, otherwise
     * @return a set of Integers
     */
    public static Set<Integer> getIntegerSetProperty(final String key, final String string) {
        return getIntegerSetPropertyOrDefault(key, string);
    }

    /**
     * @param key the properties key
     * @param string the default value as string
     * @return the parsed set of Integer
     */
    private static Set<Integer> getIntegerSetPropertyOrDefault(final String key, final String string) {
        return parseIntegerSet(getPropertyOrDefault(key, string));
    }

    /**
     * @param setString delimited list of Strings
     * @return the parsed set of Integer
     */
    public static Set<Integer> parseIntegerSet(final String setString) {
        // An empty or null string gives an immutable empty set, so callers must not add to the
        // result in that case. Duplicate entries collapse, and a non-numeric entry throws
        // NumberFormatException.
        Set<Integer> result;
        if (!StringUtils.isEmpty(setString)) {
            String[] spt = setString.split(";");
            result = new HashSet<Integer>(spt.length);
            for (String s : spt) {
                result.add(Integer.parseInt(s));
            }
        } else {
            result = Collections.emptySet();
        }
        return result;
    }

    /**
     * @param key stores the int array
     * @param value the array
     */
    public static void setIntArrayProperty(final String key, final int[] value) {
        PropertyUtils.setWeekIntArrayProperty(null, key, value);
    }

    /**
     * @param weekOfYearOrNull week of year, ignored
     * @param key stores the int array
     * @param value the array
     */
    private static void setWeekIntArrayProperty(
            final Integer weekOfYearOrNull, final String key, final int[] value) {
        StringBuilder sb = new StringBuilder();
        for (int i : value) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(i);
        }
        setWeekProperty(null, key, sb.toString());
    }

    /**
     * Returns a set of strings. The strings can be in a list delimited by ";".
     * @param key the properties key
     * @param string the default value as string
     * @return the parsed set of String
     */
    public static Set<String> getStringSetProperty(final String key, final String string) {
        String setString = getPropertyOrDefault(key, string);
        Set<String> result;
        // Unlike parseIntegerSet, the empty case returns a mutable set.
        if (!StringUtils.isEmpty(setString)) {
            String[] spt = setString.split(";");
            result = new HashSet<String>(spt.length);
            for (String s : spt) {
                result.add(s);
            }
        } else {
            result = new HashSet<String>();
        }
        return result;
    }

    /**
     * Returns a set of strings, each passed through AppUtils.sanitizeAddressList.
     * The strings can be in a list delimited by ";".
     * @param key the properties key
     * @param string the default value as string
     * @return the parsed set of String
     */
    public static Set<String> getMappedStringSetProperty(final String key, final String string) {
        String setString = getPropertyOrDefault(key, string);
        Set<String> result;
        if (!StringUtils.isEmpty(setString)) {
            String[] spt = setString.split(";");
            result = new HashSet<String>(spt.length);
            for (String s : spt) {
                // Entries that sanitize to the same text collapse into one.
                result.add(AppUtils.INSTANCE.sanitizeAddressList(s));
            }
        } else {
            result = new HashSet<String>();
        }
        return result;
    }

    /**
     * Returns a list of strings. The strings can be in a list delimited by ";".
     * @param key the properties key
     * @param string the default value as string
     * @return the parsed list of String
     */
    public static List<String> getStringListProperty(final String key, final String string) {
        String setString = getPropertyOrDefault(key, string);
        List<String> result;
        if (!StringUtils.isEmpty(setString)) {
            String[] spt = setString.split(";");
            result = new ArrayList<>(spt.length);
            for (String s : spt) {
                result.add(s);
            }
        } else {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Stores a collection of strings as property. List is delimited by ";".
     * @param key the properties key
     * @param value the value
     */
    public static void setStringCollectionProperty(final String key, final Collection<String> value) {
        StringBuilder sb = new StringBuilder();
        for (String i : value) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(i);
        }
        setProperty(key, sb.toString());
    }

    /**
     * @param strings list of strings.
     * @return the list of strings joined with commas.
     */
    public static String joinWithCommas(final List<String> strings) {
        StringBuilder sb = new StringBuilder();
        for (String i : strings) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(i);
        }
        return sb.toString();
    }

    /**
     * Registers a redrawable.
     * @param redrawable the redrawable
     */
    public static void registerRedrawable(final Redrawable redrawable) {
        redrawables.add(new WeakReference<>(redrawable));
    }

    /**
     * Redraws all registered redrawables.
     */
    public static void redrawAllRegistered() {
        // Redraws live entries and drops references whose target has been collected.
        for (Iterator<WeakReference<Redrawable>> i = redrawables.iterator(); i.hasNext(); ) {
            WeakReference<Redrawable> reference = i.next();
            Redrawable redrawable = reference.get();
            if (redrawable != null) {
                redrawable.redraw();
            } else {
                i.remove();
            }
        }
    }

    /**
     * @param redrawable the redrawable
     * @param keys the keys that the redrawable should be assigned.
     */
    public static void registerRedrawableForKeys(final Redrawable redrawable,
                                                 final String... keys) {
        for (String key : keys) {
            redrawablesByKey.add(key, new WeakReference<>(redrawable));
        }
    }

    /**
     * Redraws the redrawables registered for the key.
     */
    private static void redrawForKey(final String key) {
        // Iterates a copy, so a redraw that registers further redrawables for the same key does
        // not disturb this loop.
        List<WeakReference<Redrawable>> redrawableList = redrawablesByKey.getList(key);
        if (redrawableList != null) {
            List<WeakReference<Redrawable>> redrawablesCopy = new ArrayList<>(redrawableList);
            for (Iterator<WeakReference<Redrawable>> i = redrawablesCopy.iterator(); i.hasNext(); ) {
                WeakReference<Redrawable> reference = i.next();
                Redrawable redrawable = reference.get();
                if (redrawable != null) {
                    redrawable.redraw();
                } else {
                    i.remove();
                }
            }
        }
    }

    /**
     * @param key the properties key
     * @param string the default value
     * @return the stored font specification
     */
    public static FontSpec getFontSpecProperty(final String key, final String string) {
        String fontDesc = PropertyUtils.getPropertyOrDefault(
                key, string);
        // Modern format is "size:0:style:family", as written by fontPreference. The style part may
        // hold weight and posture separated by a space, e.g. "12:0:Bold Italic:Arial", and only
        // the first word is used as weight. A value with fewer than four parts falls back to
        // parsing the default.
        String[] split = fontDesc.split(":");
        if (split.length >= 4) {
            //detect modern format
            String[] split2 = split[2].split(" ");
            if (split2.length >= 2) {
                return new FontSpec(
                        Integer.parseInt(split[0]),
                        FontWeight.findByName(split2[0]),
                        split[3]);
            } else {
                return new FontSpec(
                        Integer.parseInt(split[0]),
                        FontWeight.findByName(split[2]),
                        split[3]);
            }
        } else {
            //compatible format
            String[] split2 = string.split(":");
            if (split2.length >= 4) {
                return new FontSpec(
                        Integer.parseInt(split2[0]),
                        FontWeight.findByName(split2[2]),
                        split2[3]);
            }
            return new FontSpec(
                    Integer.parseInt(split2[0]));
        }
    }

    /**
     * @param key the properties key
     * @param string the default value
     * @return the stored font
     */
    public static Font getFontProperty(final String key, final String string) {
        String fontDesc = PropertyUtils.getPropertyOrDefault(
                key, string);
        String[] split = fontDesc.split(":");
        if (split.length >= 4) {
            //detect modern format
            String[] split2 = split[2].split(" ");
            if (split2.length >= 2) {
                // The posture is taken from the second word of the style part, e.g. "Bold Italic"
                // gives BOLD and ITALIC.
                return Font.font(split[3], FontWeight.findByName(split2[0]),
                        FontPosture.findByName(split2[1]),
                        Integer.parseInt(split[0]));
            } else {
                return Font.font(split[3], FontWeight.findByName(split[2]),
                        Integer.parseInt(split[0]));
            }
        } else {
            //compatible format
            String[] split2 = string.split(":");
            if (split2.length >= 4) {
                return Font.font(split2[3], FontWeight.findByName(split2[2]),
                        Integer.parseInt(split2[0]));
            }
            return new Font(Integer.parseInt(split2[0]));
        }
    }

    /**
     * Sets the size of a stage in a persistent fashion.
     * @param stage the Stage.
     * @param key properties key.
     * @param defWidthHeight the default width & height.
     */
    public static void bindStageSize(
            final Stage stage, final String key, final String defWidthHeight) {
        // Stored as "width;height". Each listener re-reads the stored pair, so changing one
        // dimension keeps the other.
        int[] widthHeight = getWeekIntArrayProperty(null, key, defWidthHeight, 2);
        stage.setWidth(widthHeight[0]);
        stage.setHeight(widthHeight[1]);
        stage.widthProperty().addListener((obs, ov, nv) -> {
            int[] wh = getWeekIntArrayProperty(null, key, defWidthHeight, 2);
            wh[0] = ((Number) nv).intValue();
            setIntArrayProperty(key, wh);
        });
        stage.heightProperty().addListener((obs, ov, nv) -> {
            int[] wh = getWeekIntArrayProperty(null, key, defWidthHeight, 2);
            wh[1] = ((Number) nv).intValue();
            setIntArrayProperty(key, wh);
        });
    }

    /**
     * Sets the size of a stage in a persistent fashion.
     * @param stage the Stage.
     * @param key properties key.
     * @param defXYWHM the default x, y, width, height & maximized state, delimited by ;.
     * @param defaultWidth default width.
     * @param defaultHeight default height.
     * @param windowIsMaximized true if the window is maximized.
     */
    public static void bindStageBounds(
            final Stage stage, final String key, final String defXYWHM,
            final int defaultWidth, final int defaultHeight,
            final boolean windowIsMaximized) {
        // Stored as "x;y;w;h;maximized". Width and height are clamped to at least 50. x and y both
        // -1 mean "center on the primary screen's visual bounds".
        int[] xYWHM = getWeekIntArrayProperty(null, key, defXYWHM,5);
        int width = Math.max(50, xYWHM[2]);
        int height = Math.max(50, xYWHM[3]);
        if (xYWHM[0] == -1 && xYWHM[1] == -1) {
            stage.setX((Screen.getPrimary().getVisualBounds().getWidth() - width) / 2.0
                    + Screen.getPrimary().getVisualBounds().getMinX());
            stage.setY((Screen.getPrimary().getVisualBounds().getHeight() - height) / 2.0
                    + Screen.getPrimary().getVisualBounds().getMinY());
        } else {
            stage.setX(xYWHM[0]);
            stage.setY(xYWHM[1]);
        }
        stage.setWidth(width);
        stage.setHeight(height);
        stage.setMaximized(xYWHM[4] != 0);
        //Keep the stage on the primary monitor
        PropertyUtils.keepStageOnScreen(stage);
        xYWHM[0] = (int) stage.getX();
        xYWHM[1] = (int) stage.getY();
        xYWHM[2] = (int) stage.getWidth();
        xYWHM[3] = (int) stage.getHeight();
        xYWHM[4] = stage.isMaximized() ? 1 : 0;
        setIntArrayProperty(key, xYWHM);
        // Each listener rewrites one slot of the stored array and keeps the others.
        // setIntArrayElement is synchronized so the read-modify-write of concurrent updates does
        // not interleave.
        stage.xProperty().addListener((obs, ov, nv) -> {
            setIntArrayElement(key, defXYWHM, ((Number) nv).intValue(),0,5);
        });
        stage.yProperty().addListener((obs, ov, nv) -> {
            setIntArrayElement(key, defXYWHM, ((Number) nv).intValue(),1,5);
        });
        stage.widthProperty().addListener((obs, ov, nv) -> {
            setIntArrayElement(key, defXYWHM, ((Number) nv).intValue(),2,5);
        });
        stage.heightProperty().addListener((obs, ov, nv) -> {
            setIntArrayElement(key, defXYWHM, ((Number) nv).intValue(),3,5);
        });
        stage.maximizedProperty().addListener((obs, ov, nv) -> {
            setIntArrayElement(key, defXYWHM, nv ? 1 : 0,4,5);
        });
    }

    /**
     * Sets the size of a JFrame in a persistent fashion.
     * @param frame the JFrame.
     * @param key properties key.
     * @param defXYWHM the default x, y, width, height & maximized state, delimited by ;.
     * @param defaultWidth default width.
     * @param defaultHeight default height.
     * @param windowIsMaximized true if the window is maximized.
     */
    public static void bindFrameBounds(
            final JFrame frame, final String key, final String defXYWHM,
            final int defaultWidth, final int defaultHeight,
            final boolean windowIsMaximized) {
        int[] xyW = getWeekIntArrayProperty(null, key, defXYWHM,5);
        // The frame is clamped to at least 700 x 800. Centering example: visual width 1920 with
        // minX 0 and width 700 gives x = (1920 - 700) / 2 = 610.
        int width = Math.max(700, xyW[2]);
        int height = Math.max(800, xyW[3]);
        if (xyW[0] == -1 && xyW[1] == -1) {
            double primaryScreenWidth = Screen.getPrimary().getVisualBounds().getWidth();
            double primaryScreenHeight = Screen.getPrimary().getVisualBounds().getHeight();
            double primaryScreenMinX = Screen.getPrimary().getVisualBounds().getMinX();
            double primaryScreenMinY = Screen.getPrimary().getVisualBounds().getMinY();
            double secondaryScreenWidth = primaryScreenWidth;
            int x = (int)((secondaryScreenWidth - width) / 2 + primaryScreenMinX);
            int y = (int)((primaryScreenHeight - height) / 2 + primaryScreenMinY);
            frame.setLocation(x, y);
        } else {
            frame.setLocation(xyW[0], xyW[1]);
        }
        frame.setSize(width, height);
        if  (xyW[4] != 0) {
            frame.setExtendedState(
                    frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
        }

        //move the window back onto the primary screen if it is not visible on any screen.
        if (!AppUtils.INSTANCE.isVisibleOnAnyScreen(frame.getX(), frame.getY(),
                frame.getWidth(),
                frame.getHeight())) {
            // Runs only when no screen shows the frame. The 10-pixel slack lets an edge overhang
            // slightly before moving. Right and bottom are fixed first, then left and top. A frame
            // larger than the screen therefore ends up aligned at the left or top edge and is
            // shrunk to fit.
            if (frame.getX() + frame.getWidth() - 10 > Screen.getPrimary().getVisualBounds().getMaxX()) {
                frame.setLocation((int) (Screen.getPrimary().getVisualBounds().getMaxX() - frame.getWidth()), frame.getLocation().y);
            }
            if (frame.getY() + frame.getHeight() - 10 > Screen.getPrimary().getVisualBounds().getMaxY()) {
                frame.setLocation(frame.getLocation().x, (int) (Screen.getPrimary().getVisualBounds().getMaxY() - frame.getHeight()));
            }
            if (frame.getX() + 10 < Screen.getPrimary().getVisualBounds().getMinX()) {
                frame.setLocation((int) Screen.getPrimary().getVisualBounds().getMinX(), frame.getLocation().y);
                if (frame.getX() + frame.getWidth() - 10 > Screen.getPrimary().getVisualBounds().getMaxX()) {
                    frame.setSize((int)(Screen.getPrimary().getVisualBounds().getMaxX() - frame.getX()), frame.getHeight());
                }
            }
            if (frame.getY() + 10 < Screen.getPrimary().getVisualBounds().getMinY()) {
                frame.setLocation(frame.getLocation().x, (int) Screen.getPrimary().getVisualBounds().getMinY());
                if (frame.getY() + frame.getHeight() - 10 > Screen.getPrimary().getVisualBounds().getMaxY()) {
                    frame.setSize(frame.getWidth(), (int)(Screen.getPrimary().getVisualBounds().getMaxY() - frame.getY()));
                }
            }
        }
        xyW[0] = frame.getX();
        xyW[1] = frame.getY();
        xyW[2] = frame.getWidth();
        xyW[3] = frame.getHeight();
        xyW[4] = ((frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0) ? 1 : 0;
        setIntArrayProperty(key, xyW);
        frame.addComponentListener(new WindowStateListener(key, defXYWHM, frame));
    }

    /**
     * @param key settings key
     * @param defXYWHM default value
     * @param valueToWriteAtIndex value to write at index
     * @param index index within array
     * @param maxElementCount number of elements in array
     */
    public static synchronized void setIntArrayElement(
            final String key, final String defXYWHM, final int valueToWriteAtIndex,
            final int index, final int maxElementCount) {
        // The array is always read with length 5, so index must be between 0 and 4.
        int[] xYWHM =
                getWeekIntArrayProperty(null, key, defXYWHM, 5);
        xYWHM[index] = valueToWriteAtIndex;
        setIntArrayProperty(key, xYWHM);
    }

    /**
     * Keeps a stage on screen.
     * @param stage the stage to keep onto the primary screen.
     */
    public static void keepStageOnScreen(final Stage stage) {
        //move the stage back onto the primary screen if it is not visible on any screen.
        if (!AppUtils.INSTANCE.isVisibleOnAnyScreen(stage.getX(), stage.getY(),
                stage.getWidth(),
                stage.getHeight())) {
            // Same correction as for frames: the 10-pixel slack, right and bottom first, then left
            // and top with shrinking if the stage is still too wide or tall.
            if (stage.getX() + stage.getWidth() - 10 > Screen.getPrimary().getVisualBounds().getMaxX()) {
                stage.setX(Screen.getPrimary().getVisualBounds().getMaxX() - stage.getWidth());
            }
            if (stage.getY() + stage.getHeight() - 10 > Screen.getPrimary().getVisualBounds().getMaxY()) {
                stage.setY(Screen.getPrimary().getVisualBounds().getMaxY() - stage.getHeight());
            }
            if (stage.getX() + 10 < Screen.getPrimary().getVisualBounds().getMinX()) {
                stage.setX(Screen.getPrimary().getVisualBounds().getMinX());
                if (stage.getX() + stage.getWidth() - 10 > Screen.getPrimary().getVisualBounds().getMaxX()) {
                    stage.setWidth(Screen.getPrimary().getVisualBounds().getMaxX() - stage.getX());
                }
            }
            if (stage.getY() + 10 < Screen.getPrimary().getVisualBounds().getMinY()) {
                stage.setY(Screen.getPrimary().getVisualBounds().getMinY());
                if (stage.getY() + stage.getHeight() - 10 > Screen.getPrimary().getVisualBounds().getMaxY()) {
                    stage.setHeight(Screen.getPrimary().getVisualBounds().getMaxY() - stage.getY());
                }
            }
        }
    }

    /**
     * Keeps bounds on screen.
     * @param bounds bounds to keep on screen.
     */
    public static void keepBoundsOnScreen(final int[] bounds) {
        //move the bounds back onto the primary screen if they are not visible on any screen.
        if (!AppUtils.INSTANCE.isVisibleOnAnyScreen(bounds[0], bounds[1],
                bounds[2],
                bounds[3])) {
            // Modifies the array in place; indices are x, y, width, height. At least four elements
            // are required.
            if (bounds[0] + bounds[2] - 10 > Screen.getPrimary().getVisualBounds().getMaxX()) {
                bounds[0] = (int) (Screen.getPrimary().getVisualBounds().getMaxX() - bounds[2]);
            }
            if (bounds[1] + bounds[3] - 10 > Screen.getPrimary().getVisualBounds().getMaxY()) {
                bounds[1] = (int) (Screen.getPrimary().getVisualBounds().getMaxY() - bounds[3]);
            }
            if (bounds[0] + 10 < Screen.getPrimary().getVisualBounds().getMinX()) {
                bounds[0] = (int) Screen.getPrimary().getVisualBounds().getMinX();
                if (bounds[0] + bounds[2] - 10 > Screen.getPrimary().getVisualBounds().getMaxX()) {
                    bounds[2] = (int) (Screen.getPrimary().getVisualBounds().getMaxX() - bounds[0]);
                }
            }
            if (bounds[1] + 10 < Screen.getPrimary().getVisualBounds().getMinY()) {
                bounds[1] = (int) Screen.getPrimary().getVisualBounds().getMinY();
                if (bounds[1] + bounds[3] - 10 > Screen.getPrimary().getVisualBounds().getMaxY()) {
                    bounds[3] = (int)(Screen.getPrimary().getVisualBounds().getMaxY() - bounds[1]);
                }
            }
        }
    }

	/**
	 * Stored by ordinal wherever used through enumPreference: keep the constant order stable.
	 */
	public enum DownloadUpdatesOptions {

		ALWAYS, ASK, NEVER,

	}

	public enum EditListDefaultAlldayList {

		DEFAULT, ALWAYS_ALL_DAY, ALWAYS_TIMED,

	}

	public enum EditRecurrenceExceptionOptions {
	
		ASK, ALWAYS_SINGLE_EVENT,

	}

	public enum EmailListDesign {
	
		DEFAULT, COMPACT, NARROW,
	
		;

	}

	/**
	 * Read by ordinal from "agendaeventcolorfor", so the order of the constants is part of the
	 * stored format.
	 */
	public enum EventColorFor {
	
		TITLE, BACKGROUND, COLORDOT;

	}

	public enum GeneralLanguage {

		/**
		 * The numbers are not contiguous and differ from the ordinals: PORTUGUESE_BRAZIL has
		 * ordinal 7 but code 17. Use getAndroidLanguageCode where the code is needed.
		 */
		DEFAULT(0), ENGLISH(1), GERMAN(2), FRENCH(3), ITALIAN(4), POLISH(6), RUSSIAN(7), PORTUGUESE_BRAZIL(17), SPANISH(16),
	
		;
	
		// Android language code of this language.
		private int androidLanguageCode;

		GeneralLanguage(int androidLanguageCode) {
			this.androidLanguageCode = androidLanguageCode;
		}

		/**
		 * @return the androidLanguageCode
		 */
		public final int getAndroidLanguageCode() {
			return androidLanguageCode;
		}
	
	}

	public enum RemindersAlarmManagerType {
	
		SET, WINDOW, ALARMCLOCK, JOBSCHEDULER, SETEXACTANDIDLE;

	}

    /**
     * @param key the properties key
     * @return a property that tells whether a value is stored for the key
     */
    public static BooleanProperty hasValueProperty(final String key) {
        return new javafx.beans.property.SimpleBooleanProperty(hasProperty(key)) {
            // Only a weak reference to the refresher is registered. Holding it in a field keeps it
            // alive exactly as long as this property.
            private final Redrawable refresher = () -> set(hasProperty(key));

            {
                registerRedrawableForKeys(refresher, key);
            }
        };
    }

    /**
     * Writes the properties that were set before the database was open.
     */
    public static void save() {
        if (PropertyUtils.pendingProperties.size() > 0
                && Database.getInstance() != null) {
            //Save all pending properties.
            List<DbPropertyHolder> tmpProperties = new ArrayList<DbPropertyHolder>();
            tmpProperties.addAll(PropertyUtils.pendingProperties);
            // The queue is cleared before it is replayed. The setProperty calls below call save()
            // again and must find it empty, otherwise the recursion would never end.
            PropertyUtils.pendingProperties.clear();
            for (DbPropertyHolder dbPropertyHolder : tmpProperties) {
                PropertyUtils.setProperty(dbPropertyHolder.dbProperty.getName(),
                        dbPropertyHolder.dbProperty.getValue());
            }
        }
    }

    /** Whether the agenda shows the end times of the events while the user has not chosen ("agendaendtime"). */
    public static boolean defaultShowEndTime() {
        return true;
    }

    /** The default colour of the agenda's date of today (setting "agendawidgeta5datecolortoday"). */
    public static final int defaultAgendaTodayColor = -65536;

    /** The default background of the selected day in the month view (setting "colorbackgroundselected"). */
    public static final int defaultSelectedBackground = UiUtils.toOpaqueArgb(204, 228, 255);

    /** The default colour of the week view's headline (setting "weekcolorheadline"). */
    public static int getDefaultWeekHeadlineColor() {
        return getDefaultTextColor();
    }

    /** The default colour of the dates in the month view (setting "monthcolordate"). */
    public static int getDefaultMonthDateColor() {
        return getDefaultTextColor();
    }
}
