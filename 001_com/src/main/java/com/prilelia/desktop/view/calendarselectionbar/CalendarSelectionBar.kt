/*
 * A layout module that shows one equally sized label per visible calendar, styled "visible" or
 * "hidden" by filter state. It registers a listener with the database that rebuilds all labels
 * after data or filter changes. Each label gets three handlers: press toggles the filter and
 * schedules a long-press check, release ends the press, and a context-menu request opens the
 * calendar menu. The pressed flag is shared by the press handler, the release handler and
 * DelayedToggleTask.
 */
package com.prilelia.desktop.view.calendarselectionbar

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.view.EqualSizesLayout
import com.prilelia.desktop.view.custom.ModuleBasePane
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.modularlayout.MinSizeProvider
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Orientation
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Pane
import org.apache.commons.lang.StringUtils
import java.net.URL
import java.util.ResourceBundle

class CalendarSelectionBar(programSettings: LayoutContext, baseSettings: NodeColorBinding) : ModuleBasePane(programSettings, baseSettings), MinSizeProvider, Initializable {
    @FXML
    var anchorPane: AnchorPane? = null
    private var layout: Pane = EqualSizesLayout(Orientation.HORIZONTAL)
    private val dataListener = CalendarSelectionBarListener(this)

    init {
        Utils.addAnchored(anchorPane, layout)
        // The labels are built once here, before the listener is registered, so the first display
        // does not wait for a change event.
        rebuildButtons()
        programSettings.database.addListener(dataListener)
    }

    // Gives the handlers of this package access to the inherited settings
    internal val settings: LayoutContext
        get() = programSettings

    override fun getXMLFilename() = "/com/prilelia/desktop/controller/anchorpane.fxml"

    override fun getModuleMinSizeInPixels() = 20

    override fun getSettingsString(): String? = null

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    /**
     * Set on a press and cleared on release. DelayedToggleTask reads it from the timer's thread.
     */
    internal var pressed = false
    internal fun rebuildButtons() {
        programSettings.database.calendarSelectionVisible = true
        // Each rebuild discards every label and creates new labels and handlers from the current
        // database state.
        layout.children.clear()
        for (calendar in programSettings.database.getVisibleCalendars(false)) {
            // A blank or whitespace-only bar name becomes null through trimToNull, so the display
            // title is used instead.
            val name = StringUtils.trimToNull(calendar.calbarName) ?: calendar.displayTitle
            val label = Label(name)
            label.styleClass.add("calbar-button")
            label.setMaxWidth(Double.MAX_VALUE)
            label.setMaxHeight(Double.MAX_VALUE)
            label.tooltip = Tooltip(calendar.displayTitle)
            DialogUtils.applyColorStyle(label, DialogUtils.colorToHex(calendar.colorInt), "calendar-color")

            // Filtered calendars get the "hidden" class, and all others get "visible".
            if (!programSettings.database.isCalendarFiltered(calendar)) {
                label.styleClass.add("visible")
            } else {
                label.styleClass.add("hidden")
            }

            layout.children.add(label)
            label.onMousePressed = CalendarClickHandler(this, calendar)
            label.onContextMenuRequested = ContextMenuHandler(this, calendar)
            label.onMouseReleased = MouseReleaseHandler(this)
        }
    }

    fun isAllCalendarsDisabled(viscalendars: List<Calendar>, calendar: Calendar): Boolean {
        // Returns true when no calendar other than the given one is unfiltered. An empty list also
        // gives true. Example: visible A, B and C with only A unfiltered gives true for A but
        // false for B, because A is still shown.
        return viscalendars.none { !programSettings.database.isCalendarFiltered(it) && (it != calendar) }
    }

    override fun getNodeName(programSettings: LayoutContext?): String? {
        // Returns null when no settings or bundle is given; otherwise it returns the "calendarbar"
        // entry.
        return programSettings?.bundle?.getString("calendarbar")
    }
}
