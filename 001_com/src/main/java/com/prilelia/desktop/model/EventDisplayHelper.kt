@file:JvmName("EventDisplayHelper")

package com.prilelia.desktop.model

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.ExchangeCategoryColors
import com.prilelia.common.json.AttachmentEntity
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.controller.drive.GoogleDriveService
import com.prilelia.desktop.foundation.AppThrowable
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.ResultSupplier
import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.AttachmentDragPreview
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.ColorEntry
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.KeywordAction
import com.prilelia.desktop.model.db.KeywordRegistry
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.db.TemplateEvent
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.CalendarEventStore
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.persistency.IntPair
import com.prilelia.desktop.view.DescriptionStyle
import com.prilelia.desktop.view.SelectableImageView
import com.prilelia.desktop.view.TextEventView
import com.prilelia.desktop.view.TextItemView
import com.prilelia.desktop.view.TextStyleOptions
import com.prilelia.desktop.view.TextTaskView
import com.prilelia.desktop.view.day.DraggableEvent
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.common.formatting.MimeTypes
import com.prilelia.common.exchange.ExchangeAttachments
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.ResourceBundle
import java.util.TimeZone
import java.util.regex.Pattern
import javafx.scene.Node
import javafx.scene.SnapshotParameters
import javafx.scene.control.ButtonType
import javafx.scene.effect.ColorAdjust
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.image.WritableImage
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javax.swing.Popup
import org.apache.commons.lang.StringUtils
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.entity.ContentType
import org.apache.http.entity.FileEntity
import unnamed.PrileLiaHelper
import app.content.UiUtils

/**
 * Display helpers for calendar events and tasks.
 */

// -------------------------------------------------------------------------
// Date / time formatting
// -------------------------------------------------------------------------

// One cached format slot per time-label style (0..16)
private val hourFormats: Array<DateFormat?> = arrayOfNulls(17)
/**
 * Minute and AM/PM formats are set only for the styles that split the time into parts. Other slots
 * stay null, which the null-safe zone updates below allow.
 */
private val minuteFormats: Array<DateFormat?> = arrayOfNulls(17)
private val amPmFormats: Array<DateFormat?> = arrayOfNulls(17)

/**
 * Format a time label for the event's start (and for some styles end) time, followed by [text].
 *
 * Returns "" for a null event and [text] unchanged for all-day events or events without a start time.
 *
 * - `rangeStart` / `rangeEnd` – displayed range; the event times are clamped to it.
 * - `padHour` – for style 0, adds a leading zero for single-digit hours.
 * - `padAlways` – not read.
 * - `style` – label style, 0..16.
 */
@Synchronized
fun formatTimeLabel(
    event: SimpleEvent?,
    dataManager: CalendarDataManager,
    rangeStart: Date?,
    rangeEnd: Date?,
    text: String,
    padHour: Boolean,
    padAlways: Boolean,
    style: Int,
): String = formatTimeByStyle(event, dataManager, rangeStart, rangeEnd, style, text, padHour, false)

@Synchronized
private fun formatTimeByStyle(
    event: SimpleEvent?,
    dataManager: CalendarDataManager,
    rangeStart: Date?,
    rangeEnd: Date?,
    style: Int,
    text: String,
    padHour: Boolean,
    padAlways: Boolean,
): String {
    // Formatters are created lazily, once per style, and reused. A style outside 0..16 throws
    // ArrayIndexOutOfBoundsException. Style 11 creates none because it only returns the text.
    if (hourFormats[style] == null) {
        when (style) {
            0, 12, 13 -> hourFormats[style] = CalendarEventStore.createTimeFormat(dataManager.getTimeZone())
            1 -> hourFormats[style] = SimpleDateFormat("h a")
            2, 9 -> hourFormats[style] = SimpleDateFormat("h")
            3, 10 -> hourFormats[style] = SimpleDateFormat("H")
            4 -> {
                minuteFormats[style] = SimpleDateFormat(":mm")
                amPmFormats[style] = SimpleDateFormat(" a")
                hourFormats[style] = SimpleDateFormat("h")
            }
            5 -> hourFormats[style] = SimpleDateFormat("h:mm")
            6, 16 -> hourFormats[style] = SimpleDateFormat("H:mm")
            7 -> {
                minuteFormats[style] = SimpleDateFormat(":mm")
                hourFormats[style] = SimpleDateFormat("h")
            }
            8 -> {
                minuteFormats[style] = SimpleDateFormat(":mm")
                hourFormats[style] = SimpleDateFormat("H")
            }
            14, 15 -> {
                minuteFormats[style] = SimpleDateFormat(":mm")
                amPmFormats[style] = SimpleDateFormat("a ")
                hourFormats[style] = SimpleDateFormat("h")
            }
            else -> {}
        }
    }
    if (event == null) return ""
    var startTime = event.startTime
    var endTime = event.endTime
    // A time label is produced only for timed events that have a start, and only when the range
    // check fails, there is no range start, or the adjusted start equals the range start. In all
    // other cases the text is returned unchanged.
    if (!event.isAllday && startTime != null &&
        (!CalendarEventStore.overlapsRange(event, rangeStart, rangeEnd) || rangeStart == null ||
            dataManager.adjustDate(startTime).equals(rangeStart))
    ) {
        // Times are clamped to the displayed range, so an event that began before the range shows
        // the range start instead.
        if (rangeStart != null && startTime.before(rangeStart)) startTime = rangeStart
        if (rangeEnd != null && endTime.after(rangeEnd)) endTime = rangeEnd
        val zone = dataManager.getTimeZone()
        // The zone is set again on every call because a cached formatter outlives any change to
        // the data manager's time zone.
        hourFormats[style]?.timeZone = zone
        minuteFormats[style]?.timeZone = zone
        amPmFormats[style]?.timeZone = zone
        var label = ""
        when (style) {
            0, 1, 2, 3, 16 -> {
                var time = hourFormats[style]!!.format(startTime)
                // Style 0 only: ':' at index 1 means a single-digit hour, so "9:30" becomes
                // "09:30".
                if (style == 0 && padHour && time.indexOf(':') == 1) time = "0$time"
                label = "$time $text"
            }
            4 -> {
                var minutes = minuteFormats[style]!!.format(startTime)
                // A whole hour drops its minutes: 9:00 AM shows as "9 AM" and 9:30 AM as "9:30
                // AM".
                if (minutes == ":00") minutes = ""
                label = hourFormats[style]!!.format(startTime) + minutes + amPmFormats[style]!!.format(startTime) + " " + text
            }
            // Every ":00" is removed, so "9:00" becomes "9", "20:00" becomes "20", and "9:30" is
            // kept.
            5, 6 -> label = StringUtils.remove(hourFormats[style]!!.format(startTime), ":00") + " " + text
            7, 8 -> {
                var startMinutes = minuteFormats[style]!!.format(startTime)
                if (startMinutes == ":00") startMinutes = ""
                val startLabel = hourFormats[style]!!.format(startTime) + startMinutes
                var endMinutes = minuteFormats[style]!!.format(endTime)
                if (endMinutes == ":00") endMinutes = ""
                val endLabel = hourFormats[style]!!.format(endTime) + endMinutes
                label = "$startLabel-$endLabel $text"
            }
            9, 10 -> label = hourFormats[style]!!.format(startTime) + "-" + hourFormats[style]!!.format(endTime) + " " + text
            11 -> label = text
            // Date equality compares milliseconds, so a zero-length event shows a single time.
            12 -> label = if (endTime.equals(startTime)) {
                hourFormats[style]!!.format(startTime) + " " + text
            } else {
                hourFormats[style]!!.format(startTime) + "-" + hourFormats[style]!!.format(endTime) + " " + text
            }
            // Spaces inside the times are removed, and the text follows the range with no
            // separator.
            13 -> label = (hourFormats[style]!!.format(startTime) + "-" + hourFormats[style]!!.format(endTime)).replace(" ", "") + text
            14 -> {
                var startMinutes = minuteFormats[style]!!.format(startTime)
                if (startMinutes == ":00") startMinutes = ""
                val startLabel = hourFormats[style]!!.format(startTime) + startMinutes +
                    amPmFormats[style]!!.format(startTime).substring(0, 1)
                var endMinutes = minuteFormats[style]!!.format(endTime)
                if (endMinutes == ":00") endMinutes = ""
                val endLabel = hourFormats[style]!!.format(endTime) + endMinutes +
                    amPmFormats[style]!!.format(endTime).substring(0, 1)
                label = "$startLabel-$endLabel $text"
            }
            15 -> {
                var startMinutes = minuteFormats[style]!!.format(startTime)
                if (startMinutes == ":00") startMinutes = ""
                val startLabel = hourFormats[style]!!.format(startTime) + startMinutes +
                    amPmFormats[style]!!.format(startTime).substring(0, 1)
                label = "$startLabel $text"
            }
            else -> {}
        }
        if (padAlways && label.indexOf(':') < 2) label = "0$label"
        return label
    }
    // All-day events, events with no start, and events failing the range condition get the text
    // without a time.
    return text
}

