/*
 * Ties a node to one event and its layout context. Constructing it installs a ContextMenuHandler
 * on the node, and that menu's "open in" entry calls showViewChooser. The chooser lists six
 * localized view names in a dialog owned by the node's window. It then switches the calendar to
 * the chosen view at the event's adjusted start time.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import javafx.scene.Node
import javafx.stage.Window

class EventContextMenuOwner(val node: Node, val programSettings: LayoutContext, val simpleEvent: SimpleEvent) {

    companion object {

        @JvmStatic
        fun showViewChooser(owner: EventContextMenuOwner) {
            // The date is computed once before the dialog opens, so every choice switches to the
            // same date.
            val date: Date = owner.programSettings.database.adjustDate(owner.simpleEvent.startTime)
            val calendarActionsManager = owner.programSettings.actions
            val viewOptions = arrayOf(owner.programSettings.bundle.getString("day"),
                    Utils.reminderDaysText(owner.programSettings.bundle),
                    owner.programSettings.bundle.getString("week"),
                    owner.programSettings.bundle.getString("month"),
                    owner.programSettings.bundle.getString("agenda"),
                    owner.programSettings.bundle.getString("year"))
            // The node must already be in a displayed scene; a null scene fails here.
            val window: Window = owner.node.scene.window
            DialogUtils.showOptionDialog(OptionSelectionListener { index ->
                when (index) {
                    0 -> calendarActionsManager.switchView(date, CalendarActionsManager.ViewType.DAY)
                    1 -> calendarActionsManager.switchView(date, CalendarActionsManager.ViewType.WEEK)
                    2 -> calendarActionsManager.switchView(date, CalendarActionsManager.ViewType.WEEKBOXES)
                    3 -> calendarActionsManager.switchView(date, CalendarActionsManager.ViewType.MONTH)
                    4 -> calendarActionsManager.switchView(date, CalendarActionsManager.ViewType.AGENDA)
                    5 -> calendarActionsManager.switchView(date, CalendarActionsManager.ViewType.YEAR)
                }
            }, null, window, null, *viewOptions)
        }

    }

    init {
        // Each owner replaces whatever context-menu handler the node already had.
        node.onContextMenuRequested = ContextMenuHandler<javafx.event.Event>(this)
    }

}
