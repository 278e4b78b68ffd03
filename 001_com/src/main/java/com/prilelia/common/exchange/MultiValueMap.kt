/*
 * Maps each key to a list of values held in a synchronized hash map, creating lists on first add.
 * Its companion converts an EWS recurrence pattern into the app's ParsedRecurrence, covering
 * daily, weekly, monthly and yearly patterns.
 */
package com.prilelia.common.exchange

import com.prilelia.desktop.model.RecurrenceFreqType
import com.prilelia.desktop.model.db.ParsedRecurrence
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence
import java.util.Calendar
import java.util.Collections

open class MultiValueMap<K, V> {

    /**
     * The map wrapper synchronizes single operations; add and getFirst also lock the instance so
     * the lookup and insert in add happen together.
     */
    private val listMap: MutableMap<K, MutableList<V>> =
        Collections.synchronizedMap(HashMap<K, MutableList<V>>());

    @Synchronized
    fun add(key: K, value: V) {
        // A missing key gets a fresh list stored under it before the value is appended, so
        // duplicate values simply append.
        var values = listMap[key];
        if (values == null) {
            values = ArrayList<V>();
            listMap[key] = values;
        }
        values.add(value);
    }

    @Synchronized
    fun getFirst(key: K): V? {
        var values = listMap[key];
        // A missing key and an empty list both give null.
        if (values == null || values.size == 0) {
            return null;
        }
        return values[0];
    }

    /**
     * A null key gives null; otherwise the stored list itself is returned, so changes to it change
     * the map.
     */
    fun getList(key: K?): MutableList<V>? {
        if (key == null) {
            return null;
        }
        return listMap[key];
    }

    fun containsKey(key: K): Boolean {
        return listMap.containsKey(key);
    }

    fun keys(): MutableSet<K> {
        // A live key view of the map: removing keys through it removes their entries.
        return listMap.keys;
    }

    fun remove(key: K) {
        listMap.remove(key);
    }

    fun replaceList(key: K, value: MutableList<V>) {
        // Stores the caller's list object under the key, replacing any existing list.
        listMap[key] = value;
    }

    companion object {
        // Maps an EWS recurrence pattern onto the app's recurrence model.
        @JvmStatic
        fun toParsedRecurrence(recurrence: Recurrence): ParsedRecurrence {
            // Each supported pattern is handled by its own type check; a pattern matching none
            // yields a ParsedRecurrence whose fields were never set here.
            val rec = ParsedRecurrence();
            if (recurrence is Recurrence.DailyPattern) {
                rec.freq = RecurrenceFreqType.DAILY;
                rec.interval = recurrence.interval;
                // No occurrence count becomes countlimit 0.
                rec.countlimit = recurrence.numberOfOccurrences ?: 0;
            }
            if (recurrence is Recurrence.WeeklyPattern) {
                rec.freq = RecurrenceFreqType.WEEKLY;
                rec.interval = recurrence.interval;
                rec.countlimit = recurrence.numberOfOccurrences ?: 0;
                // Weekdays are cleared first so only the days listed in the pattern end up active.
                // Example: weekly, interval 2, Monday and Thursday, no count gives WEEKLY,
                // interval 2, countlimit 0, with Monday and Thursday active.
                rec.clearRecDays();
                recurrence.daysOfTheWeek.forEach {
                    // Each EWS day maps to the matching java.util.Calendar weekday constant; any
                    // other DayOfTheWeek value activates no weekday.
                    when (it) {
                        DayOfTheWeek.Monday -> {
                            rec.setActiveOnWeekday(Calendar.MONDAY, true);
                        }
                        DayOfTheWeek.Tuesday -> {
                            rec.setActiveOnWeekday(Calendar.TUESDAY, true);
                        }
                        DayOfTheWeek.Wednesday -> {
                            rec.setActiveOnWeekday(Calendar.WEDNESDAY, true);
                        }
                        DayOfTheWeek.Thursday -> {
                            rec.setActiveOnWeekday(Calendar.THURSDAY, true);
                        }
                        DayOfTheWeek.Friday -> {
                            rec.setActiveOnWeekday(Calendar.FRIDAY, true);
                        }
                        DayOfTheWeek.Saturday -> {
                            rec.setActiveOnWeekday(Calendar.SATURDAY, true);
                        }
                        DayOfTheWeek.Sunday -> {
                            rec.setActiveOnWeekday(Calendar.SUNDAY, true);
                        }
                        else -> {}
                    }
                }
            }
            if (recurrence is Recurrence.MonthlyPattern) {
                rec.freq = RecurrenceFreqType.MONTHLY;
                rec.interval = recurrence.interval;
                rec.countlimit = recurrence.numberOfOccurrences ?: 0;
            }
            if (recurrence is Recurrence.YearlyPattern) {
                // For yearly patterns only the frequency is set; interval and countlimit are not
                // read from the pattern.
                rec.freq = RecurrenceFreqType.YEARLY;
            }
            return rec;
        }
    }
}