// -------------------------------------------------------------------------
// Event collection filtering
// -------------------------------------------------------------------------

/**
 * Return the items of [events] that are all-day items or tasks, plus the [SimpleEvent]s
 * matched by [CalendarDataManager.overlapsRange] for the given range.
 *
 * Non-[SimpleEvent] items that are not all-day are excluded.
 */
fun filterVisibleInRange(events: List<CalendarItem>, rangeStart: Date?, rangeEnd: Date?): List<CalendarItem> =
    events.filter { item ->
        item.isAlldayOrTask ||
            (item is SimpleEvent && CalendarEventStore.overlapsRange(item, rangeStart, rangeEnd))
    }

// -------------------------------------------------------------------------
// Reminder / attendee flags
// -------------------------------------------------------------------------

/**
 * Recompute and set [Event.hasReminders] and [Event.hasAttendees] from
 * the event's current reminder list and attendee list.
 */
fun updateEventFlags(event: Event, translations: ConvertTranslations?, eventStore: CalendarEventStore) {
    event.setHasReminders(event.getReminders(translations, eventStore).size > 0)
    event.setHasAttendees(hasNonOrganizerAttendees(event, translations, eventStore))
}

/**
 * Return `true` when the event has at least one attendee that is not the organizer.
 */
fun hasNonOrganizerAttendees(event: Event, translations: ConvertTranslations?, eventStore: CalendarEventStore): Boolean =
    event.getAttendees(translations, eventStore).any { it.relation != Attendee.RelationType.ORGANIZER }

// -------------------------------------------------------------------------
// Event view helpers
// -------------------------------------------------------------------------

/**
 * Description of the event's date range: weekday and date of the start (and of the end when it
 * is on another day), plus the times for events that are not all-day.
 *
 * The four boolean flags are not read.
 */
fun describeEventDateRange(
    event: SimpleEvent,
    dataManager: CalendarDataManager,
    localization: ResourceBundle,
    relative: Boolean,
    onlyDate: Boolean,
    showEnd: Boolean,
    showWeekday: Boolean,
): String {
    if (event.startTime == null || event.endTime == null) return "No time"
    val calendar = dataManager.getCalendar()
    calendar.setTime(event.startTime)
    val calendar2 = dataManager.getCalendar()
    var endTime = event.endTime
    if (event.isAllday) {
        // The all-day end is exclusive. Subtracting one second moves a midnight end back onto the
        // last day: Mon 00:00 to Tue 00:00 becomes Mon 23:59:59, a one-day event. The clamp keeps
        // a zero-length event from ending before it starts.
        endTime = Date(endTime.getTime() - 1000L)
        if (endTime.before(event.startTime)) endTime = event.startTime
    }
    calendar2.setTime(endTime)
    var ddf = dataManager.getShortDateFormat()
    val sdf = CalendarEventStore.createTimeFormat(dataManager.getTimeZone())
    val simpleDateFormat = SimpleDateFormat("EEEE")
    simpleDateFormat.timeZone = dataManager.getTimeZone()
    // relative is passed as false, so each boundary always renders as "weekday date".
    var s = formatDayLabel(ddf, simpleDateFormat, event.startTime, false, dataManager, localization, false)
    if (!event.isAllday) {
        s = "$s ${sdf.format(event.startTime)}"
    }
    var s2: String? = null
    // Same day is judged by day-of-year and year in the data manager's calendar zone.
    if (calendar[Calendar.DAY_OF_YEAR] == calendar2[Calendar.DAY_OF_YEAR] &&
        calendar[Calendar.YEAR] == calendar2[Calendar.YEAR]
    ) {
        if (!event.isAllday) {
            s2 = sdf.format(event.endTime)
        }
    } else {
        s2 = formatDayLabel(ddf, simpleDateFormat, endTime, false, dataManager, localization, false)
        if (!event.isAllday) {
            s2 = "$s2 ${sdf.format(event.endTime)}"
        }
    }
    val s3 = s + (if (s2 != null) " - $s2" else "")
    // Trimming drops whitespace and control characters at both ends.
    return s3.trim { it <= ' ' }
}

/**
 * Format a single date boundary for [describeEventDateRange]; with [relative] set,
 * today, tomorrow and yesterday get their localized labels.
 */
private fun formatDayLabel(
    ddf: DateFormat,
    sdf2: SimpleDateFormat,
    date: Date,
    relative: Boolean,
    dataManager: CalendarDataManager,
    localization: ResourceBundle,
    onlyDate: Boolean,
): String {
    if (relative) {
        if (dataManager.isToday(date)) {
            if (onlyDate) return ""
            return DateUtils.todayLabel(localization)
        }
        if (dataManager.isTomorrow(date)) return DateUtils.tomorrowLabel(localization)
        if (dataManager.isYesterday(date)) return DateUtils.yesterdayLabel(localization)
    }
    return "${sdf2.format(date)} ${ddf.format(date)}"
}

// -------------------------------------------------------------------------
// Tag / tagged-value helpers
// -------------------------------------------------------------------------

/**
 * Extract all values wrapped in `[name:value]` tags from [eventText].
 */
fun extractTaggedValues(name: String, eventText: String?): List<String> {
    val list = ArrayList<String>()
    if (eventText != null) {
        // name is inserted into the regex unescaped, so it must not contain regex metacharacters.
        // The lazy group stops at the first ']', so "[a:1][a:2]" yields "1" and "2", and a value
        // cannot contain ']'.
        val pattern = Pattern.compile("\\[$name:(.*?)\\]")
        val matcher = pattern.matcher(eventText)
        while (matcher.find()) {
            if (matcher.groupCount() == 1) list.add(matcher.group(1))
        }
    }
    return list
}

/**
 * Remove all `[name:…]` tags from [eventText].
 */
fun removeTaggedValues(name: String, eventText: String?): String? {
    // Same pattern as extractTaggedValues. Null input returns null.
    return eventText?.replace("\\[$name:(.*?)\\]".toRegex(), "")
}

// -------------------------------------------------------------------------
// Reminder helper
// -------------------------------------------------------------------------

/**
 * Convert a reminder-type integer preference ([propertyName], default 1) to a number of minutes.
 */
