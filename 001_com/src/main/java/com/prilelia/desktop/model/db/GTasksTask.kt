/*
 * Persists a task as a database entity and derives its dates, reminders, recurrence, priority and
 * hierarchy from a few stored strings. The due date is stored as a yyyyMMdd string plus an
 * optional hour and minute. Reminders, recurrence rules and repeat-until dates live as bracketed
 * tags inside the note, and the priority lives as a "[n] " prefix on the name. Parsed dates and
 * the due-date label are cached in transient fields; setDueDate(String) and the hour and minute
 * setters clear those caches. Tree position, deletion and upload go through the owning GTasksList,
 * so setFkTasksList must attach that list before any method that dereferences it.
 */
package com.prilelia.desktop.model.db

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.ExchangeCategoryColors
import com.prilelia.common.exchange.json.GraphCheckListItem
import com.prilelia.common.formatting.DateContext
import com.prilelia.common.formatting.MimeTypes
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.LabeledPart
import com.prilelia.desktop.model.RecurrenceFreqType
import com.prilelia.desktop.model.TaskItem
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.CalendarEventStore
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.model.extractTaggedValues
import com.prilelia.desktop.model.removeTaggedValues
import app.content.UiUtils
import unnamed.PrileLiaHelper

import java.lang.ref.SoftReference
import java.net.URI
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashSet
import java.util.ResourceBundle
import java.util.TimeZone

import javax.annotation.Nullable
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Transient

import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.ObjectMapper
import org.jetbrains.annotations.NotNull
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.LocalDate

@Entity
open class GTasksTask : PrimaryKeyed, ExchangeCategoriesProvider, TaskItem, Cloneable {

    /**
     * Holds 0 until the database assigns a value on save. isSameAs treats any non-positive value
     * as "unsaved" and falls back to object identity.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
    @JvmField
    var pk: Int = 0

    /**
     * These two dates are kept in memory only and are reachable solely through the get_/set_
     * accessors further down.
     */
    @Transient
    private var iOSLastModified: Date? = null
    @Transient
    private var iOSCreated: Date? = null
    /**
     * Stored together with the transient taskList by setFkTasksList. After loading, taskList is
     * null until that setter runs again, and methods that use taskList!! throw until then.
     */
    private var fkTasksList: Int = 0
    /**
     * oldfkTasksList, oldPrevTaskPk and oldparentId hold a snapshot of the position fields.
     * isMoved compares against this snapshot and clearMoved refreshes it.
     */
    var oldfkTasksList: Int = 0
    @Transient
    private var taskList: GTasksList? = null
    /**
     * Holds the pk of the task placed directly before this one. createCompletedCopyIfNecessary
     * splices a copy into this chain by rewriting it.
     */
    var prevTaskPk: Int = 0
    var oldPrevTaskPk: Int = 0
    /**
     * A value of 0 means the task has no parent. getIndent and isParentOrSiblingOf stop walking up
     * the tree when they reach 0.
     */
    private var parentId: Int = 0
    var oldparentId: Int = 0
    /**
     * Set from the JSON "id" field. When present, getIntentPk prefers it over the pk.
     */
    private var identifier: String? = null
    /**
     * May start with a priority prefix such as "[3] ". getPriority, setPriority and
     * removePriorityFromString read and write this prefix.
     */
    @Lob
    @Column(columnDefinition="clob")
    private var name: String? = null
    /**
     * Carries user text plus tagged values. [r:] holds absolute reminders, [rm:] holds minutes
     * before the due time, [rr:] holds a recurrence rule and [runtil:] holds a repeat-until date.
     */
    @Lob
    @Column(columnDefinition="clob")
    private var note: String? = null
    @Lob
    @Column(columnDefinition="clob")
    private var title: String? = null
    /**
     * Expected as eight digits in yyyyMMdd order. Null or empty means the task has no due date.
     */
    private var dueDate: String? = null
    /**
     * Marks dueHour and dueMinute as meaningful. Only setDueDateFromDate with setWithTime, and
     * setHasDueTime, set it to true.
     */
    private var hasDueTime = false

    /**
     * Clearing the date-and-time cache forces getDueDateAndTimeAsDate to recompute with the new
     * hour on its next call.
     */
    var dueHour = 0
        set(dueHour) {
            field = dueHour
            cachedDueDateAndTime = null
        }
    var dueMinute = 0
        set(dueMinute) {
            field = dueMinute
            cachedDueDateAndTime = null
        }

    /**
     * Both date caches share the single cachedDueDateTimeZone key. A cached value is reused only
     * when a later call passes an equal time zone.
     */
    @Transient
    private var cachedDueDate: Date? = null
    @Transient
    private var cachedDueDateAndTime: Date? = null
    @Transient
    private var cachedDueDateTimeZone: TimeZone? = null
    /**
     * Filled by getDueDateLabel. It is cleared only when setDueDate(String) actually changes the
     * date.
     */
    @Transient
    private var cachedDueDateLabel: String? = null

    /**
     * getDtstartDateAsDate uses _cachedStartDate and _cachedStartDateTimeZone the same way the
     * due-date cache uses its zone key.
     */
    private var _cachedStartDate: Date? = null
    private var _cachedStartDateAndTime: Date? = null
    private var _cachedStartDateTimeZone: TimeZone? = null
    private var _cachedStartDateLabel: String? = null
    /**
     * Filled from the JSON "last_modified" field or by preSave with the current epoch
     * milliseconds. isTotallyEqualTo compares only this value.
     */
    var lastmodified: String? = null
    /**
     * Holds either yyyyMMdd or a yyyyMMdd'T'HHmmss'Z' stamp. getDtstartDateAsDate tries the two
     * formats in that order.
     */
    private var dtstart: String? = null
    /**
     * Taken from the first element of the JSON "list_id" array.
     */
    var sourcelist: String? = null
    private var deleted = false
    private var needsUpload = false
    private var completed = false
    private var collapsed = false
    var url: String? = null
    /**
     * Only the JSON constructor fills this list. It stays null for tasks created any other way.
     */
    @Transient
    private var childIds: MutableList<String>? = null
    /**
     * Loaded by getLinks on first use and replaced by setLinks.
     */
    @Transient
    private var cachedLinks: MutableList<GTasksTaskLink>? = null
    @Transient
    private var relatedTo: String? = null
    var labels: String? = null
    var isHtml = false
    /**
     * Holds an encoded list of category names. getColor decodes it with MimeTypes.splitAndDecode
     * and uses only the first entry.
     */
    private var exchangeCategories: String? = null
    /**
     * Holds a JSON array text that exchangeChecklistItemsAsObjects deserializes on each access.
     */
    var exchangeChecklistItems: String? = null
    /**
     * Listeners are held through SoftReference, so a listener can be collected without being
     * removed. Lookups skip entries whose get() returns null.
     */
    @Transient
    private var recurringDueDateChangedListeners: MutableSet<SoftReference<ValueProvider>>? = null

    override fun getPk(): Int {
        return pk
    }

    override fun setPk(pk: Int) {
        this.pk = pk
    }

    constructor()

    /**
     * Builds a task from a fetched JSON object. "id" is read unconditionally, while every other
     * field is copied only when its key is present. A task built this way starts with needsUpload
     * false and an empty, non-null childIds list.
     */
    constructor(node: JsonNode) {
        childIds = ArrayList()
        if (node.has("child_id")) {
            // Each element of the "child_id" array contributes its text value, in array order.
            for (child in node.get("child_id")) {
                childIds!!.add(child.textValue)
            }
        }
        identifier = node.get("id").textValue
        if (node.has("name")) {
            name = node.get("name").textValue
        }
        if (node.has("notes")) {
            note = node.get("notes").textValue
        }
        if (node.has("title")) {
            title = node.get("title").textValue
        }
        if (node.has("task_date")) {
            dueDate = node.get("task_date").textValue
        }
        if (node.has("last_modified")) {
            lastmodified = node.get("last_modified").textValue
        }
        if (node.has("deleted")) {
            deleted = node.get("deleted").booleanValue
        }
        needsUpload = false
        if (node.has("completed")) {
            completed = node.get("completed").booleanValue
        }
        if (node.has("list_id")) {
            // Only element 0 of the "list_id" array is kept.
            sourcelist = node.get("list_id").get(0).textValue
        }
    }

    override fun getFkTasksList(): Int {
        return fkTasksList
    }

    /**
     * The id and the list object are set as a pair, so the list reference always matches
     * fkTasksList. Passing null for the list leaves list-dependent methods unusable.
     */
    fun setFkTasksList(fkTasksList: Int, taskList: GTasksList?) {
        this.fkTasksList = fkTasksList
        this.taskList = taskList
    }

