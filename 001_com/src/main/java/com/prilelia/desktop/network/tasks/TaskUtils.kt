/*
 * Sorts and filters task lists for a chosen view, builds the localized list of sort-option labels,
 * writes a recurrence rule as a bracketed text marker, and styles JavaFX text. sortTasks maps the
 * ViewType to a comparator and sorts the list in place. It then optionally removes completed tasks
 * and tasks due after the start of today; the manual and plain views skip sorting and only filter.
 * The three constructor values drive apply, which converts the HTML-style size through
 * parseFontSize.
 */
package com.prilelia.desktop.network.tasks

import com.prilelia.common.formatting.DateContext
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.TextStyler
import com.prilelia.desktop.model.RecurrenceFreqType
import com.prilelia.desktop.model.TaskItem
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.persistency.CalendarDataManager

import java.util.ArrayList
import java.util.Collections
import java.util.ResourceBundle

import javafx.scene.text.Font
import javafx.scene.text.Text

/**
 * Each constructor value is optional; when one is null, apply leaves that property of the text as
 * it was.
 */
open class TaskUtils(
        private val fontFace: String?,
        private val fontSizeHTML: String?,
        private val color: Int?
) : TextStyler {
    companion object {
        @JvmStatic
        fun sortTasks(items: MutableList<TaskItem>, order: ViewType, calendarDataManager: CalendarDataManager, removeCompletedTasks: Boolean, removeDueAfterTasks: Boolean) {
            if (order == ViewType.SORT_DUEDATE || order == ViewType.SORT_DUEDATE_REVERSE || order == ViewType.SORT_DUEDATE_REMINDER || order == ViewType.SORT_DUEDATE_REMINDER_PRIORITY) {
                // The flags come from the order. The second is false only for
                // SORT_DUEDATE_REVERSE, the third is true only for SORT_DUEDATE_REMINDER_PRIORITY,
                // and the fourth is true for both reminder orders. The fifth compares against
                // SORT_COMPLETED_NODUEDATE, which this branch cannot receive, so it is always
                // false here.
                val dueDateComparator = TaskSortComparator(calendarDataManager,
                        order != ViewType.SORT_DUEDATE_REVERSE,
                        order == ViewType.SORT_DUEDATE_REMINDER_PRIORITY,
                        order == ViewType.SORT_DUEDATE_REMINDER || order == ViewType.SORT_DUEDATE_REMINDER_PRIORITY,
                        order == ViewType.SORT_COMPLETED_NODUEDATE)
                // Only the plain reminder order is wrapped in CompletedFirstDelegatingComparator;
                // the reminder-priority order uses the due-date comparator alone.
                if (order == ViewType.SORT_DUEDATE_REMINDER) {
                    Collections.sort(items, CompletedFirstDelegatingComparator(dueDateComparator))
                } else {
                    Collections.sort(items, dueDateComparator)
                }

                // Filtering runs after sorting, and iterator removal keeps the survivors in their
                // sorted order.
                if (removeCompletedTasks) {
                    TaskUtils.removeCompleted(items)
                }
                if (removeDueAfterTasks) {
                    TaskUtils.removeDueAfter(items, calendarDataManager)
                }
            } else if (order == ViewType.SORT_ALPHABETICALLY) {
                Collections.sort(items, TitleWithoutPriorityComparator(calendarDataManager))

                if (removeCompletedTasks) {
                    TaskUtils.removeCompleted(items)
                }
                if (removeDueAfterTasks) {
                    TaskUtils.removeDueAfter(items, calendarDataManager)
                }
            } else if (order == ViewType.SORT_PRIORITY) {
                Collections.sort(items, PriorityThenTitleComparator(calendarDataManager))

                if (removeCompletedTasks) {
                    TaskUtils.removeCompleted(items)
                }
                if (removeDueAfterTasks) {
                    TaskUtils.removeDueAfter(items, calendarDataManager)
                }
            } else if (order == ViewType.SORT_COMPLETED) {
                Collections.sort(items, CompletedThenTitleComparator(calendarDataManager))

                if (removeCompletedTasks) {
                    TaskUtils.removeCompleted(items)
                }
                if (removeDueAfterTasks) {
                    TaskUtils.removeDueAfter(items, calendarDataManager)
                }
            } else if (order == ViewType.SORT_COMPLETED_DUE || order == ViewType.SORT_COMPLETED_NODUEDATE || order == ViewType.SORT_COMPLETED_DUE_REVERSE || order == ViewType.SORT_COMPLETED_DUE_PRIORITY || order == ViewType.SORT_COMPLETED_DUE_REVERSE_PRIORITY || order == ViewType.SORT_COMPLETED_DUEDATE_REMINDER) {
                // For example, SORT_COMPLETED_DUE_PRIORITY yields the flags true, true, false,
                // false, and SORT_COMPLETED_NODUEDATE yields true, false, false, true.
                val dueDateComparator = TaskSortComparator(calendarDataManager, order != ViewType.SORT_COMPLETED_DUE_REVERSE && order != ViewType.SORT_COMPLETED_DUE_REVERSE_PRIORITY, order == ViewType.SORT_COMPLETED_DUE_PRIORITY, order == ViewType.SORT_COMPLETED_DUEDATE_REMINDER, order == ViewType.SORT_COMPLETED_NODUEDATE)
                // Every order in this branch wraps the due-date comparator the same way, unlike
                // the first branch, where only one order is wrapped.
                Collections.sort(items, CompletedFirstDelegatingComparator(dueDateComparator))

                if (removeCompletedTasks) {
                    TaskUtils.removeCompleted(items)
                }
                if (removeDueAfterTasks) {
                    TaskUtils.removeDueAfter(items, calendarDataManager)
                }
            } else if (order == ViewType.EDIT_REORDER || order == ViewType.EDIT_REORDER_FLEXIBLE || order == ViewType.VIEW) {
                if (removeCompletedTasks) {
                    val itemsIterator: MutableListIterator<TaskItem> = items.listIterator()
                    while (itemsIterator.hasNext()) {
                        val taskItem = itemsIterator.next()
                        // Unlike removeCompleted, this keeps a completed task that still has
                        // uncompleted children.
                        if (taskItem.isCompleted && !taskItem.isHasUncompletedChildren) {
                            itemsIterator.remove()
                        }
                    }
                }
                if (removeDueAfterTasks) {
                    TaskUtils.removeDueAfter(items, calendarDataManager)
                }
            }
        }

        /**
         * Drops every completed task whatever its children, removing through the list iterator so
         * the list shrinks in place without index bookkeeping.
         */
        private fun removeCompleted(items: MutableList<TaskItem>) {
            val itemsIterator: MutableListIterator<TaskItem> = items.listIterator()
            while (itemsIterator.hasNext()) {
                val taskItem = itemsIterator.next()
                if (taskItem.isCompleted) {
                    itemsIterator.remove()
                }
            }
        }

        /**
         * A task is removed only when it has a due date strictly after todayStart, converted with
         * the calendar manager's time zone. Undated tasks stay, and so does a due time exactly
         * equal to todayStart, because after is strict.
         */
        private fun removeDueAfter(items: MutableList<TaskItem>, calendarDataManager: CalendarDataManager) {
            val today = calendarDataManager.todayStart
            val itemsIterator: MutableListIterator<TaskItem> = items.listIterator()
            while (itemsIterator.hasNext()) {
                val taskItem = itemsIterator.next()
                if (taskItem.isHasDueDate && taskItem.getDueDateAsDate(calendarDataManager.timeZone).after(today)) {
                    itemsIterator.remove()
                }
            }
        }

        @JvmStatic
        fun getSortOptions(resources: ResourceBundle): List<String> {
            val orders = ArrayList<String>()
            orders.add(resources.getString("taskSortOptions0"))
            orders.add(resources.getString("taskSortOptions1"))
            orders.add(resources.getString("taskSortOptions2"))
            orders.add(resources.getString("taskSortOptions3"))
            orders.add(resources.getString("taskSortOptions4"))
            orders.add(resources.getString("taskSortOptions5"))
            orders.add(resources.getString("sortbypending"))
            orders.add(resources.getString("sortbypendingdue"))
            orders.add(resources.getString("sortbypendingduereverse"))
            orders.add(resources.getString("sortbypendingduepriority"))
            orders.add(resources.getString("sortbypendingduereversepriority"))
            // Eleven labels exist at this point, so this one lands at index 2 and shifts
            // taskSortOptions2 through sortbypendingduereversepriority to indices 3 to 11. The
            // five labels added after it take indices 12 to 16.
            orders.add(2, resources.getString("taskSortOptions1") + " (" + resources.getString("flexiblesize") + ")")
            orders.add(resources.getString("sortbypendingduereminder"))
            orders.add(resources.getString("sortbyduereminder"))
            orders.add(resources.getString("sortbycompletedpriorityduedate"))
            orders.add(resources.getString("sortbyduereminderprio"))
            orders.add(resources.getString("sortbypendingnoduedate"))
            return orders
        }

        @JvmStatic
        fun appendRecurrenceRule(rr: ParsedRecurrence, dateContext: DateContext, prefix: StringBuilder) {
            if (prefix.isNotEmpty() && prefix[prefix.length - 1] != '\n') {
                prefix.append("\n")
            }
            prefix.append("[rr:")
            var rrFreq = ""
            // Any frequency other than these four leaves the letter empty, giving text such as
            // 3;;0.
            when (rr.freq) {
                RecurrenceFreqType.DAILY -> rrFreq = "D"
                RecurrenceFreqType.WEEKLY -> rrFreq = "W"
                RecurrenceFreqType.MONTHLY -> rrFreq = "M"
                RecurrenceFreqType.YEARLY -> rrFreq = "Y"
                else -> {}
            }
            prefix.append(rr.interval).append(";").append(rrFreq).append(";").append(if (rr.is_byCompletionDate) "1" else "0")
            if (rr.freq == RecurrenceFreqType.WEEKLY) {
                if (rr.isWeekdaySelected) {
                    prefix.append(";")
                    prefix.append(if (rr.isRecMonday) "1" else "0")
                    prefix.append(if (rr.isRecTuesday) "1" else "0")
                    prefix.append(if (rr.isRecWednesday) "1" else "0")
                    prefix.append(if (rr.isRecThursday) "1" else "0")
                    prefix.append(if (rr.isRecFriday) "1" else "0")
                    prefix.append(if (rr.isRecSaturday) "1" else "0")
                    prefix.append(if (rr.isRecSunday) "1" else "0")
                }
            } else if (rr.freq == RecurrenceFreqType.MONTHLY) {
                // monthWeek is always written for monthly rules, even when no weekday is selected,
                // so monthly markers carry one more field than weekly ones.
                prefix.append(";").append(rr.monthWeek)
                if (rr.isWeekdaySelected) {
                    prefix.append(";")
                    prefix.append(if (rr.isRecMonday) "1" else "0")
                    prefix.append(if (rr.isRecTuesday) "1" else "0")
                    prefix.append(if (rr.isRecWednesday) "1" else "0")
                    prefix.append(if (rr.isRecThursday) "1" else "0")
                    prefix.append(if (rr.isRecFriday) "1" else "0")
                    prefix.append(if (rr.isRecSaturday) "1" else "0")
                    prefix.append(if (rr.isRecSunday) "1" else "0")
                }
            }
            prefix.append("]")
            val runtil = rr.untilDatetime
            if (runtil != null) {
                // The until text uses the given context's short date format, so its exact form
                // depends on that DateContext.
                val sdf = dateContext.shortDateFormat
                prefix.append("[runtil:").append(sdf.format(runtil)).append("]")
            }
        }

        /**
         * Computes size times 3 plus 3, so 3 gives 12.0 and 5 gives 18.0. Text that does not parse
         * as an integer falls back to 12.0, the same result as size 3.
         */
        private fun parseFontSize(kostka: String): Double {
            return try {
                kostka.toInt() * 3.0 + 3.0
            } catch (e: Exception) {
                12.0
            }
        }
    }

    /**
     * sortedByDueDate is true for six constants: SORT_DUEDATE, SORT_COMPLETED_DUE,
     * SORT_COMPLETED_DUE_PRIORITY, SORT_DUEDATE_REMINDER, SORT_COMPLETED_DUEDATE_REMINDER and
     * SORT_DUEDATE_REMINDER_PRIORITY. indentTasks is true only for VIEW, EDIT_REORDER and
     * EDIT_REORDER_FLEXIBLE. The JvmName annotations give Java callers is-prefixed getters.
     */
    enum class ViewType(@get:JvmName("isSortedByDueDate") val sortedByDueDate: Boolean, @get:JvmName("isIndentTasks") val indentTasks: Boolean) {
        VIEW(false, true),
        EDIT_REORDER(false, true),
        EDIT_REORDER_FLEXIBLE(false, true),
        SORT_DUEDATE(true, false),
        SORT_DUEDATE_REVERSE(false, false),
        SORT_ALPHABETICALLY(false, false),
        SORT_PRIORITY(false, false),
        SORT_COMPLETED(false, false),
        SORT_COMPLETED_DUE(true, false),
        SORT_COMPLETED_DUE_REVERSE(false, false),
        SORT_COMPLETED_DUE_PRIORITY(true, false),
        SORT_COMPLETED_DUE_REVERSE_PRIORITY(false, false),
        SORT_DUEDATE_REMINDER(true, false),
        SORT_COMPLETED_DUEDATE_REMINDER(true, false),
        SORT_PRIORITY_DUE(false, false),
        SORT_DUEDATE_REMINDER_PRIORITY(true, false),
        SORT_COMPLETED_NODUEDATE(false, false)
    }

    /**
     * Color and font are set independently. With both face and size, a new font is built from
     * them. With only one, the missing part comes from the text's current font; for example, a
     * face alone keeps the current size. With neither, the font is not touched.
     */
    override fun apply(text: Text) {
        if (color != null) {
            text.fill = DialogUtils.toColor(color)
        }

        if (fontFace != null && fontSizeHTML != null) {
            text.font = Font.font(fontFace, parseFontSize(fontSizeHTML))
        } else if (fontFace != null) {
            text.font = Font.font(fontFace, text.font.size)
        } else if (fontSizeHTML != null) {
            text.font = Font.font(text.font.family, parseFontSize(fontSizeHTML))
        }
    }
}