fun getReminderMinutes(propertyName: String, default: Int): Int {
    // The property fallback is 1, so an unset preference yields 30 minutes. The mapping is -2→5,
    // -1→10, 0→15, 1→30, 3→45, and any other value, including 2, gives 60.
    val integerProperty = PropertyUtils.getIntegerProperty(propertyName, 1).toInt()
    return when (integerProperty) {
        -2 -> 5
        -1 -> 10
        0 -> 15
        1 -> 30
        3 -> 45
        else -> 60
    }
}

// -------------------------------------------------------------------------
// Task / completion markers
// -------------------------------------------------------------------------

/**
 * Return true when the title contains a done marker (`[D]` or `[D:N]` where N is a number).
 */
fun hasDoneMarker(title: String?): Boolean {
    // StringUtils.contains is false for null, which makes the title!! below unreachable for a null
    // title. It also skips the regex when "[D:" is absent. matches() needs a whole-string match,
    // so "Buy [D:3]" is true and "[D:x]" is false.
    if (StringUtils.contains(title, "[D]")) return true
    return StringUtils.contains(title, "[D:") && title!!.matches(Regex(".*\\[D:[0-9]+].*"))
}

/**
 * Extract the number N from a `[D:N]` title tag.
 * Returns 0 when the tag is absent.
 */
fun getDoneMarkerNumber(title: String?): Int {
    if (!StringUtils.contains(title, "[D:")) return 0
    // The greedy leading ".*" makes find() capture the last [D:N] tag on the line: "[D:2] x [D:5]"
    // gives 5. A number too large for Int throws NumberFormatException.
    val pattern = Pattern.compile(".*\\[D:([0-9]+)].*")
    val matcher = pattern.matcher(title)
    if (matcher.find()) {
        return Integer.parseInt(matcher.group(1))
    }
    return 0
}

/**
 * Remove all done markers (`[D]` and `[D:N]`) from [title].
 */
fun stripDoneMarkers(title: String?): String? {
    if (title == null) return null
    // Plain "[D]" markers are removed first, then each numbered "[D:N]".
    return StringUtils.replace(title, "[D]", "").replace("\\[D:[0-9]+]".toRegex(), "")
}

/**
 * Return true when the event title contains a completed marker (`[C]`).
 */
fun hasCompletedMarker(title: String?): Boolean = StringUtils.contains(title, "[C]")

/**
 * Return true when the event title contains a floating marker (`[F]`).
 */
fun hasFloatingMarker(title: String?): Boolean = StringUtils.contains(title, "[F]")

/**
 * Remove the completed marker (`[C]`) from [title].
 */
fun stripCompletedMarker(title: String?): String? = title?.let { StringUtils.replace(it, "[C]", "") }

/**
 * Remove the floating marker (`[F]`) from [title].
 */
fun stripFloatingMarker(title: String?): String? = title?.let { StringUtils.replace(it, "[F]", "") }

/**
 * Remove the `[ ]` marker from [title].
 */
fun stripSpaceMarker(title: String?): String? = title?.let { StringUtils.replace(it, "[ ]", "") }

// -------------------------------------------------------------------------
// Display-completed-events filter
// -------------------------------------------------------------------------

/**
 * Remove completed events from [events] according to the user's `displaycompletedevents`
 * preference (default 1): when a task feature is enabled, every [SimpleEvent] with the `[C]`
 * marker is removed if the preference is 3. The list is modified in place and returned.
 */
fun removeCompletedEvents(events: MutableList<out CalendarItem>): List<CalendarItem> {
    // Completion markers are only honoured when a task feature is enabled.
    if (!isTaskFeatureEnabled()) {
        // With no task feature enabled, completion markers are ignored and the list is returned
        // untouched.
        return events
    }
    val iterator = events.iterator()
    while (iterator.hasNext()) {
        val item = iterator.next()
        if (item is SimpleEvent) {
            val event = item
            // The preference is read only for events carrying "[C]", so unmarked events are never
            // removed. The list must support removal through its iterator.
            val completedDisplay = if (isTaskFeatureEnabled() && hasCompletedMarker(event.title))
                PropertyUtils.getIntegerProperty("displaycompletedevents", 1).toInt()
            else 0
            if (completedDisplay == 3) { // 3: hide completed events
                iterator.remove()
            }
        }
    }
    return events
}

// -------------------------------------------------------------------------
// Event colors & visual rendering
// -------------------------------------------------------------------------

/**
 * Resolve the effective color integer for an event, in this order:
 *
 * 1. Calendar color
 * 2. Event-color index ([ColorCache])
 * 3. Per-event color (`_eventColor`)
 * 4. Individual color, only when [honorEventColors] is true
 * 5. Exchange category color
 * 6. Contrast enhancement
 * 7. Faded completed events, only when [considerCompleted] is true
 * 8. Free and tentative event colors
 * 9. Color for unanswered invitations (returned directly)
 * 10. Keyword-action color
 *
 * Returns black when [calendar] is null.
 */