    override fun getParentId(): Int {
        return parentId
    }

    fun setParentId(parentId: Int) {
        this.parentId = parentId
    }

    override fun getIdentifier(): String? {
        return identifier
    }

    fun setIdentifier(identifier: String?) {
        this.identifier = identifier
    }

    override fun getIntentPk(): String {
        // Builds the key used for snoozed reminders, reminder logs and notifications. An
        // identifier "abc" gives "taskIdentifier:abc". With no identifier and pk 12 the key is
        // "taskPk: 12", including the space after the colon.
        return if (getIdentifier() != null) "taskIdentifier:" + getIdentifier() else "taskPk: " + getPk()
    }

    val isRecurring: Boolean
        get() = !StringUtils.isBlank(note) && note!!.contains("[rr:") && parseIntoRecurrenceFromNotes(null) != null

    fun advanceDueDateForRecurringTask(dateContext: DateContext, clonedTaskForRemoved: GTasksTask?): Boolean {
        // A task with no due date is never advanced. The !! means callers must only use this
        // overload for tasks whose note holds a parsable [rr:] tag.
        if (dueDate == null) return false
        return advanceDueDateForRecurringTask(dateContext, this.parseIntoRecurrenceFromNotes(dateContext)!!, clonedTaskForRemoved)
    }

    /**
     * Advances to the next date. Also marks the changed task for upload. Marks the task as completed when the until-date is reached.
     *
     * @return false if we have reached the until-date.
     */
    fun advanceDueDateForRecurringTask(dateContext: DateContext, recurrence: ParsedRecurrence, clonedTaskForRemoved: GTasksTask?): Boolean {
        // The parameter is copied to a local var because the WEEKLY branch replaces it with a
        // clone before filling in a default weekday.
        var recurrence = recurrence
        var result = true
        // The old date string is kept so it can be restored when the advanced date passes the
        // until date.
        val curDueDate = getDueDate()
        val compareCompleteDateAndSoOn: Date
        // The base date is today, adjusted by the context, for by-completion rules and the current
        // due date otherwise. A daily rule of interval 2 completed three days late therefore lands
        // two days after today when by completion, but two days after the old due date when not.
        compareCompleteDateAndSoOn = if (recurrence.is_byCompletionDate()) dateContext.adjustDate(Date()) else this.getDueDateAsDate(dateContext.timeZone)!!
        val calendar = dateContext.calendar
        calendar.setTime(compareCompleteDateAndSoOn)
        // Applying the due time here makes the advanced date carry the same hour and minute when
        // setDueDateFromDate stores the time.
        if (hasDueTime) {
            calendar[Calendar.HOUR_OF_DAY] = dueHour
            calendar[Calendar.MINUTE] = dueMinute
        }

        // A recurrence with no frequency skips every branch below and the method returns true
        // without changing anything.
        if (recurrence.getFreq() != null) {
            if (recurrence.getFreq() === RecurrenceFreqType.DAILY) {
                var interval = recurrence.getInterval()
                // Zero or negative intervals are treated as 1. This applies in every frequency
                // branch.
                if (interval <= 0) interval = 1
                calendar.add(Calendar.DATE, interval)
                // Passing isTask true shifts the [r:] reminders by the same number of days as the
                // due date.
                this.setDueDateFromDate(calendar.getTime(), true, dateContext, hasDueTime)
                completed = false
                needsUpload = true
            } else if (recurrence.getFreq() === RecurrenceFreqType.WEEKLY) {
                var interval = recurrence.getInterval()
                if (interval <= 0) interval = 1
                try {
                    recurrence = recurrence.clone() as ParsedRecurrence
                } catch (e: CloneNotSupportedException) {
                    e.printStackTrace()
                }

                // When no weekday is selected, the weekday of the base date is used, so a plain
                // weekly rule repeats on the same weekday.
                if (!recurrence.isWeekdaySelected()) {
                    when (calendar.get(Calendar.DAY_OF_WEEK)) {
                        Calendar.SUNDAY -> recurrence.setRecSunday(true)
                        Calendar.MONDAY -> recurrence.setRecMonday(true)
                        Calendar.TUESDAY -> recurrence.setRecTuesday(true)
                        Calendar.WEDNESDAY -> recurrence.setRecWednesday(true)
                        Calendar.THURSDAY -> recurrence.setRecThursday(true)
                        Calendar.FRIDAY -> recurrence.setRecFriday(true)
                        Calendar.SATURDAY -> recurrence.setRecSaturday(true)
                    }
                }

                // Walks forward one day at a time for at most 100 steps. The first time the walk
                // reaches the calendar's first day of the week, it jumps (interval − 1) more
                // weeks, and it stops at the first active weekday. With interval 2, Monday as
                // first day, a Wednesday base and only Wednesday active, the walk goes Thu, Fri,
                // Sat, Sun, reaches Monday and jumps 7 days, then goes Tue, Wed, landing 14 days
                // after the base. If nothing matches, newDate stays the base date.
                var newDate = compareCompleteDateAndSoOn
                val c2 = dateContext.calendar
                c2.setTime(compareCompleteDateAndSoOn)
                var skipped = false
                var i = 0
                while (i++ < 100) {
                    c2.add(Calendar.DATE, 1)
                    if (!skipped && c2.get(Calendar.DAY_OF_WEEK) == c2.getFirstDayOfWeek()) {
                        c2.add(Calendar.DATE, (interval - 1) * 7)
                        skipped = true
                    }
                    if (recurrence.isActiveOnWeekday(c2.get(Calendar.DAY_OF_WEEK))) {
                        newDate = c2.getTime()
                        break
                    }
                }

                this.setDueDateFromDate(newDate, true, dateContext, hasDueTime)
                completed = false
                needsUpload = true
            } else if (recurrence.getFreq() === RecurrenceFreqType.MONTHLY) {
                // The base weekday is captured before the month shift, because the nth-weekday
                // search below counts occurrences of that weekday.
                val day_of_week = calendar.get(Calendar.DAY_OF_WEEK)
                var interval = recurrence.getInterval()
                if (interval <= 0) interval = 1
                calendar.add(Calendar.MONTH, interval)
                // A positive monthWeek n stops the scan on the nth occurrence of the base weekday
                // and leaves the calendar on that day. For example, 2 with a Tuesday base gives
                // the second Tuesday. A negative value keeps the latest day in the month that is
                // either the base weekday or an active weekday, which yields the last such day.
                if (recurrence.getMonthWeek() != 0) {
                    var monthWeek = recurrence.getMonthWeek()
                    calendar[Calendar.DATE] = 1

                    var lastDate: Date? = null
                    var j = 0
                    while (j < 31) {
                        if (calendar.get(Calendar.DAY_OF_WEEK) == day_of_week) {
                            // While searching backwards, reaching a day 1 after the first step
                            // means the scan has rolled into the next month, so it stops with the
                            // previous match.
                            if (monthWeek < 0 && calendar.get(Calendar.DATE) == 1 && j > 0) {
                                break
                            } else {
                                lastDate = calendar.getTime()
                                if (monthWeek > 0) {
                                    monthWeek--
                                    if (monthWeek <= 0) {
                                        break
                                    }
                                }
                            }
                        }
                        if (calendar.get(Calendar.DATE) == 1 && j > 0 && lastDate != null && monthWeek < 0) {
                            break
                        }
                        if (monthWeek < 0 && recurrence.isActiveOnWeekday(calendar.get(Calendar.DAY_OF_WEEK))) {
                            lastDate = calendar.getTime()
                        }
                        calendar.add(Calendar.DATE, 1)
                        j++
                    }

                    // The sign is re-read from the recurrence because the local monthWeek has been
                    // counted down during the scan.
                    if (recurrence.getMonthWeek() > 0) {
                        this.setDueDateFromDate(calendar.getTime(), true, dateContext, hasDueTime)
                    } else {
                        this.setDueDateFromDate(lastDate, true, dateContext, hasDueTime)
                    }
                } else {
                    // With no week rule, the same day of month is kept interval months later.
                    // Calendar.add clamps a day that does not exist, so day 31 plus one month
                    // becomes day 30 in a 30-day month.
                    this.setDueDateFromDate(calendar.getTime(), true, dateContext, hasDueTime)
                }
                completed = false
                needsUpload = true
            } else if (recurrence.getFreq() === RecurrenceFreqType.YEARLY) {
                var interval = recurrence.getInterval()
                if (interval <= 0) interval = 1
                // Calendar.add clamps day 29 of February to day 28 in a non-leap target year.
                calendar.add(Calendar.YEAR, interval)
                this.setDueDateFromDate(calendar.getTime(), true, dateContext, hasDueTime)
                completed = false
                needsUpload = true
            }
            // The until check runs after any frequency branch. This is the only path where the
            // method itself saves the task; on the other paths the caller must persist the
            // advanced date.
            if (recurrence.getUntilDatetime() != null && this.getDueDateAsDate(calendar.getTimeZone())!!.after(recurrence.getUntilDatetime())) {
                // until date has passed
                completed = true
                needsUpload = true

                // Restoring the previous date string keeps the final occurrence as the task's due
                // date while it is marked completed.
                this.setDueDate(curDueDate)
                result = false

                // remove cloned task created when task completed
                if (clonedTaskForRemoved != null) {
                    // The copy was spliced in directly before this task through prevTaskPk.
                    // Deleting it therefore relinks this task to the copy's predecessor so the
                    // ordering chain stays intact.
                    Database.getInstance().deleteEntity(clonedTaskForRemoved)
                    this.prevTaskPk = clonedTaskForRemoved.prevTaskPk
                }

                Database.getInstance().save(this)
                dateContext.getTasksListSource().tasksChanged()
            }
        }
        return result
    }

