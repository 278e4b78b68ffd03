package unnamed;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * Holds the application and its main window for the tray icon, and the display preferences
 * the model reads often (loaded again by {@link #loadPreferences()} whenever a property changes),
 * plus the logging and snapshot helpers.
 */
public final class PrileLiaHelper {

	/** Google's newer calendar colors replace the classic ones ("newgcalcols"). */
	public static boolean newGCalCols;
	/** All-day events are stored in GMT ("alldaygmt"). */
	public static boolean allDayGmt;
	/** Overnight events are shown as banners ("overnightbar"). */
	public static boolean overnightBar;
	/** Events longer than a day are shown as all-day events. No setting changes it on the desktop. */
	public static boolean longEventsAsAllday;
	/** Events that cover the whole day are shown as all-day events ("fulldayallday"). */
	public static boolean rangeSpanningEventsAsAllday;
	/** Time zone chosen in the settings, empty for the computer's ("generaltimezone"). */
	public static String timeZoneId;
	/** The "now" line follows the computer's time zone. No setting changes it on the desktop. */
	public static boolean redLineUsesLocalTime;
	/** ISO week numbers ("isoweek"). */
	public static boolean isoWeek;
	/** Added to every week number shown. No setting changes it on the desktop. */
	public static int weekOffset;
	/** Event colors are intensified ("gencolint"). */
	public static boolean isGenColIntEnabled = true;
	/** Unanswered invitations get their own color ("genspecolun"). */
	public static boolean isGenSpecialColumn;
	/** Events can be completed ("eventscompleteable"). */
	public static boolean isEventsCompleteable;
	/** Floating events ("eventsfloating"). */
	public static boolean isEventsFloating = true;
	/** All events can be completed ("eventsallcompleteable"). */
	public static boolean isEventsAllCompleteable;
	/** ... in all calendars ("eventsallcompleteableall"). */
	public static boolean allCompleteableAll = true;
	/** ... else in these calendars ("eventsallcompleteableallcal"). */
	public static Set<Integer> allCompleteableAllCal = Collections.emptySet();

	private final Stage stage;

	/**
	 * @param application the running application
	 * @param stage its main window, which the tray icon shows and hides
	 */
	public PrileLiaHelper(Application application, Stage stage) {
		this.stage = stage;
	}

	public Stage getStage() {
		return stage;
	}

	/**
	 * Reads the preferences kept in the fields above.
	 */
	public static void loadPreferences() {
		newGCalCols = PropertyUtils.getBooleanPropertyOrDefault("newgcalcols", false);
		allDayGmt = PropertyUtils.getBooleanPropertyOrDefault("alldaygmt", false);
		overnightBar = PropertyUtils.getBooleanPropertyOrDefault("overnightbar", false);
		rangeSpanningEventsAsAllday = PropertyUtils.getBooleanPropertyOrDefault("fulldayallday", false);
		timeZoneId = PropertyUtils.getProperty("generaltimezone");
		isoWeek = PropertyUtils.getBooleanPropertyOrDefault("isoweek", false);
		isGenColIntEnabled = PropertyUtils.getBooleanPropertyOrDefault("gencolint", true);
		isGenSpecialColumn = PropertyUtils.getBooleanPropertyOrDefault("genspecolun", false);
		isEventsCompleteable = PropertyUtils.getBooleanPropertyOrDefault("eventscompleteable", false);
		isEventsFloating = PropertyUtils.getBooleanPropertyOrDefault("eventsfloating", true);
		isEventsAllCompleteable = PropertyUtils.getBooleanPropertyOrDefault("eventsallcompleteable", false);
		allCompleteableAll = PropertyUtils.getBooleanPropertyOrDefault("eventsallcompleteableall", true);
		allCompleteableAllCal = PropertyUtils.getIntegerSetProperty("eventsallcompleteableallcal", "");
	}

	public static void logInfo(String tag, String message) {
		Logger.getLogger(tag).info(message);
	}

	public static void logWarning(String tag, String message) {
		Logger.getLogger(tag).warning(message);
	}

	public static void printInfo(String message) {
		Logger.getGlobal().info(message);
	}

	/**
	 * Relative luminance of an ARGB color (WCAG), 0 for black to 1 for white.
	 */
	public static float contrastLuminance(int argb) {
		return (float) (0.2126 * linear((argb >> 16) & 0xFF) + 0.7152 * linear((argb >> 8) & 0xFF)
				+ 0.0722 * linear(argb & 0xFF));
	}

	private static double linear(int channel) {
		double c = channel / 255.0;
		return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
	}

	/**
	 * Image of a node for dragging, without the first {@code indent} pixels on the left.
	 */
	public static Image snapshotRegion(Node node, double indent) {
		Bounds bounds = node.getLayoutBounds();
		return snapshotRegionWidth(node, indent, bounds.getWidth());
	}

	/**
	 * Image of a node for dragging, from {@code indent} to {@code width} pixels on the left.
	 */
	public static Image snapshotRegionWidth(Node node, double indent, double width) {
		Bounds bounds = node.getLayoutBounds();
		SnapshotParameters parameters = new SnapshotParameters();
		parameters.setFill(Color.TRANSPARENT);
		parameters.setViewport(new Rectangle2D(bounds.getMinX() + indent, bounds.getMinY(),
				Math.max(1, width - indent), Math.max(1, bounds.getHeight())));
		return node.snapshot(parameters, null);
	}
}