fun getEventColor(event: SimpleEvent, honorEventColors: Boolean, calendar: com.prilelia.desktop.model.db.Calendar?, considerCompleted: Boolean): Int {
    val simpleEvent = event
    // A null calendar returns opaque black at once, before any of the other steps.
    val calendar: com.prilelia.desktop.model.db.Calendar = calendar ?: return -16777216

    // Each step below may overwrite the previous result, so a later step wins. Reordering changes
    // which source decides the color.
    var col = calendar.getColorInt()

    if (simpleEvent.eventColorIndex != null) {
        val cached: ColorEntry? = ColorCache.getInstance().getColorEntry(calendar.fkAccount, simpleEvent.eventColorIndex)
        if (cached != null) {
            col = cached.backgroundcolor
        }
    }

    if (simpleEvent.get_eventColor() != null) {
        // The per-event color is forced to full alpha.
        col = DialogUtils.toOpaqueArgb(simpleEvent.get_eventColor().toInt(), 255)
    }

    // Per-event individual color: honored only when honorEventColors=true.
    val indiv = if (honorEventColors) simpleEvent.individualColor() else null
    if (honorEventColors && indiv != null) {
        col = indiv
    }

    if (calendar.calendarType == com.prilelia.desktop.model.db.Calendar.CalendarType.EXCHANGEEWS) {
        if (simpleEvent.exchangeCategories != null && simpleEvent.exchangeCategories.length > 0) {
            // Only the first category decides the color. The range check skips codes outside the
            // palette.
            val cats = MimeTypes.splitAndDecode(simpleEvent.exchangeCategories)
            if (cats.size > 0) {
                val cat = AppUtils.findExchangeCategory(calendar.fkAccount, cats[0], ExchangeCategory.AccountType.CALENDAR)
                if (cat != null && cat.colorCode >= 0 && cat.colorCode < ExchangeCategoryColors.entries.size) {
                    col = getExchangeCategoryColor(cat)
                }
            }
        }
    }

    if (PrileLiaHelper.isGenColIntEnabled) {
        col = DialogUtils.toOpaqueArgb(col, 255)
        // Too little contrast against white: more saturation, less brightness.
        if ((PrileLiaHelper.contrastLuminance(-1) + 0.05f) / (PrileLiaHelper.contrastLuminance(col) + 0.05f) < 4f) {
            val color = DialogUtils.toColor(col)
            val hsb = doubleArrayOf(color.hue, color.saturation, color.brightness)
            // Saturation is multiplied by 1.5 and capped at 1; brightness is multiplied by 0.9.
            // Color.hsb returns an opaque color.
            hsb[1] = Math.min(1.0, hsb[1] * 1.5)
            hsb[2] *= 0.9
            col = DialogUtils.colorToInt(Color.hsb(hsb[0], hsb[1], hsb[2]))
        }
    }

    // Completed-events alpha: applied when the view requests it.
    if (considerCompleted) {
        var completedDisplay = 0
        if (considerCompleted && hasCompletedMarker(simpleEvent.title)) {
            completedDisplay = PropertyUtils.getIntegerProperty("displaycompletedevents", 1).toInt()
        }
        if (completedDisplay == 1) { // 1: show completed events faded
            // Completed events keep their RGB but get alpha 100 of 255.
            col = UiUtils.toArgb(100, UiUtils.red(col), UiUtils.green(col), col and 0xFF)
        }
    }

    // Free-event color override.
    if (isFreeEvent(simpleEvent, calendar)) {
        when (PropertyUtils.getIntegerProperty("freeeventdisplay", 0).toInt()) {
            1 -> { // Transparency for free events
                // Alpha is 255 - n × 25.5, so the default n = 6 gives 102 and n = 10 gives 0.
                val trans = (255.0 - (PropertyUtils.getIntegerProperty("freebusytransparency", 6).toInt() * 25.5)).toInt()
                col = UiUtils.toArgb(trans, UiUtils.red(col), UiUtils.green(col), col and 0xFF)
            }
            2 -> { // Special color for free events
                val rgb = PropertyUtils.getColorProperty("freeeventscolor", -12303292)
                val trans = UiUtils.alpha(col)
                // The free-event color takes its RGB from the preference but keeps the current
                // alpha, e.g. an already faded value.
                col = UiUtils.toArgb(trans, UiUtils.red(rgb), UiUtils.green(rgb), rgb and 0xFF)
            }
        }
    }

    if (simpleEvent.transparency == SimpleEvent.TransparencyType.TENTATIVE &&
        PropertyUtils.getIntegerProperty("freeeventdisplay", 0).toInt() == 2
    ) {
        // Tentative events replace the whole ARGB value, alpha included, but only when
        // freeeventdisplay is 2. The current color is the fallback.
        col = PropertyUtils.getColorProperty("tentativeeventscolor", col)
    }

    // Unanswered invitations get their own color.
    if (PrileLiaHelper.isGenSpecialColumn && Controller.controllerWindow != null &&
        Controller.controllerWindow!!.calendarData != null
    ) {
        if (simpleEvent.isUnansweredByThisUser(calendar, null, Controller.controllerWindow!!.calendarData)) {
            // An unanswered invitation returns here, so keyword-action colors never apply to it.
            return PropertyUtils.getColorProperty("genspecoluncol", -65536)
        }
    }

    // Keyword actions may override the color.
    val col2 = intArrayOf(col)
    KeywordRegistry.forEachMatch(
        KeywordAction.KEYWORD_ACTION_TYPE.KA_COLOR.ordinal,
        simpleEvent,
        ParameterIntCapture(col2),
    )

    return col2[0]
}

/**
 * Resolve the color of an Exchange category.
 *
 * When the category has a custom color it is used directly; otherwise the
 * built-in [ExchangeCategoryColors] palette is consulted (black for unknown codes).
 */
fun getExchangeCategoryColor(category: ExchangeCategory): Int {
    // A custom color takes precedence. Otherwise an index outside the palette, negative included,
    // falls back to black.
    if (category.isUseCustomColor) {
        return category.customColor
    }
    return try {
        val colors = ExchangeCategoryColors.entries[category.colorCode]
        UiUtils.toOpaqueArgb(colors.red, colors.green, colors.blue)
    } catch (e: IndexOutOfBoundsException) {
        -16777216
    }
}

/**
 * Return true when task completability is enabled (either `eventsCompleteable` or
 * `eventsFloating`), which gates all completion-related UI/logic.
 */
fun isTaskFeatureEnabled(): Boolean =
    PrileLiaHelper.isEventsCompleteable || PrileLiaHelper.isEventsFloating

/**
 * Return true when the given event can be marked completed:
 * - The event is a non-contact item (`isContact == false`).
 * - The target calendar is non-null and writable.
 * - Either `eventsCompleteable` is set and the calendar is completable (or the item is itself
 *   marked completable), or the event carries the floating marker (`[F]`).
 */
fun canCompleteEvent(event: SimpleEvent, calendar: com.prilelia.desktop.model.db.Calendar?): Boolean {
    // Read-only calendars and contacts are rejected before any feature check.
    if (calendar == null || !calendar.isWritable) return false
    val simpleEvent = event
    if (simpleEvent.isContact) return false
    // isCalendarVisible is the per-calendar completable check. An item marked completable
    // qualifies even when its calendar is not.
    if (PrileLiaHelper.isEventsCompleteable &&
        (isCalendarVisible(event.fkCalendar) || simpleEvent.isCompletable)
    ) return true
    if (StringUtils.contains(event.title, "[F]")) return true
    return false
}

/**
 * Return true when events of the calendar [calendarPk] can be completed.
 */
fun isCalendarVisible(calendarPk: Int): Boolean {
    // With allCompleteableAll every calendar qualifies. Otherwise only the listed primary keys do.
    if (!PrileLiaHelper.isEventsAllCompleteable) return false
    return PrileLiaHelper.allCompleteableAll || PrileLiaHelper.allCompleteableAllCal.contains(calendarPk)
}

// -------------------------------------------------------------------------
// Timezone formatting
// -------------------------------------------------------------------------

/**
 * Format an event's start+end dates in the given [tz].
 *
 * Thin wrapper over [formatEventTimeRangeInZones] with both zones set to [tz]
 * and `fixAgendaTimeFormat == false`.
 */
fun formatEventTimeInZone(
    event: SimpleEvent,
    dataManager: CalendarDataManager,
    translations: ConvertTranslations,
    tz: TimeZone,
    localization: ResourceBundle,
): String = formatEventTimeRangeInZones(event, dataManager, tz, tz, false, localization)

/**
 * Format the date range of an event, the start in [startZone] and the end in [endZone].
 *
 * Events ending on their start day show only the start. When `fixAgendaTimeFormat` is true
 * the time zone names are appended. All-day events get the number of days appended.
 * Returns "No time" when start or end is missing.
 */
fun formatEventTimeRangeInZones(
    event: SimpleEvent,
    dataManager: CalendarDataManager,
    startZone: TimeZone?,
    endZone: TimeZone?,
    fixAgendaTimeFormat: Boolean,
    localization: ResourceBundle,
): String {
    if (event.startTime == null || event.endTime == null) return "No time"
    val calendar = dataManager.getCalendar()
    if (startZone != null) calendar.setTimeZone(startZone)
    calendar.setTime(event.startTime)
    val calendar2 = dataManager.getCalendar()
    if (endZone != null) calendar2.setTimeZone(endZone)
    var endTime = event.endTime
    if (event.isAllday) {
        // Same exclusive-end adjustment as in describeEventDateRange.
        endTime = Date(endTime.getTime() - 1000L)
        if (endTime.before(event.startTime)) endTime = event.startTime
    }
    calendar2.setTime(endTime)
    val sdf = dataManager.getDateFormat()
    if (startZone != null) sdf.setTimeZone(startZone)
    if (DateUtils.isSameDay(calendar, calendar2)) {
        // Same day
        if (fixAgendaTimeFormat && startZone != null) {
            return "${sdf.format(event.startTime)} (${ContactTextUtils.timeZoneId(startZone)})"
        }
        return sdf.format(event.startTime)
    }
    val sdf2: DateFormat
    // A separate end formatter is used only when both zones are given and their ids differ.
    // Otherwise the start formatter is reused.
    if (startZone != null && endZone != null && !StringUtils.equals(startZone.getID(), endZone.getID())) {
        sdf2 = dataManager.getDateFormat()
        if (endZone != null) sdf2.setTimeZone(endZone)
    } else {
        sdf2 = sdf
    }
    var s: String
    if (fixAgendaTimeFormat && startZone != null && endZone != null) {
        s = "${sdf.format(event.startTime)}(${ContactTextUtils.timeZoneId(startZone)}) - " +
            "${sdf2.format(endTime)} (${ContactTextUtils.timeZoneId(endZone)})"
    } else {
        s = "${sdf.format(event.startTime)} - ${sdf2.format(endTime)}"
    }
    if (event.isAllday) {
        // All-day: append day count
        s += " (${DateUtils.daysBetween(dataManager.createCalendarAt(event.startTime), dataManager.createCalendarAt(endTime)) + 1} ${localization.getString("days")})"
    }
    return s
}