    fun performUpload(uiUtils: UiUtils<*>, translations: ConvertTranslations, timeZone: TimeZone) {
        // Upload is handled by the owning list, so this throws when taskList is not attached.
        taskList!!.performUpload(uiUtils, translations, timeZone)
    }

    override fun getName(): String? {
        return name
    }

    override fun getDisplayTitle(dataManager: CalendarDataManager): String {
        // A null name becomes "".
        return StringUtils.defaultString(getName())
    }

    override fun getDisplayTitleWithPriority(dataManager: CalendarDataManager): String {
        // Adds "[6] " when the name has no valid [1]–[5] prefix. "Buy milk" becomes "[6] Buy
        // milk", while "[2] Buy milk" is returned unchanged.
        var result = StringUtils.defaultString(getName())
        if (result!!.length < 3 || result[0] != '[' || result[2] != ']' || result[1] < '1' || result[1] > '5') {
            result = "[6] $result"
        }
        return result
    }

    override fun isHasNote(): Boolean {
        // Reminder, recurrence and attachment tags are stripped before the blank check, so a note
        // holding only tags counts as having no note.
        return !StringUtils.isBlank(getDisplayNote())
    }

    val nameWithoutPriority: String?
        get() = removePriorityFromString(getName())

    override fun getDisplayTitleWithoutPriority(dataManager: CalendarDataManager): String? {
        return removePriorityFromString(getDisplayTitle(dataManager))
    }

    @NotNull
    private fun removePriorityFromString(result: String?): String? {
        // Strips a "[1]"–"[5]" prefix plus one following space; anything else is returned as is,
        // and null stays null. For example, "[3] Call" becomes "Call", and "[7] Call" is
        // unchanged.
        var result = result ?: return null
        if (result.length >= 3 && result[0] == '[' && result[2] == ']' && result[1] >= '1' && result[1] <= '5') {
            // first remove three characters
            result = result.substring(3)

            if (result.startsWith(" ")) {
                result = result.substring(1)
            }
        }
        return result
    }

    fun getDisplayTitleWithRTL(dataManager: CalendarDataManager): String {
        // The "usebidi" property (default false) decides whether the title is passed through
        // ContactTextUtils.fixBidiText.
        return if (PropertyUtils.getBooleanPropertyOrDefault("usebidi", false)) {
            ContactTextUtils.fixBidiText(getDisplayTitle(dataManager))!!
        } else getDisplayTitle(dataManager)

    }

    protected fun getText(dataManager: CalendarDataManager, extended: Boolean, resources: ResourceBundle): String? {
        var result = this.getDisplayTitleWithoutPriority(dataManager)
        // The extended form adds the due day in parentheses before the title. This needs the
        // "agendawidgetshowtasksduedate" property on and a due date present.
        if (extended && PropertyUtils.getBooleanPropertyOrDefault("agendawidgetshowtasksduedate", false) && this.getDueDate() != null) {
            result = "(" + CalendarDataManager.formatDayLabel(dataManager, this.getDueDateAsDate(dataManager.timeZone), resources, dataManager.shortDateFormat) + ") " + result
        }
        return result
    }

    override fun isAlldayOrTask(): Boolean {
        // Tasks are always presented as all-day items with zero duration.
        return true
    }

    override fun getDate(timeZone: TimeZone): Date? {
        return this.getDueDateAsDate(timeZone)
    }

    override fun getDuration(): Long {
        return 0
    }

    fun getPopupReminderTimes(dataManager: CalendarDataManager, localCalendar: Calendar?): List<Date>? {
        // moveMinutes false means no extra "today" reminder is added for overdue tasks.
        return this.getReminders(dataManager.timeZone, dataManager, false, localCalendar)
    }

    fun preloadFlags(translations: ConvertTranslations, dataManager: CalendarDataManager) {
    }

    fun setName(name: String?) {
        this.name = name
    }

    override fun getNote(): String? {
        return note
    }

    fun setNote(note: String?) {
        this.note = note
    }