/**
 * Format event times with explicit start and end timezones, followed by the duration.
 * Returns "" for all-day events and "No time" when start or end is missing.
 */
fun formatEventTimesWithZones(
    event: SimpleEvent,
    dataManager: CalendarDataManager,
    translations: ConvertTranslations,
    startZone: TimeZone?,
    endZone: TimeZone?,
    fixAgendaTimeFormat: Boolean,
): String {
    if (event.startTime == null || event.endTime == null) return "No time"
    // "No time" is checked before the all-day case, so an all-day event with no start still
    // returns "No time".
    if (event.isAllday) return ""
    val sdf = CalendarEventStore.createTimeFormat(dataManager.getTimeZone())
    if (startZone != null) sdf.setTimeZone(startZone)
    // Kotlin's == on Date calls equals, so identical instants print a single time with no
    // duration.
    return if (event.startTime == event.endTime) {
        if (fixAgendaTimeFormat && startZone != null) {
            "${sdf.format(event.startTime)} (${ContactTextUtils.timeZoneId(startZone)})"
        } else {
            sdf.format(event.startTime)
        }
    } else {
        val sdf2: DateFormat
        if (startZone != null && endZone != null && !StringUtils.equals(startZone.getID(), endZone.getID())) {
            sdf2 = CalendarEventStore.createTimeFormat(dataManager.getTimeZone())
            sdf2.setTimeZone(endZone)
        } else {
            sdf2 = sdf
        }
        if (fixAgendaTimeFormat && startZone != null && endZone != null) {
            "${sdf.format(event.startTime)} (${ContactTextUtils.timeZoneId(startZone)}) - " +
                "${sdf2.format(event.endTime)} (${ContactTextUtils.timeZoneId(endZone)}) (" +
                formatDuration(event.startTime, event.endTime) + ")"
        } else {
            "${sdf.format(event.startTime)} - ${sdf2.format(event.endTime)} (" +
                formatDuration(event.startTime, event.endTime) + ")"
        }
    }
}

/**
 * Format event times for the given timezone (single-zone case).
 *
 * Thin wrapper over [formatEventTimesWithZones].
 */
fun formatEventTimeForZone(
    event: SimpleEvent,
    dataManager: CalendarDataManager,
    translations: ConvertTranslations,
    zone: TimeZone,
): String = formatEventTimesWithZones(event, dataManager, translations, zone, zone, false)

/**
 * Format an event-duration string like "1h 30m".
 */
fun formatDuration(start: Date, end: Date): String {
    // Seconds are truncated to whole minutes. 95 minutes gives "1h 35m" and 1500 gives "1d 1h".
    // Anything under one minute, or negative, gives "".
    var x = (end.getTime() - start.getTime()) / 1000 / 60
    val sb = StringBuilder()
    if (x >= 60 * 24) {
        sb.append("${x / 60 / 24}d")
        x %= 60 * 24
    }
    if (x >= 60) {
        if (sb.length > 0) sb.append(" ")
        sb.append("${x / 60}h")
        x %= 60
    }
    if (x > 0) {
        if (sb.length > 0) sb.append(" ")
        sb.append("$x" + "m")
    }
    return sb.toString()
}

/**
 * Determine if an event is a "free" event (transparent, not a holiday calendar).
 *
 * For [com.prilelia.desktop.model.db.Calendar.CalendarType.ANDROID] the alternate link is checked;
 * for other calendar types the idUrl is checked.
 *
 * - `event` – the event to test.
 * - `calendar` – calendar the event belongs to (may be null).
 */
fun isFreeEvent(event: SimpleEvent?, calendar: com.prilelia.desktop.model.db.Calendar?): Boolean {
    // Only transparent events can be free.
    if (event == null || event.transparency != SimpleEvent.TransparencyType.TRANSPARENT) {
        return false
    }
    // Android calendars are checked by alternate link. A null link does not contain the holiday
    // id, so such a calendar counts as free.
    if (calendar != null && calendar.calendarType == com.prilelia.desktop.model.db.Calendar.CalendarType.ANDROID) {
        val alt = calendar.alternateLink
        return !StringUtils.contains(alt, "holiday@group.v.calendar.google.com")
    }
    // Other calendar types check the id URL for the holiday-calendar id, in both raw and
    // percent-encoded form. A null calendar leaves a transparent event free.
    if (calendar != null && calendar.idurl != null &&
        (StringUtils.contains(calendar.idurl, "holiday%40group.v.calendar.google.com") ||
            StringUtils.contains(calendar.idurl, "holiday@group.v.calendar.google.com"))
    ) {
        return false
    }
    return true
}

// -------------------------------------------------------------------------
// Marks an event as completed and saves it to the local repository.
// [recurring] is not read.
fun markEventCompleted(
    dataManager: CalendarDataManager,
    event: SimpleEvent,
    completed: Boolean,
    recurring: Boolean,
    translations: ConvertTranslations,
): Event? {
    // The resolved event is assumed non-null by the !! uses below.
    var event: Event? = dataManager.resolveEvent(event)

    // Handle single occurrence for recurring events
    if (completed && event!!.isRecurring && !event!!.isCanCreateSingleRecurrenceException) {
        var cancelled = false
        if (event!!.isCanCreateDeleteSingleRecurrenceException(dataManager)) {
            try {
                dataManager.deleteSingleOccurrence(event!!, false)
            } catch (ex: AppThrowable) {
                ex.printStackTrace()
                cancelled = true
            }
        } else {
            cancelled = true
        }

        if (cancelled) {
            DialogUtils.showError(IllegalStateException("This occurrence of the recurring event could not be marked as completed."))
            return null
        }
    }

    // Create exception or work on base event
    if (event!!.isRecurring && !event!!.isRecurrenceException) {
        // The exception is created at the event's start time, so completion applies to that
        // occurrence and not to the series.
        event = Event.createRecurrenceException(event!!, event!!.startTime, dataManager, translations)
    }

    event!!.setCompleted(completed, dataManager)

    // Save the event
    dataManager.saveEvent(event!!)
    return event
}

// -------------------------------------------------------------------------
// All-day font color
// -------------------------------------------------------------------------

/** Read the user-configured all-day event font color (default white). */
fun getAlldayFontColor(): Int = PropertyUtils.getColorProperty("alldayfontcolor", -1)

// -------------------------------------------------------------------------
// Reminder time computation
// -------------------------------------------------------------------------

/**
 * Compute the effective reminder [Date] for an event.
 *
 * For all-day events the `remindersallday` time-of-day preference determines
 * the clock time (defaulting to 12:00); the date is taken from the event's start date.
 * For timed events the event's own start time is used.
 * Returns null when [event] is null.
 */
fun getReminderTime(event: SimpleEvent?, dataManager: CalendarDataManager): Date? {
    if (event == null) return null
    // Compute the effective reminder date (full date+time).
    // For all-day events: preserve the date from startTime, apply the default time-of-day
    // from the 'remindersallday' preference (defaults to 12:00).
    // For timed events: use startTime directly.
    if (event.isAllday) {
        // x is the hour and y the minute, in the data manager's calendar zone. Seconds and
        // milliseconds are zeroed so the reminder falls exactly on the minute.
        val time: IntPair = PropertyUtils.getTimeOfDayProperty("remindersallday", "12:00")
        val calendar = dataManager.getCalendar()
        calendar.setTime(event.startTime)
        calendar[Calendar.HOUR_OF_DAY] = time.x
        calendar[Calendar.MINUTE] = time.y
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.getTime()
    } else return event.startTime
}

// -------------------------------------------------------------------------
// Describe event current date/time
// -------------------------------------------------------------------------

/**
 * Format the date and/or time string of an event.
 *
 * Return:
 * - For events on a single moment or a single all-day: the time (with date when [includeDate]),
 *   the date for all-day events when [includeDate], otherwise null.
 * - Null for all-day events matching the displayed range when [includeDate] is false.
 * - Otherwise the start (with date when outside the range or all-day) and, when [includeEnd],
 *   " - " and the end.
 * - "" when the event has no start time.
 *
 * - `rangeStart` / `rangeEnd` – the displayed range (may be null).
 */
fun formatEventDescriptionTime(
    event: SimpleEvent,
    dataManager: CalendarDataManager,
    rangeStart: Date?,
    rangeEnd: Date?,
    includeDate: Boolean,
    includeEnd: Boolean,
): String? {
    // "" means no start time. null is returned below when the range already makes the time
    // obvious.
    if (event.startTime == null) return ""
    val encEnd: Date = run {
        val raw = event.endTime
        // The all-day end is exclusive, so one millisecond is taken off. This is skipped when the
        // end is not after the start, so the end never moves before the start.
        if (event.isAllday && raw.after(event.startTime)) Date(raw.getTime() - 1) else raw
    }
    val shortDtFormat = CalendarEventStore.createTimeFormat(dataManager.getTimeZone())

    if (event.startTime == event.endTime ||
        (event.isAllday && dataManager.isSameDay(event.startTime, encEnd))
    ) {
        if (event.isAllday) {
            if (includeDate) return formatDateWithWeekday(dataManager, event.startTime)
            return null
        }
        if (includeDate) {
            return "${formatDateWithWeekday(dataManager, event.startTime)} ${shortDtFormat.format(event.startTime)}"
        }
        return shortDtFormat.format(event.startTime)
    }

    // This compares the raw end, not the adjusted one, with rangeEnd.
    if (event.isAllday && dataManager.isSameDay(event.startTime, rangeStart) && dataManager.isSameDay(event.endTime, rangeEnd)
        && !includeDate
    ) {
        return null
    }

    // Start time section
    var s = if (event.isAllday) "" else shortDtFormat.format(event.startTime)
    // The date is added when either range bound is missing, when the start lies outside the range,
    // or for all-day events. For all-day events the time part is empty, so the date is followed by
    // a trailing space.
    if (rangeStart == null || rangeEnd == null || event.startTime.before(rangeStart) || event.startTime.after(rangeEnd) || event.isAllday) {
        s = "${formatDateWithWeekday(dataManager, event.startTime)} $s"
    }

    return if (includeEnd) {
        // End time section
        var s2 = if (event.isAllday) "" else shortDtFormat.format(encEnd)
        // The end date is shown only when the end falls on a different day from the start.
        if ((rangeStart == null || rangeEnd == null || event.endTime.before(rangeStart) || event.endTime.after(rangeEnd) || event.isAllday)
            && !dataManager.isSameDay(event.startTime, encEnd)
        ) {
            s2 = "${formatDateWithWeekday(dataManager, encEnd)} $s2"
        }
        "$s - $s2"
    } else {
        s
    }
}

/** Format a date as short weekday plus short date for use in [formatEventDescriptionTime]. */
fun formatDateWithWeekday(dataManager: CalendarDataManager, date: Date?): String {
    val translations = ConvertTranslations()
    return "${dataManager.createDateFormat("EEE", translations).format(date)} ${dataManager.getShortDateFormat().format(date)}"
}

// -------------------------------------------------------------------------
// Event-view icon list
// -------------------------------------------------------------------------

/**
 * Return the ordered list of icon views for an event, rendered with [adj].
 *
 * Includes (in order):
 * reminders, needs-upload, upload-error, comment, floating task marker, recurring,
 * recurrence-exception, private visibility, free transparency, tentative transparency,
 * attachments.
 */
fun getEventIcons(event: SimpleEvent, adj: ColorAdjust?): Collection<Node> {
    val list = ArrayList<Node>()
    // Icons appear in list order, so this sequence is the display order.
    if (event.isHasReminders) list.add(createIcon("icons_clock_white.png", adj))
    if (event.isNeedsUpload) list.add(createIcon("icons_cloudupload.png", adj))
    if (event.isUploadError) list.add(createIcon("icons_clouderror.png", adj))
    if (event.isHasComment) list.add(createIcon("icons_description.png", adj))
    if (StringUtils.contains(event.title, "[F]")) list.add(createIcon("icons_floating.png", adj))
    if (event.isRecurring) list.add(createIcon("icons_recurring.png", adj))
    if (event.isRecurrenceException) list.add(createIcon("icons_recurrenceexception.png", adj))
    if (event.getVisibility() == SimpleEvent.VisibilityType.PRIVATE) {
        list.add(createIcon("icons_private.png", adj))
    }
    // The free icon is left off events that span several days.
    if (event.transparency == SimpleEvent.TransparencyType.TRANSPARENT &&
        !CalendarEventStore.isSpanningDays(event)
    ) {
        list.add(createIcon("icons_free_event.png", adj))
    }
    if (event.transparency == SimpleEvent.TransparencyType.TENTATIVE) {
        list.add(createIcon("icons_tentative.png", adj))
    }
    // Either the flag or an actual attachment entry is enough.
    if (event.isHasAttachments || event.getAttachments().size > 0) {
        list.add(createIcon("icons_localattachment.png", adj))
    }
    return list
}

/**
 * Return the ordered list of icon views for a task item, rendered with [adj].
 */
fun getTaskIcons(task: GTasksTask, adj: ColorAdjust?, account: TasksAccount): Collection<Node> {
    val list = ArrayList<Node>()
    if (task.isHasReminders) list.add(createIcon("icons_clock_white.png", adj))
    // The upload icon is shown only for accounts that support upload.
    if (task.isNeedsUpload && account.isSupportsUpload) list.add(createIcon("icons_cloudupload.png", adj))
    if (task.isHasNote) list.add(createIcon("icons_description.png", adj))
    if (task.isRecurring) list.add(createIcon("icons_recurring.png", adj))
    if (task.isHasAttachments()) list.add(createIcon("icons_localattachment.png", adj))
    return list
}

// -------------------------------------------------------------------------
// Icon image loading
// -------------------------------------------------------------------------

private val darkIconCache = HashMap<String, Image>()
private val lightIconCache = HashMap<String, Image>()
private val iconImageCache = HashMap<String, Image>()

fun createIcon(iconName: String, adj: ColorAdjust?): ImageView {
    // Only the two shared effect instances use the snapshot caches. Any other adjustment, or null,
    // is applied live to a fresh view.
    when (adj) {
        DialogUtils.darkEffect -> return createDarkCachedIconView(iconName, 14)
        DialogUtils.lightEffect -> return createLightCachedIconView(iconName, 14)
        else -> return createAdjustedIcon(iconName, adj, 14)
    }
}