    fun getTitle(): String? {
        return title
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    override fun getDueDate(): String? {
        return dueDate
    }

    fun setDueDate(dueDate: String?) {
        // Acts only when the value changes: null to non-null, non-null to null, or a different
        // string. Setting an equal value keeps all four caches and does not notify the list.
        if (this.dueDate == null && dueDate != null || this.dueDate != null && dueDate == null || this.dueDate != null && this.dueDate != dueDate) {
            this.dueDate = dueDate
            cachedDueDate = null
            cachedDueDateAndTime = null
            cachedDueDateTimeZone = null
            cachedDueDateLabel = null
            if (taskList != null) {
                // The owning list is told about the change only when one is attached, so a
                // detached or newly built task changes silently.
                taskList!!.dueDateModified(this)
            }
        }
    }

    override fun isDeleted(): Boolean {
        return deleted
    }

    override fun isSameAs(task2: TaskItem): Boolean {
        // Saved tasks compare by pk. Unsaved ones, with pk 0 or below, only match the very same
        // object.
        if (pk > 0) {
            return if (task2.getPk() == this.pk) true else false
        } else {
            return if (this === task2) true else false
        }
    }

    fun setDeleted(deleted: Boolean) {
        this.deleted = deleted
    }

    override fun isNeedsUpload(): Boolean {
        return needsUpload
    }

    fun setNeedsUpload(needsUpload: Boolean) {
        this.needsUpload = needsUpload
    }

    override fun isCompleted(): Boolean {
        return completed
    }

    fun setCompleted(completed: Boolean) {
        this.completed = completed
    }

    /**
     * Sets the completed status of the task and checks if it is a recurring task and then advances the due date.
     *
     *
     * If the setting that the completed tasks are to be persisted is set, then the clone of the completed task is made.
     *
     * @param completed
     * New completed status of the task.
     * @param dateContext
     * Date context, i.e. the local calendar.
     * @return False if the task is not recurring or if we have reached a repeat-until date.
     */
    fun setCompletedAndCheckRecurrence(completed: Boolean, dateContext: DateContext): Boolean {
        // completed is set first. The advance then sets it back to false for every handled
        // frequency, so a completed recurring task reopens with its next date unless the until
        // date was passed. Listeners are pruned after any advance, whatever its result.
        this.completed = completed
        var result = false
        if (completed && this.isRecurring) {
            val clonedTaskForRemoved = this.createCompletedCopyIfNecessary(dateContext)
            result = this.advanceDueDateForRecurringTask(dateContext, clonedTaskForRemoved)
            this.fireRecurringDueDateChanged()
        }

        return result
    }

    @Nullable
    fun createCompletedCopyIfNecessary(dateContext: DateContext): GTasksTask? {
        // The copy is made only when the "taskscopyrecur" property is on (default false).
        // Otherwise this returns null and nothing is saved.
        var clonedTaskForRemoved: GTasksTask? = null

        val copyCompleted = PropertyUtils.getBooleanPropertyOrDefault("taskscopyrecur", false)
        if (copyCompleted) {
            // make copy of current task
            clonedTaskForRemoved = GTasksTask()
            // This Date overload saves the copy right away, before the other fields are filled in;
            // the later save stores the rest. The copy's due date is the context's adjusted "now".
            clonedTaskForRemoved.setDueDate(dateContext.adjustDate(dateContext.now))
            clonedTaskForRemoved.setName(getName())
            // The copy keeps the note without [rr:] and [runtil:] tags, so it does not recur
            // itself. Trailing spaces and newlines left behind are trimmed.
            var newNote = removeTaggedValues("runtil", removeTaggedValues("rr", getNote()))
            newNote = newNote?.replace("[ \n]+$".toRegex(), "")
            clonedTaskForRemoved.setNote(newNote)
            clonedTaskForRemoved.setCompleted(true)
            clonedTaskForRemoved.setParentId(this.getParentId())
            clonedTaskForRemoved.setFkTasksList(this.getFkTasksList(), dateContext.getTasksListSource().getTasksList(this.getFkTasksList()))
            clonedTaskForRemoved.setNeedsUpload(true)
            // The copy takes over this task's predecessor. Then this task points at the copy,
            // which places the copy directly before it. The copy must be saved first so getPk
            // returns the assigned key.
            clonedTaskForRemoved.prevTaskPk = this.prevTaskPk
            Database.getInstance().save(clonedTaskForRemoved)

            this.prevTaskPk = clonedTaskForRemoved.getPk()
            Database.getInstance().save(this)
            dateContext.getTasksListSource().tasksChanged()
        }
        return clonedTaskForRemoved
    }

    override fun getIndent(): Int {
        // Counts ancestors by looking each parent up in the owning list. For a chain C→B→A with
        // A's parentId 0, C gets indent 2. The walk stops early on a parent that cannot be found,
        // which is still counted, or on a task that is its own parent.
        var result = 0
        var currentParentId = this.getParentId()
        while (currentParentId != 0) {
            result++
            val task = taskList!!.getTaskWithPk(currentParentId)
            if (task == null || currentParentId == task.getParentId()) {
                break
            }
            currentParentId = task.getParentId()
        }
        return result
    }

    override fun setCompletedAndPerformUpload(completed: Boolean, uiUtils: UiUtils<*>, translations: ConvertTranslations, dataManager: CalendarDataManager, moveDone: Boolean) {
        // The list performs the completion and upload. Completion then also drops snoozed
        // reminders, logs the removal and clears the notification, all keyed by getIntentPk.
        taskList!!.setCompletedAndPerformUpload(this, completed, uiUtils, translations, dataManager, moveDone)

        if (completed) {
            Database.getInstance().deleteWhere("eventPk=?", SnoozedReminder::class.java, Collections.singletonList(getIntentPk()))
            Database.getInstance().save(ReminderLog(ReminderLog.ReminderLogType.SNOOZE_REMOVE, getIntentPk(), "Removed snoozed reminder", Date(), null, 0))
            dataManager.notificationsManager.removeNotification(getIntentPk())
        }
    }

    fun moveTaskToTopOfList(destTaskList: GTasksList) {
        // A null predecessor and parent 0 signal the listener to place the task at the top level
        // of the destination list.
        taskList!!.get_googleTasksManager().getUpdateListener().onTaskChanged(this, null, 0, taskList, destTaskList, false)
    }

    fun moveTaskBehindTask(certifiedPredecessor: TaskItem?, newParentId: Int, oldTaskList: GTasksList?, newTaskList: GTasksList?) {
        // Only GTasksTask predecessors are passed on; any other TaskItem leaves the task where it
        // is.
        if (certifiedPredecessor is GTasksTask) {
            taskList!!.get_googleTasksManager().getUpdateListener().onTaskChanged(this, certifiedPredecessor, newParentId, oldTaskList, newTaskList, false)
        }
    }

    fun delete() {
        // Soft-deletes the task: it is flagged, marked for upload and saved, not removed from the
        // database here. A task already flagged deleted is left alone.
        if (!this.isDeleted()) {
            this.setDeleted(true)
            this.setNeedsUpload(true)
            Database.getInstance().save(this)

            // Each task the list reports as a child of this one is flagged and saved the same way
            // before the list drops deleted entries.
            for (child in taskList!!.getArrayWithChildrenOf(this)) {
                child.setDeleted(true)
                child.setNeedsUpload(true)
                Database.getInstance().save(child)
            }

            taskList!!.removeDeleted()
        }
    }

    fun setDueDate(dueDate: Date?) {
        // Passes no context, so reminders are not moved, the due time is untouched and the date is
        // formatted in the JVM default time zone. Unlike the other setters, this one also marks
        // the task for upload and saves it.
        this.setDueDateFromDate(dueDate, false)
        this.setNeedsUpload(true)
        Database.getInstance().save(this)
    }

    /**
     * Creates a copy of this task with the given due date, saves it and adds it to the top of the task list.
     *
     * @param dueDate
     * Due date of the copy.
     */
    fun createCopyForDueDate(dueDate: Date) {
        // The copy gets no parent and no reminder shifting, and its date is formatted in the
        // default time zone. It is saved before being handed to the list.
        val task = GTasksTask()
        task.setName(this.getName())
        task.setNote(this.getNote())
        task.setTitle(this.getTitle())
        task.setFkTasksList(this.getFkTasksList(), this.taskList)
        task.setDueDateFromDate(dueDate, false)
        task.setNeedsUpload(true)
        Database.getInstance().save(task)

        val newList = ArrayList<GTasksTask>()
        newList.add(task)

        this.taskList!!.addTasksToTop(newList)
    }

    fun getParent(): GTasksTask? {
        // Looks up parentId in the owning list. What comes back for a top-level task with parentId
        // 0 is up to that list.
        return taskList!!.getTaskWithPk(this.getParentId())
    }

    fun get_childIds(): List<String>? {
        return childIds
    }

    fun isMoved(): Boolean {
        // Reports a move when any of predecessor, parent or list differs from the snapshot. Call
        // clearMoved once the move is handled so this returns false until the next change.
        return if (prevTaskPk == oldPrevTaskPk && oldparentId == parentId && oldfkTasksList == fkTasksList) false else true
    }

    fun clearMoved() {
        oldPrevTaskPk = prevTaskPk
        oldparentId = parentId
        oldfkTasksList = fkTasksList
    }

    override fun getDueDateLabel(dataManager: CalendarDataManager): String? {
        // A cached label is returned regardless of the zone or format passed later. Only a
        // due-date string change clears it.
        if (cachedDueDateLabel != null) {
            return cachedDueDateLabel
        }

        val dueDate = this.getDueDateAndTimeAsDate(dataManager.timeZone)
        // No due date yields "", and this empty result is not cached.
        if (dueDate == null) {
            return ""
        } else if (hasDueTime) {
            val dateFormat = dataManager.shortDateFormat
            val timeFormat = CalendarEventStore.createTimeFormat(dataManager.timeZone)
            // With a due time the label is the short date, a space and the time, both in the data
            // manager's zone.
            cachedDueDateLabel = dateFormat.format(dueDate) + " " + timeFormat.format(dueDate)
        } else {
            cachedDueDateLabel = dataManager.shortDateFormat.format(dueDate)
        }
        return cachedDueDateLabel
    }

    fun getDueDateAsLocalDate(): LocalDate? {
        // Reads characters 0–3 as the year, 4–5 as the month and 6–7 as the day. A non-empty
        // string shorter than eight characters throws.
        if (dueDate == null || dueDate!!.length == 0) {
            return null
        } else {
            return LocalDate(Integer.parseInt(dueDate!!.substring(0, 4)), Integer.parseInt(dueDate!!.substring(4, 6)), Integer.parseInt(dueDate!!.substring(6, 8)))
        }
    }

    override fun getDueDateAsDate(timeZone: TimeZone): Date? {
        if (dueDate == null || dueDate!!.length == 0) {
            return null
        } else {
            // The cached value is reused only for an equal zone. Otherwise the string is parsed as
            // midnight in the requested zone.
            if (cachedDueDate != null && cachedDueDateTimeZone != null) {
                if (timeZone == cachedDueDateTimeZone) {
                    return cachedDueDate
                }
            }

            val gmtDateFormat = SimpleDateFormat("yyyyMMdd")
            gmtDateFormat.timeZone = timeZone
            try {
                cachedDueDate = gmtDateFormat.parse(dueDate)
                cachedDueDateTimeZone = timeZone
            } catch (e: ParseException) {
                // On a parse failure the exception is printed and cachedDueDate is returned as it
                // stands.
                e.printStackTrace()
            }

            return cachedDueDate
        }
    }

    override fun getDueDateAndTimeAsDate(timeZone: TimeZone): Date? {
        if (dueDate == null || dueDate!!.length == 0) {
            return null
        } else {
            // This follows the same scheme as getDueDateAsDate, but afterwards sets dueHour and
            // dueMinute in the requested zone. The hour and minute apply even when hasDueTime is
            // false, in which case both are normally 0.
            if (cachedDueDateAndTime != null && cachedDueDateTimeZone != null) {
                if (timeZone == cachedDueDateTimeZone) {
                    return cachedDueDateAndTime
                }
            }

            val gmtDateFormat = SimpleDateFormat("yyyyMMdd")
            gmtDateFormat.timeZone = timeZone
            try {
                val date = gmtDateFormat.parse(dueDate)
                val c = GregorianCalendar()
                c.timeZone = timeZone
                c.time = date
                c[Calendar.HOUR_OF_DAY] = dueHour
                c[Calendar.MINUTE] = dueMinute
                cachedDueDateAndTime = c.time
                cachedDueDateTimeZone = timeZone
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return cachedDueDateAndTime
        }
    }

    /**
     * Computes the date for when the task starts.
     *
     * @param timeZone
     * Time zone of the start date.
     * @return Date of when the task starts or null if it was not set.
     */
    fun getDtstartDateAsDate(timeZone: TimeZone): Date? {
        if (dtstart == null || dtstart!!.length == 0) {
            return null
        } else {
            // Reuses the parsed start date when the zone matches, as the due-date cache does.
            if (_cachedStartDate != null && _cachedStartDateTimeZone != null) {
                if (timeZone == _cachedStartDateTimeZone) {
                    return _cachedStartDate
                }
            }

            val gmtDateFormat = SimpleDateFormat("yyyyMMdd")
            gmtDateFormat.timeZone = timeZone
            run {
                try {
                    // The plain yyyyMMdd format is tried first. The timestamp format is only
                    // attempted if that parse throws.
                    _cachedStartDate = gmtDateFormat.parse(dtstart)
                    _cachedStartDateTimeZone = timeZone
                } catch (e: ParseException) {
                    e.printStackTrace()

                    try {
                        val formatStartExchange = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'")
                        _cachedStartDate = formatStartExchange.parse(dtstart)
                        _cachedStartDateTimeZone = timeZone
                    } catch (e1: ParseException) {
                        e1.printStackTrace()
                    }

                }

            }

            return _cachedStartDate
        }
    }

    @Nullable
    override fun getReminders(timeZone: TimeZone, dateContext: DateContext, moveMinutes: Boolean, localCalendar: Calendar?): List<Date>? {
        // Converts each raw reminder to its absolute time. The result is null, not empty, when the
        // note has no reminder tags.
        val result = ArrayList<Date>()
        val reminders = this.getRawReminders(timeZone, dateContext, moveMinutes, localCalendar) ?: return null
        for (r in reminders) {
            result.add(r.getAbsoluteTime())
        }

        return result
    }

    @Nullable
    fun getRawReminders(timeZone: TimeZone, dateContext: DateContext, moveMinutes: Boolean, localCalendar: Calendar?): MutableList<Reminder>? {
        var reminders: MutableList<Reminder>? = null
        // A list is created only when the note mentions "[r:" or "[rm:". The [r:] reminders are
        // added first and the [rm:] ones last; setDueDateFromDate relies on that order to tell
        // them apart.
        if (note != null && (note!!.contains("[r:") || note!!.contains("[rm:"))) {
            reminders = ArrayList()

            val values = extractTaggedValues("r", note)
            val formatInGMT = SimpleDateFormat()
            formatInGMT.timeZone = timeZone
            val shortDateFormat = dateContext.shortDateFormat
            val timeFormat = dateContext.getTimeFormat()
            val timeZoneGMT = LabeledPart.parseTimeZone("utc")
            timeFormat.timeZone = timeZoneGMT
            val fmtTimeInGMT = SimpleDateFormat("H:mm")
            fmtTimeInGMT.timeZone = timeZoneGMT
            val c = GregorianCalendar(timeZoneGMT)
            for (currentReminderTime in values) {
                var stringNow: String = currentReminderTime
                // Normalizes input text: "9h30" becomes "9:30" when there is no colon, and the
                // dotted a.m./p.m. spellings become AM/PM so the time formats can read them.
                if (!stringNow.contains(":") && stringNow.contains("h")) {
                    stringNow = stringNow.replace('h', ':')
                }
                stringNow = StringUtils.replace(stringNow, "a.m.", "AM")
                stringNow = StringUtils.replace(stringNow, "A.M.", "AM")
                stringNow = StringUtils.replace(stringNow, "p.m.", "PM")
                stringNow = StringUtils.replace(stringNow, "P.M.", "PM")

                try {
                    try {
                        // The first attempt uses SimpleDateFormat's default pattern, which is the
                        // same form getStringForReminders writes for reminders not on the due day,
                        // so those values round-trip here.
                        val date = formatInGMT.parse(stringNow)
                        c.timeZone = timeZone
                        c.time = date
                    } catch (e: ParseException) {
                        try {
                            // The later attempts read a time only, via the context time format and
                            // then "H:mm", both in UTC.
                            val date = timeFormat.parse(stringNow)
                            c.timeZone = timeZoneGMT
                            c.time = date
                        } catch (e2: ParseException) {
                            try {
                                val date = fmtTimeInGMT.parse(stringNow)
                                c.timeZone = timeZoneGMT
                                c.time = date
                            } catch (e3_1: ParseException) {
                                try {
                                    // This handles a "date time;..." form: the date part is parsed
                                    // leniently with the short date format and the time part with
                                    // the time format.
                                    val datePart = StringUtils.substringBefore(stringNow, " ")
                                    val afterDate = StringUtils.substringAfter(stringNow, " ")
                                    val timePart = StringUtils.substringBefore(afterDate, ";")

                                    val day = ContactTextUtils.parseDateLenient(datePart, shortDateFormat)
                                    c.timeZone = timeZone
                                    c.time = day

                                    val timeOfDay = GregorianCalendar(timeZoneGMT)
                                    timeOfDay.time = timeFormat.parse(timePart)
                                    c[Calendar.HOUR_OF_DAY] = timeOfDay[Calendar.HOUR_OF_DAY]
                                    c[Calendar.MINUTE] = timeOfDay[Calendar.MINUTE]
                                } catch (e3: ParseException) {
                                    if (stringNow.contains(",")) {
                                        // Add the time to the date
                                        val parts = stringNow.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                                        if (parts.size != 2) {
                                            throw e3
                                        }
                                        // This handles a "date,time" form. The time's epoch
                                        // milliseconds are added to the date, which works because
                                        // a time-only parse yields an offset from the epoch day.
                                        val dDate = shortDateFormat.parse(parts[0])
                                        val dTime = timeFormat.parse(parts[1].trim { it <= ' ' })
                                        val dateTime = Date(dDate.time + dTime.time)
                                        c.timeZone = timeZone
                                        c.time = dateTime
                                    } else {
                                        throw e3
                                    }
                                }

                            }

                        }

                        // Every fallback path ends here, so when the task has a due date the
                        // parsed time is placed on the due date's day. An extra reminder on today
                        // may also be added before the main one.
                        addReminderForCurrentDay(timeZone, moveMinutes, localCalendar, reminders, c)
                    }

                    reminders.add(Reminder(c.time))
                } catch (e: ParseException) {
                    // A reminder no format can read is reported on standard error and skipped; the
                    // others are still collected.
                    System.err.println(e.getLocalizedMessage())
                }

            }

            // A list of all reminders in minutes before due date
            val values2 = extractTaggedValues("rm", note)
            // Minute reminders need a due date. They are measured back from the due date and time,
            // so [rm:15] on a task due 10:00 gives 9:45. Without a due date they are ignored.
            val dueDate = this.getDueDateAndTimeAsDate(timeZone)
            if (dueDate != null) {
                for (r in values2) {
                    val minutes = Integer.parseInt(r)
                    val dateItem = Date(dueDate.time - minutes * 60L * 1000)
                    c.timeZone = timeZone
                    c.time = dateItem

                    reminders.add(Reminder(minutes, c.time))
                }
            }
        }

        return reminders
    }

    protected fun addReminderForCurrentDay(timeZone: TimeZone, moveMinutes: Boolean, localCalendar: Calendar?, reminders: MutableList<Reminder>, c: Calendar) {
        // Keeps the time in c but moves it to the due date's year, month and day. A task with no
        // due date leaves c unchanged.
        if (this.getDueDate() != null) {
            val dcGMT = GregorianCalendar(timeZone)
            dcGMT.time = this.getDueDateAsDate(timeZone)
            // use the day of the due date, keep the time
            c[dcGMT.get(Calendar.YEAR), dcGMT.get(Calendar.MONTH)] = dcGMT.get(Calendar.DATE)
            c.timeZone = timeZone

            // An extra reminder on today's date, at the same time, is added only when all of these
            // hold: moveMinutes is set, the task is not completed, localCalendar is given, both
            // "tasksoverduetoday" and "tasksoverduereminders" are on, and the due day is earlier
            // than and not the same day as localCalendar.
            if (moveMinutes && !isCompleted() && localCalendar != null && PropertyUtils.getBooleanPropertyOrDefault("tasksoverduetoday", false) && dcGMT.time.before(localCalendar.time) && PropertyUtils.getBooleanPropertyOrDefault("tasksoverduereminders", false) && (localCalendar.get(Calendar.DATE) != dcGMT.get(Calendar.DATE) || localCalendar.get(Calendar.MONTH) != dcGMT.get(Calendar.MONTH) || localCalendar.get(Calendar.YEAR) != dcGMT.get(Calendar.YEAR))) {
                // add reminder to current day
                val today = c.clone() as Calendar
                today.set(localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DATE))
                reminders.add(Reminder(today.time))
            }
        }
    }

    fun addReminder(reminder: Reminder, dateContext: DateContext) {
        // The new tag is appended on its own line unless the note is blank. The note is updated in
        // memory only and is not saved here.
        var newNote = StringUtils.defaultString(getNote())
        if (!StringUtils.isBlank(newNote)) {
            newNote += "\n"
        }

        if (reminder.getAbsoluteTime() != null) {
            val calendar = dateContext.calendar

            // With a due date, the calendar is set to that day and withTime is true. An absolute
            // reminder on the due day is then written as a time only, and any other day as a full
            // date and time.
            val hasDueDate = if (getDueDate() != null) true else false
            if (hasDueDate) {
                calendar.time = getDueDateAsDate(dateContext.timeZone)
            }

            newNote += getStringForReminders(dateContext, Collections.singletonList<Date>(reminder.getAbsoluteTime()), calendar, hasDueDate)
        } else if (reminder.getInMinutes() != 0) {
            // A relative reminder is stored as minutes, such as "[rm:30]". A reminder with neither
            // an absolute time nor minutes adds only the separating newline.
            newNote += "[rm:" + reminder.getInMinutes().toString() + "]"
        }

        this.setNote(newNote)
    }

    override fun getColor(): Int {
        // A task with no attached list gets color 0.
        if (taskList != null) {
            var result = taskList!!.getColor()

            // Check if there is a color specified for one category
            if (!StringUtils.isEmpty(exchangeCategories)) {
                // Only the first category counts. Its custom color wins; otherwise its color code
                // is used as an index into ExchangeCategoryColors when in range, else the list
                // color remains.
                val categories = MimeTypes.splitAndDecode(getExchangeCategories())
                if (categories.size > 0) {
                    val accountId = taskList!!.getFkAccount()
                    val category = categories[0]
                    // check if there is a category color for the value
                    val ec = AppUtils.findExchangeCategory(accountId, category, ExchangeCategory.AccountType.TASKS)
                    if (ec != null) {
                        if (ec.isUseCustomColor()) {
                            result = ec.getCustomColor()
                        } else if (ec.getColorCode() >= 0 && ec.getColorCode() < ExchangeCategoryColors.values().size) {
                            val ecc = ExchangeCategoryColors.values()[ec.getColorCode()]
                            result = UiUtils.toOpaqueArgb(ecc.red, ecc.green, ecc.blue)
                        }
                    }
                }
            }

            return result
        } else {
            return 0
        }
    }

    /**
     * Sets the due date without moving the reminders in the notes.
     *
     * @param c
     * Date to use as due date. If the date is null, both due date and time will be reset (i.e., made empty).
     * @param isTask
     * Whether the time of the date is also set as due time.
     */
    fun setDueDateFromDate(c: Date?, isTask: Boolean) {
        // Passes no context and no reminder shifting. The second argument becomes setWithTime.
        this.setDueDateFromDate(c, false, null, isTask)
    }

    /**
     * Sets the due date from a date, formatted in the GMT time zone.
     *
     * @param gmtDate
     * Date to set.
     */
    fun setDueDateFromGMTDate(gmtDate: Date) {
        // Formats in GMT and goes through setDueDate(String), so the due time, the upload flag and
        // the database are not touched.
        val gmtDateFormat = SimpleDateFormat("yyyyMMdd")
        gmtDateFormat.timeZone = LabeledPart.parseTimeZone("gmt")
        this.setDueDate(gmtDateFormat.format(gmtDate))
    }

    /**
     * Sets the due date and the time.
     *
     * @param c
     * Date to use as due date. If the date is null, both due date and time will be reset (i.e., made empty).
     * @param isTask
     * Whether the reminders in the notes are moved along with the due date.
     * @param dateContext
     * Context whose time zone is used; if null, the default time zone is used.
     * @param setWithTime
     * Whether the time of the date is also set as due time.
     */
    fun setDueDateFromDate(c: Date?, isTask: Boolean, dateContext: DateContext?, setWithTime: Boolean) {
        // A null date clears the date string, hasDueTime, dueHour and dueMinute together.
        if (c == null) {
            this.setDueDate(null as String?)
            hasDueTime = false
            this.dueHour = 0
            this.dueMinute = 0
        } else {
            // Adapt the reminders in the body of the task
            if (isTask && !StringUtils.isBlank(getDueDate())) {
                // Find the day difference (to move the reminders by this value)
                val formatDueDate = this.getDueDateAsDate(dateContext!!.timeZone)
                val dtDueDate = DateTime(formatDueDate!!.time, DateTimeZone.forTimeZone(dateContext.timeZone))
                val dtNewDueDate = DateTime(c.time, DateTimeZone.forTimeZone(dateContext.timeZone))
                // Joda counts whole days between old and new due dates in the context zone. Moving
                // a task two days later moves a 9:00 reminder on the old due day to 9:00 two days
                // later.
                val days = Days.daysBetween(dtDueDate, dtNewDueDate).getDays()

                // Get all reminders, but take the exact times
                val reminderValues = this.getReminders(dateContext.timeZone, dateContext, false, null)
                if (reminderValues != null) {
                    // Remove all reminders and add the new ones
                    val newNote = removeTaggedValues("r", getNote())

                    // Add all the reminders after adaption
                    val reminderValuesAfterReschedule = ArrayList<Date>()
                    // getReminders returns [r:] entries first and [rm:] entries last. Dropping as
                    // many trailing items as there are [rm:] tags keeps only the absolute
                    // reminders; the [rm:] tags stay in the note unchanged.
                    for (currentReminder in reminderValues.subList(0, reminderValues.size - extractTaggedValues("rm", getNote()).size)) {
                        reminderValuesAfterReschedule.add(dateContext.addDays(days, currentReminder))
                    }

                    // Add new reminders for the task.
                    val calendar = dateContext.calendar
                    calendar.setTime(c)
                    // Uses the new date as the reference day, so reminders that now fall on the
                    // due day are written as a time only.
                    val reminderString = getStringForReminders(dateContext, reminderValuesAfterReschedule, calendar, true)
                    // When no absolute reminders remain, the note is left unchanged, including its
                    // old [r:] tags.
                    if (!StringUtils.isBlank(reminderString)) {
                        this.setNote(newNote + "\n" + reminderString)
                    }
                }
            }

            // Set the new due date.
            val simpleTimeFormat = SimpleDateFormat("yyyyMMdd")
            // Without a context, the date is formatted in the JVM default time zone.
            if (dateContext != null) {
                simpleTimeFormat.timeZone = dateContext.timeZone
            }
            this.setDueDate(simpleTimeFormat.format(c))
            // setWithTime needs a dateContext. When it is false, hasDueTime, dueHour and dueMinute
            // keep their previous values.
            if (setWithTime) {
                val local = dateContext!!.calendar
                local.time = c
                hasDueTime = true
                this.dueHour = local[Calendar.HOUR_OF_DAY]
                this.dueMinute = local[Calendar.MINUTE]
            }
        }
    }

    fun get_thistaskslist(): GTasksList? {
        return taskList
    }

    fun isTotallyEqualTo(fetchedTask: GTasksTask): Boolean {
        // Logs both timestamps, then treats the tasks as equal exactly when their lastmodified
        // strings match, including when both are null.
        PrileLiaHelper.logInfo("PrileLia", "Task last modified: " + lastmodified + ", " + fetchedTask.lastmodified + ", " + fetchedTask.getTitle())
        return if (StringUtils.equals(lastmodified, fetchedTask.lastmodified)) true else false
    }

    // Called before saving
    fun preSave() {
        // Stamps the current epoch milliseconds as a decimal string. isTotallyEqualTo compares
        // that string.
        this.lastmodified = java.lang.Long.toString(Date().time)
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // Object.clone makes a shallow copy, so the clone shares the list reference, the cached
        // dates, the cached links and the listener set with this task.
        return super.clone()
    }

    /**
     * Parses into a recurrence structure.
     *
     * @param dateContext
     * Context in which the date should be parsed, necessary for repeat-until tags.
     * @return Parsed recurrence structure, null if none specified.
     */
    fun parseIntoRecurrenceFromNotes(dateContext: DateContext?): ParsedRecurrence? {
        var recurrence: ParsedRecurrence? = null
        // Each [rr:] value is read as "interval;freq;byCompletion[;…]". For example,
        // "2;W;0;1010100" means every 2 weeks, from the due date, on Monday, Wednesday and Friday.
        // "1;M;0;-1" means monthly on the last occurrence of the due date's weekday.
        if (!StringUtils.isBlank(note) && note!!.contains("[rr:")) {
            val rr = extractTaggedValues("rr", note)
            // only the first parsable recurrence is used
            for (r in rr) {
                try {
                    recurrence = ParsedRecurrence()
                    val value = r.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // An entry with fewer than three parts is skipped. An entry that throws, such
                    // as a non-numeric interval, is printed and the next one is tried.
                    if (value.size < 3) {
                        continue
                    }

                    val freq = value[1]

                    // Only the first character of the third part matters; '1' means the next date
                    // counts from completion rather than from the due date.
                    recurrence.set_byCompletionDate(value[2][0] == '1')

                    if ("D" == freq) {
                        recurrence.setFreq(RecurrenceFreqType.DAILY)
                        recurrence.setInterval(Integer.parseInt(value[0]))
                    } else if ("W" == freq) {
                        recurrence.setFreq(RecurrenceFreqType.WEEKLY)
                        recurrence.setInterval(Integer.parseInt(value[0]))

                        if (value.size >= 4 && value[3].length >= 7) {
                            val wd = value[3]
                            // parse weekdays (MO,TU,WE,TH,FR,SA,SU)'
                            recurrence.setRecMonday(wd[0] == '1')
                            recurrence.setRecTuesday(wd[1] == '1')
                            recurrence.setRecWednesday(wd[2] == '1')
                            recurrence.setRecThursday(wd[3] == '1')
                            recurrence.setRecFriday(wd[4] == '1')
                            recurrence.setRecSaturday(wd[5] == '1')
                            recurrence.setRecSunday(wd[6] == '1')
                        }
                    } else if ("M" == freq && value.size >= 4) {
                        recurrence.setFreq(RecurrenceFreqType.MONTHLY)
                        recurrence.setInterval(Integer.parseInt(value[0]))
                        recurrence.setMonthWeek(Integer.parseInt(value[3]))
                        if (value.size >= 5 && value[4].length >= 7) {
                            val wd = value[4]
                            // parse weekdays (MO,TU,WE,TH,FR,SA,SU)'
                            recurrence.setRecMonday(wd[0] == '1')
                            recurrence.setRecTuesday(wd[1] == '1')
                            recurrence.setRecWednesday(wd[2] == '1')
                            recurrence.setRecThursday(wd[3] == '1')
                            recurrence.setRecFriday(wd[4] == '1')
                            recurrence.setRecSaturday(wd[5] == '1')
                            recurrence.setRecSunday(wd[6] == '1')
                        }
                    } else if ("Y" == freq) {
                        recurrence.setFreq(RecurrenceFreqType.YEARLY)
                        recurrence.setInterval(Integer.parseInt(value[0]))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    continue
                }

                // we could parse/return the first recurrence, so quit the loop
                break
            }
            // The until date comes from the first [runtil:] tag, parsed with the short date format
            // as a day without time. It needs a context, and a parse failure leaves it unset.
            if (dateContext != null && note!!.contains("[runtil:") && recurrence != null) {
                val values = extractTaggedValues("runtil", note)
                if (values.size > 0) {
                    val shortDateFormat = dateContext.shortDateFormat
                    try {
                        recurrence.setUntilHasTime(false)
                        recurrence.setUntilDatetime(shortDateFormat.parse(values[0]))
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                }
            }

            if (dateContext != null && recurrence != null) {
                // The start is the current due date in the context zone, or null when the task has
                // none.
                recurrence.setStartDateTime(this.getDueDateAsDate(dateContext.timeZone))
            }
        }

        return recurrence
    }

    /**
     * Adds a listener to "recurring due date changed".
     *
     * @param listener
     * Listener to add.
     */
    @Synchronized
    fun addRecurringDueDateChangedListener(listener: ValueProvider) {
        // The set is created on first use. Synchronization on the task guards it against
        // concurrent add, remove and prune.
        if (recurringDueDateChangedListeners == null) {
            recurringDueDateChangedListeners = HashSet()
        }

        var exists = false
        // Duplicates are detected by identity among live references only, so a listener whose
        // earlier reference was cleared can be added again.
        for (ref in recurringDueDateChangedListeners!!) {
            val vp = ref.get()
            if (vp != null) {
                if (vp === listener) {
                    exists = true
                }
            }
        }

        if (!exists) {
            recurringDueDateChangedListeners!!.add(SoftReference(listener))
        }
    }

    /**
     * Removes the specified listener of a recurring due date change.
     *
     * @param listener
     */
    @Synchronized
    fun removeRecurringDueDateChangedListener(listener: ValueProvider) {
        if (recurringDueDateChangedListeners == null) {
            return
        }

        // Removes the first live reference to this exact listener and stops there.
        val i = recurringDueDateChangedListeners!!.iterator()
        while (i.hasNext()) {
            val ref = i.next()
            val vp = ref.get()
            if (vp != null) {
                if (vp === listener) {
                    i.remove()
                    return
                }
            }
        }
    }

    override fun isHasReminders(): Boolean {
        // The substring check alone is not enough. At least one [r:] or [rm:] value must actually
        // be extracted.
        if (note != null && (note!!.contains("[r:") || note!!.contains("[rm:"))) {
            val reminders = extractTaggedValues("r", note)
            val remindersMinutes = extractTaggedValues("rm", note)
            // If at least one of them exists
            return if (reminders.size > 0 || remindersMinutes.size > 0) {
                true
            } else {
                false
            }
        }
        return false
    }

    override fun isHasPastReminders(dataManager: CalendarEventStore): Boolean {
        if (isHasReminders()) {
            val now = dataManager.now
            // The !! holds here because isHasReminders already matched a reminder tag, and
            // getRawReminders then returns a list.
            for (r in this.getReminders(dataManager.timeZone, dataManager, false, dataManager.localCalendar)!!) {
                if (r.before(now)) {
                    return true
                }
            }
        }
        // With "tasksduetimereminders" on, a task with a due time also counts as having a past
        // reminder once that time has passed.
        if (PropertyUtils.getBooleanPropertyOrDefault("tasksduetimereminders", false) && this.isHasDueTime()) {
            val now = dataManager.now
            val dueDateTime = this.getDueDateAndTimeAsDate(dataManager.timeZone)
            if (dueDateTime!!.before(now)) {
                return true
            }
        }
        return false
    }

    override fun getDisplayNote(): String? {
        // A null note stays null. Otherwise reminder, recurrence, until and Evernote tags are
        // removed and trailing spaces or newlines trimmed.
        var noteText = StringUtils.trim(this.getNote())
        if (noteText != null) {
            // remove reminders
            noteText = removeTaggedValues("Evernote", removeTaggedValues("runtil", removeTaggedValues("rr", removeTaggedValues("rm", removeTaggedValues("r", noteText)))))
            noteText = noteText.replace("[ \n]+$".toRegex(), "")

            if (PropertyUtils.getBooleanPropertyOrDefault("editattachments", true)) {
                // Remove attachments from the text
                noteText = noteText.replace("content://[^ \\n]+".toRegex(), "")
                noteText = noteText.replace("file:/[^ \\n]+".toRegex(), "")
            }

            // convert HTML notes to plain text
            if (noteText.startsWith("<html>")) {
                noteText = AppUtils.htmlToPlainText(noteText)
            }
        }
        return noteText
    }

    override fun isHasChildren(): Boolean {
        return if (taskList!!.getArrayWithChildrenOf(this).size > 0) true else false
    }

    override fun isOverdueColor(currentDeviceDate: Date, dataManager: CalendarDataManager): Boolean {
        // The task counts as overdue when its due day is before today. A task due today also
        // counts when "tasksmarkduewithoverduecolor" is on (default true). A task without a due
        // date never counts.
        val today = dataManager.adjustDate(currentDeviceDate)

        val markWithOverdueColor = PropertyUtils.getBooleanPropertyOrDefault("tasksmarkduewithoverduecolor", true)
        val dueDateAsDate = this.getDueDateAsDate(dataManager.timeZone)
        if (dueDateAsDate != null && (dueDateAsDate.before(today) || markWithOverdueColor && dueDateAsDate == today)) {
            return true
        }
        return false
    }

    @Synchronized
    fun fireRecurringDueDateChanged() {
        if (recurringDueDateChangedListeners == null) {
            return
        }

        // removes the listeners that have been garbage collected
        val i = recurringDueDateChangedListeners!!.iterator()
        while (i.hasNext()) {
            val currentRef = i.next()
            val vp = currentRef.get()
            if (vp == null) {
                i.remove()
            }
        }
    }

    override fun isHasUncompletedChildren(): Boolean {
        var result = false
        // Stops at the first uncompleted task among those the list reports as children.
        for (child in taskList!!.getArrayWithChildrenOf(this)) {
            if (!child.isCompleted()) {
                result = true
                break
            }
        }

        return result
    }

    override fun isHasDueDate(): Boolean {
        return if (this.getDueDate() != null) true else false
    }

    fun getLinks(): MutableList<GTasksTaskLink>? {
        // Obtain from the database
        if (cachedLinks == null) {
            // Rows are selected by the task's pk as a string. The result is cached until setLinks
            // replaces it, so new database rows are not seen before then.
            cachedLinks = Database.getInstance().selectWhere(GTasksTaskLink::class.java, "fkTask=?", Collections.singletonList(Integer.toString(getPk())))
        }
        return cachedLinks
    }

    fun setLinks(taskLinks: List<GTasksTaskLink>) {
        // All rows for this pk are deleted before the new ones are written in a transaction. The
        // cache then holds a separate list copy of the argument.
        Database.getInstance().deleteWhere("fkTask=?", GTasksTaskLink::class.java, Collections.singletonList(Integer.toString(getPk())))
        Database.getInstance().runInTransaction(TaskLinkUpdater(this, taskLinks))
        cachedLinks = ArrayList(taskLinks)
    }

    fun isHasPriority(): Boolean {
        return if (getPriority() > 0) true else false
    }

    override fun getPriority(): Int {
        var result = 0
        // Reads the digit inside a "[1]"–"[5]" prefix, so "[4] Pay rent" gives 4. Any other name
        // gives 0, which isHasPriority reads as "no priority".
        if (getName() != null && getName()!!.length >= 3 && getName()!![0] == '[' && getName()!![2] == ']' && getName()!![1] >= '1' && getName()!![1] <= '5') {
            result = getName()!![1] - '0'
        }
        return result
    }

    fun setPriority(priority: Int) {
        // Any valid prefix is replaced. A priority of 0 or below removes the prefix, and an empty
        // result is stored as null. setPriority(2) on "[5] Pay" gives "[2] Pay".
        var result = removePriorityFromString(StringUtils.defaultString(this.getName()))
        if (priority > 0) {
            result = "[$priority] $result"
        }
        if (result!!.length == 0) {
            result = null
        }
        this.setName(result)
    }

    fun getPriorityDrawable(): Int {
        // Priorities 1 to 5 each select their own constant, and anything else selects the sixth.
        when (this.getPriority()) {
            1 -> return 2130838040
            2 -> return 2130838041
            3 -> return 2130838042
            4 -> return 2130838043
            5 -> return 2130838044
            else -> return 2130838039
        }
    }

    fun isHasAttachments(): Boolean {
        return ContactTextUtils.hasLocalUri(note)
    }

    val attachmentURIs: List<URI>
        get() = ContactTextUtils.extractLocalUris(note)

    val exchangeChecklistItemsAsObjects: Collection<GraphCheckListItem>
        get() {
            if (exchangeChecklistItems == null) {
                // A null field yields an empty list. Otherwise the text is parsed as a JSON array
                // each time this property is read.
                return Collections.emptyList()
            }
            val mapper = ObjectMapper()
            val result = mapper.readValue(exchangeChecklistItems, Array<GraphCheckListItem>::class.java)
            return Arrays.asList(*result)
        }

    fun fromIOSPriorityToPrileLiaPriority(iosPriority: Int): Int {
        // Maps 0 to 0, values below 3 (including negatives) to 1, 3–6 to 2, and 7 or more to 3.
        if (iosPriority == 0) {
            return 0
        }
        if (iosPriority < 3) {
            return 1
        }
        if (iosPriority < 7) {
            return 2
        }
        return 3
    }

    fun fromPrileLiaPriorityToIOSPriority(priority: Int): Int {
        // Maps 0→0, 1→1, 2→5 and anything else to 9. Each result maps back through
        // fromIOSPriorityToPrileLiaPriority to the same value for 0–3.
        if (priority == 0) {
            return 0
        }
        if (priority == 1) {
            return 1
        }
        if (priority == 2) {
            return 5
        }
        return 9
    }

    fun set_iOSLastModified(date: Date?) {
        iOSLastModified = date
    }

    fun get_iOSLastModified(): Date? {
        return iOSLastModified
    }

    fun set_iOSCreated(date: Date?) {
        iOSCreated = date
    }

    fun get_iOSCreated(): Date? {
        return iOSCreated
    }

    fun isParentOrSiblingOf(task: GTasksTask): Boolean {
        // Returns true when this task is the other's parent or an ancestor of it, or when both
        // share a parent. Two top-level tasks share parent 0 and so count as siblings. The upward
        // walk stops on a missing parent or a self-parented task.
        var currentParentId = task.getParentId()
        if (currentParentId == getPk()) {
            return true
        }
        if (currentParentId == getParentId()) {
            return true
        }
        while (currentParentId != 0) {
            val parent = taskList!!.getTaskWithPk(currentParentId)
            if (parent == null || currentParentId == parent.getParentId()) {
                break
            }
            currentParentId = parent.getParentId()
            if (currentParentId == getPk()) {
                return true
            }
        }
        return false
    }

    override fun toString(): String {
        // Joins pk, due date, name and note with ";". Null values appear as "".
        return getPk().toString() + ";" + StringUtils.defaultString(getDueDate()) + ";" + StringUtils.defaultString(getName()) + ";" + StringUtils.defaultString(getNote())
    }

    fun get_relatedTo(): String? {
        return relatedTo
    }

    fun set_relatedTo(relatedTo: String?) {
        this.relatedTo = relatedTo
    }

    override fun isCollapsed(): Boolean {
        return collapsed
    }

    override fun setCollapsed(collapsed: Boolean) {
        this.collapsed = collapsed
    }

    override fun isHasDueTime(): Boolean {
        return hasDueTime
    }

    fun setHasDueTime(hasDueTime: Boolean) {
        this.hasDueTime = hasDueTime
    }

    fun getDtstart(): String? {
        return dtstart
    }

    fun setDtstart(dtstart: String?) {
        this.dtstart = dtstart
    }

    /**
     * Sets the date formatted (YYYYMMDD).
     *
     * @param dateContext
     * Context.
     * @param date
     * Date to use.
     */
    fun setDtstartFromDate(dateContext: DateContext?, date: Date?) {
        // A null date clears dtstart. Otherwise the date is formatted as yyyyMMdd in the context
        // zone, or in the JVM default zone when no context is given.
        if (date == null) {
            this.setDtstart(null)
            return
        }
        val simpleTimeFormat = SimpleDateFormat("yyyyMMdd")
        if (dateContext != null) {
            simpleTimeFormat.timeZone = dateContext.timeZone
        }
        this.setDtstart(simpleTimeFormat.format(date))
    }

    override fun getExchangeCategories(): String? {
        return exchangeCategories
    }

    fun setExchangeCategories(exchangeCategories: String?) {
        this.exchangeCategories = exchangeCategories
    }

    companion object {

        private var inflatedTaskLayoutResourceId: Int = 0
        private var inflatedTaskLayout: PrileLiaHelper? = null

        @JvmStatic
        fun newTaskWithUserDataOf(fetchedTask: GTasksTask): GTasksTask {
            val result = GTasksTask()

            result.setTitle(fetchedTask.getTitle())
            result.setCompleted(fetchedTask.isCompleted())
            result.setDueDate(fetchedTask.getDueDate())
            result.setName(fetchedTask.getName())
            result.setNote(fetchedTask.getNote())

            return result
        }

        @JvmStatic
        fun getStringForReminders(dateContext: DateContext, reminders: List<Date>, calendar: Calendar, withTime: Boolean): String {
            val sb = StringBuilder()
            val shortDateDisplay = SimpleDateFormat()
            shortDateDisplay.timeZone = dateContext.timeZone
            val timeDisplay = dateContext.getTimeFormat()

            val c2 = dateContext.calendar

            for (reminderDate in reminders) {
                c2.time = reminderDate

                // same day means use only time
                val timeDisplayString: String
                if (withTime && DateUtils.isSameDay(calendar, c2)) {
                    timeDisplayString = timeDisplay.format(reminderDate)
                } else {
                    timeDisplayString = shortDateDisplay.format(reminderDate)
                }
                sb.append("[r:$timeDisplayString]")
            }

            return sb.toString()
        }
    }

}