fun createUnadjustedIcon(iconName: String): ImageView = createAdjustedIcon(iconName, null, -1)

private fun createDarkCachedIconView(iconName: String, height: Int): ImageView {
    val image = snapshotDarkIcon(iconName, 14)
    val view = ImageView(image)
    view.fitHeight = 14.0
    view.fitWidth = 14.0
    view.isSmooth = true
    return view
}

private fun createLightCachedIconView(iconName: String, height: Int): ImageView {
    val image = snapshotLightIcon(iconName, 14)
    val view = ImageView(image)
    view.fitHeight = 14.0
    view.fitWidth = 14.0
    view.isSmooth = true
    return view
}

/**
 * The effect is baked into a bitmap once per icon and height, so every view using it shares one
 * image and none runs the effect itself. The height is part of the cache key, so other sizes are
 * cached separately.
 */
private fun snapshotDarkIcon(iconName: String, height: Int): Image {
    val cacheKey = "$iconName@$height"
    darkIconCache[cacheKey]?.let { return it }
    val image = loadIconImage(iconName)
    val view = ImageView(image)
    view.fitHeight = height.toDouble()
    view.fitWidth = height.toDouble()
    view.isSmooth = true
    view.effect = DialogUtils.darkEffect
    val parameters = SnapshotParameters()
    // A transparent fill keeps the icon's empty pixels see-through; a snapshot's default fill is
    // white.
    parameters.setFill(Color.TRANSPARENT)
    // Snapshots must be taken on the JavaFX application thread. runAndWait blocks the caller until
    // the snapshot exists, and the cache is filled inside that block.
    return DialogUtils.runAndWait(ResultSupplier<WritableImage> {
        val snapshot = view.snapshot(parameters, null)
        darkIconCache[cacheKey] = snapshot
        snapshot
    })
}

private fun snapshotLightIcon(iconName: String, height: Int): Image {
    val cacheKey = "$iconName@$height"
    lightIconCache[cacheKey]?.let { return it }
    val image = loadIconImage(iconName)
    val view = ImageView(image)
    view.fitHeight = height.toDouble()
    view.fitWidth = height.toDouble()
    view.isSmooth = true
    view.effect = DialogUtils.lightEffect
    val parameters = SnapshotParameters()
    parameters.setFill(Color.TRANSPARENT)
    return DialogUtils.runAndWait(ResultSupplier<WritableImage> {
        val snapshot = view.snapshot(parameters, null)
        lightIconCache[cacheKey] = snapshot
        snapshot
    })
}

fun createSelectableIcon(iconName: String, adj: ColorAdjust?, height: Int): SelectableImageView {
    val image = loadIconImage(iconName)
    val view = SelectableImageView(image)
    view.fitHeight = 16.0
    view.fitWidth = 16.0
    view.isSmooth = true
    return view
}

/**
 * A height of -1 (from createUnadjustedIcon) gives fit sizes of 0 or less, so the ImageView shows
 * the image at its natural size.
 */
fun createAdjustedIcon(iconName: String, adj: ColorAdjust?, height: Int): ImageView {
    val image = loadIconImage(iconName)
    val view = ImageView(image)
    view.fitHeight = height.toDouble()
    view.fitWidth = height.toDouble()
    view.isSmooth = true
    if (adj != null) {
        view.effect = adj
    }
    return view
}

/**
 * Images are cached by name only. The icon must exist under the fixed resource folder: a missing
 * resource makes getResource return null, and toString then throws. The anonymous object only
 * supplies a class loader for this top-level function.
 */
fun loadIconImage(iconName: String): Image {
    iconImageCache[iconName]?.let { return it }
    return Image(
        object {}.javaClass
            .getResource("/com/prilelia/desktop/controller/icons/$iconName")
            .toString()
    ).also {
        iconImageCache[iconName] = it
    }
}

// -------------------------------------------------------------------------
// Tagged values with trimmed leading space
// -------------------------------------------------------------------------

/**
 * Extract all tag values from an event description for the given tag name,
 * removing a single leading space from each extracted value.
 */
fun extractTrimmedTaggedValues(tag: String, eventText: String?): List<String> {
    val out = ArrayList<String>()
    if (eventText == null) return out
    val m = Pattern.compile("\\[" + tag + ":(.*?)\\]").matcher(eventText)
    while (m.find()) {
        if (m.groupCount() == 1) {
            var v = m.group(1)
            // Exactly one leading space is removed: "[a:  x]" yields " x".
            if (v.isNotEmpty() && v[0] == ' ') v = v.substring(1)
            out.add(v)
        }
    }
    return out
}

// ─────────────────────────────────────────────────────────────────────────────
// Text-view item creation
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Create a [TextItemView] for an [CalendarItem] (SimpleEvent or GTasksTask), applying all
 * display-mode context.
 *
 * Return null for item types that have no text representation.
 */
fun createTextItemView(
    item: CalendarItem,
    dataManager: CalendarDataManager,
    actions: CalendarActionsManager,
    newStartTime: Date?,
    newEndTime: Date?,
    defaultFont: Font?,
    alldayName: String,
    honorEventColors: Boolean,
    useTwoRows: Boolean,
    labelFormat: Int,
    use24Hr: Boolean,
    useAmpmPadded: Boolean,
    colorBullets: Boolean,
    i18n: ResourceBundle,
    showDescription: Boolean,
    completedPrefKey: String?,
    completedPast: Boolean,
    alldayFontColor: Color?,
    descriptionStyle: DescriptionStyle?,
    textStyleOptions: TextStyleOptions?,
    context: LayoutContext,
): TextItemView? = when (item) {
    is SimpleEvent -> {
        val view = TextEventView(
            item, dataManager, actions, honorEventColors, useTwoRows, newStartTime, newEndTime,
            false, alldayFontColor, defaultFont, alldayName,
            labelFormat, use24Hr, useAmpmPadded, colorBullets,
            i18n, showDescription, descriptionStyle, textStyleOptions, context,
        )
        // Fading applies only when a preference key is given and set to true.
        if (completedPrefKey != null && PropertyUtils.getBooleanPropertyOrDefault(completedPrefKey, false)) {
            // Past events are faded.
            val adjust = if (!item.endTime.after(dataManager.getNow()))
                // An event has passed when its end is not after now. Opacity is 1 - n × 0.1, so
                // the default 5 gives 0.5. Math.min never raises an existing lower opacity.
                1.0 - PropertyUtils.getIntegerProperty("agendafadepasttr", 5).toInt() * 0.1
            else
                1.0
            view.opacity = Math.min(view.opacity, adjust)
        }
        view
    }
    is GTasksTask -> TextTaskView(dataManager, item, actions, false, use24Hr, newStartTime, dataManager.getNetworkService().getAccountForTask(item), context)
    else -> null // no text representation for other item types
}

/** Filter a list of [CalendarItem] to only [SimpleEvent] instances. */
fun filterSimpleEvents(items: List<CalendarItem>): List<com.prilelia.desktop.model.db.SimpleEvent> =
    items.filterIsInstance<com.prilelia.desktop.model.db.SimpleEvent>()

/**
 * Apply the template folder linked to [event], creating linked sibling events
 * from the [TemplateEvent] children of the folder.
 *
 * The first [TemplateEvent] child sets the reference offset; subsequent children are placed
 * at the same relative offset from the new event's times.
 */
fun applyTemplateFolder(event: Event, dataManager: CalendarDataManager) {
    // Only folders marked for linked events create siblings.
    if (event.get_templateFolderForNewEvent() == null || !event.get_templateFolderForNewEvent().isLinkedEvents)
        return

    var rec: ParsedRecurrence? = null
    try {
        if (event.isRecurring) {
            // A parse failure leaves rec null, so the event's own times are used.
            rec = dataManager.parseRecurrence(event)
        }
    } catch (e: ParseException) {
        e.printStackTrace()
    }

    val newEventStartTimeAdjusted = DateUtils.earliestAfter(event.startTime, if (rec != null) rec!!.startDateTime else null)
    val newEventEndTimeAdjusted = DateUtils.earliestAfter(event.endTime, if (rec != null) rec!!.endDateTime else null)

    var referenceOffset: TemplateEvent? = null
    // The first TemplateEvent in child order only sets the reference and creates no event. If the
    // reference starts at 9:00, a child at 11:00, and the new event at Mon 14:00, the child lands
    // at Mon 16:00.
    for (order in TemplatesManager.getInstance().getChildOrders(event.get_templateFolderForNewEvent())) {
        if (order is TemplateEvent) {
            if (referenceOffset != null) {
                val e = Event.eventInitWithUserDataOfEvent(event, ConvertTranslations(), dataManager)

                e.startTime = newEventStartTimeAdjusted
                e.endTime = newEventEndTimeAdjusted

                order.writeDataIntoEvent(e, false, dataManager)

                // The template's absolute time is replaced by its offset from the reference, added
                // to the new event's start.
                e.startTime = Date(order.startTime.time - referenceOffset!!.startTime.time + newEventStartTimeAdjusted!!.time)
                // The duration is widened to Long before multiplying, so long durations in
                // milliseconds do not overflow Int.
                e.endTime = Date(e.startTime.time + order.durationInMinutes.toLong() * 60 * 1000)

                dataManager.saveEvent(e)
            } else {
                referenceOffset = order
            }
        }
    }
}

/** Return [items] with non-allday items first, allday/task items last. */
fun sortAlldayFirst(items: List<CalendarItem>): List<CalendarItem> {
    val alldays = items.filter { it.isAlldayOrTask }
    val nonAlldays = items.filter { !it.isAlldayOrTask }
    // Both filters keep the original order within their group.
    return nonAlldays + alldays
}

// ─────────────────────────────────────────────────────────────────────────────
// Drag-drop support
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Configure drag-drop support for a layout item view, enabling file/attachment drops.
 */
fun setupDragDrop(node: Node, itemView: DraggableEvent, context: LayoutContext) {
    node.onDragOver = javafx.event.EventHandler { event: DragEvent ->
        if (!PropertyUtils.getBooleanPropertyOrDefault("dragdrop", true)) return@EventHandler
        val preview = DragDropContainer.preview
        // && binds tighter than ||. A pending mail-attachment preview is accepted regardless of
        // the calendar; files need a calendar that supports attachments.
        if (preview is AttachmentDragPreview || event.dragboard.hasFiles() && context.database.getCalendarOf(itemView.simpleEvent).isSupportsAttachments) {
            event.acceptTransferModes(*TransferMode.ANY)
        } else {
            event.acceptTransferModes(*TransferMode.NONE)
        }
    }
    node.onDragDropped = javafx.event.EventHandler { event: DragEvent ->
        if (!PropertyUtils.getBooleanPropertyOrDefault("dragdrop", true)) return@EventHandler
        // The drop works on the stored event and checks attachment support again on its calendar.
        val e = context.database.resolveEvent(itemView.simpleEvent)
        val calendar = context.database.getCalendarByPk(e.fkCalendar)
        if (calendar.isSupportsAttachments) {
            val data = ArrayList<CacheSource>()
            val files = event.dragboard.files
            if (files != null && files.size > 0) {
                for (f in files) {
                    data.add(FileSource(f))
                }
            }

            val preview = DragDropContainer.preview
            if (preview is AttachmentDragPreview) {
                val mail: MailAttachment = preview.attachment
                data.add(BytesSource(mail.data, mail.mimeType, mail.filename))
                // The preview is cleared so the same mail attachment is not added by a later drop.
                DragDropContainer.preview = null
            }

            // With nothing to attach, no dialog is shown and the event is not consumed.
            if (data.size > 0) {
                DialogUtils.confirmEventAction(e, context.actions, context, { type ->
                    if (type == ButtonType.OK) {
                        // Upload attachments asynchronously then save event.
                        Thread {
                            // Uploads run on a background thread. Each source is saved and redrawn
                            // on its own, so one failure shows an error without stopping the
                            // others.
                            for (source in data) {
                                try {
                                    if (calendar.calendarType == com.prilelia.desktop.model.db.Calendar.CalendarType.GOOGLE) {
                                        val gds = GoogleDriveService.getInstance(
                                            ConvertTranslations(),
                                        )
                                        val entity: AttachmentEntity
                                        if (source is BytesSource) {
                                            // For a mail attachment, source.url carries the file
                                            // name and source.name the MIME type passed to
                                            // ContentType.parse.
                                            entity = gds.uploadAttachment(
                                                context.database.getAccountOfCalendar(calendar),
                                                source.url,
                                                ByteArrayEntity(source.data, ContentType.parse(source.name)),
                                                "application/binary",
                                                source.url,
                                                Collections.singletonList(calendar.displayTitle),
                                            )
                                        } else {
                                            val fis = source as FileSource
                                            entity = gds.uploadAttachment(
                                                context.database.getAccountOfCalendar(calendar),
                                                fis.file.name,
                                                FileEntity(fis.file),
                                                "application/binary",
                                                fis.file.name,
                                                Collections.singletonList(calendar.displayTitle),
                                            )
                                        }
                                        val att = Attachment(entity)
                                        e.addAttachment(att)
                                    } else if (calendar.calendarType == com.prilelia.desktop.model.db.Calendar.CalendarType.EXCHANGEEWS) {
                                        val att = Attachment()
                                        if (source is BytesSource) {
                                            // Exchange attachments are stored as a local copy, and
                                            // only the copy's file name is kept.
                                            att.fileUrl = ExchangeAttachments.saveBytes(
                                                ConvertTranslations(),
                                                source.data,
                                                "",
                                            ).name
                                            att.title = source.url
                                            att.mimeType = source.name
                                        } else {
                                            val fis = source as FileSource
                                            att.fileUrl = ExchangeAttachments.saveFileCopy(
                                                ConvertTranslations(),
                                                fis.file,
                                                "",
                                            ).name
                                            att.title = fis.file.name
                                            // A name without a dot gives an empty suffix. The MIME
                                            // type falls back to application/binary when the
                                            // lookup returns null.
                                            att.mimeType = MimeTypes.findMimeTypeForSuffix(
                                                StringUtils.substringAfterLast(fis.file.name, ".")
                                                    .lowercase(Locale.getDefault()),
                                            )
                                            if (att.mimeType == null) {
                                                att.mimeType = "application/binary"
                                            }
                                        }
                                        // The attachment is tied to the event through its primary
                                        // key.
                                        att.fkEvent = e.pk
                                        e.addAttachment(att)
                                    }
                                    context.database.saveEvent(e)
                                    context.actions.redraw()
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    DialogUtils.showError(ex)
                                }
                            }
                        }
                            .start()
                    }
                }, null, node.getScene().getWindow())

                // The drop is consumed once the confirmation is offered, whatever the user answers
                // and however the upload ends.
                event.consume()
            }
        }
    }
}

/**
 * Return whether this [SimpleEvent] is NOT a countdown event.
 */
fun isNotCountdown(event: com.prilelia.desktop.model.db.SimpleEvent): Boolean =
    !event.is_countdownevent()
