/*
 * Builds a settings pane where the user picks public holiday calendars to subscribe to or remove.
 * Each time the view appears, a background thread indexes the local calendars by ID URL, downloads
 * a JSON list of calendar groups and then each group's calendar list, and hands the tree items to
 * the JavaFX thread with Platform.runLater. Cells read the shared calendarsByIdurl map to tick
 * calendars that are already present. Toggling a checkbox calls the subscribe or remove action on
 * programSettings.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.common.http.HttpHelper
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.network.GoogleCredentials
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.application.Platform
import javafx.scene.control.CheckBox
import javafx.scene.control.CheckBoxTreeItem
import javafx.scene.control.TreeCell
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.control.cell.CheckBoxTreeCell
import javafx.scene.layout.StackPane
import javafx.util.Callback
import org.apache.commons.lang.StringUtils
import java.util.HashMap
import java.util.ResourceBundle

/**
 * A list view that shows the list of calendars that can be subscribed.
 */
class SettingsListViewHolidays(private val resourceBundle: ResourceBundle, private val programSettings: LayoutContext) : StackPane(), ViewWillAppearListener {
    private val treeView = TreeView<GoogleCredentials>()

    // Local calendars, keyed by their ID URL
    private var calendarsByIdurl: HashMap<String, Calendar>? = null

    init {
        // The root is hidden, so the group rows appear as the top level.
        treeView.isShowRoot = false
        treeView.root = treeView.root
        // Every cell is a HolidayCell bound to this pane, so it can read calendarsByIdurl and
        // reach programSettings.
        treeView.cellFactory = Callback<TreeView<GoogleCredentials>, TreeCell<GoogleCredentials>> { treeView -> createCell(this) }
        children.add(treeView)
    }

    override fun viewWillAppear() {
        // The loading does network fetches, so it runs off the JavaFX thread. Each appearance
        // starts a new thread that rebuilds both the map and the whole tree.
        Thread(Runnable { loadHolidayCalendars() }).start()
    }

    private fun createCell(holidays: SettingsListViewHolidays): TreeCell<GoogleCredentials> =
            HolidayCell(holidays)

    /** Collects the local calendars and loads the tree of public holiday calendars. */
    private fun loadHolidayCalendars() {
        // The map is replaced rather than updated, so calendars removed since the last load drop
        // out of it.
        this.calendarsByIdurl = HashMap<String, Calendar>().apply {
            // Only LOCAL calendars decide which boxes start ticked.
            for (calendar in programSettings.calendarData.getCalendars().filter { it.calendarType == Calendar.CalendarType.LOCAL }) {
                var idurl = calendar.idurl
                // Holiday calendar IDs drop the short prefix before the first dot
                if (StringUtils.endsWith(idurl, "#holiday@group.v.calendar.google.com") && idurl.indexOf(".") < 5) {
                    idurl = idurl.substring(idurl.indexOf(".") + 1)
                }
                // A later calendar with the same key overwrites the earlier one.
                put(idurl, calendar)
            }
        }

        // The root is built off-screen and is attached to the view only after all groups are
        // queued.
        val rootItem = TreeItem<GoogleCredentials>()
        // Load the public calendar groups and their calendars
        val publicCalendars = HttpHelper.fetchUrlNoAuth("https://www.publiccalendars.example/publiccalendars4.json")
        val publicCalendarsJson = AppUtils.parseJson(publicCalendars)
        // If the parsed result is null or has no rows field, the empty root is still set below.
        publicCalendarsJson?.get("rows")?.let { parentNodes ->
            for (parentNode in parentNodes) {
                val label = parentNode.get("label")?.textValue
                val url = parentNode.get("url")?.textValue
                val countries = parentNode.get("countries")?.textValue
                // This is a group row; its children are plain CheckBoxTreeItems, one for each
                // calendar in the group.
                val parentItem = TreeItem(GoogleCredentials(label, url, true))

                // This is one more fetch per group, made one after another on this background
                // thread.
                val calendars = HttpHelper.fetchUrlNoAuth(url)
                val calendarJson = AppUtils.parseJson(calendars)

                calendarJson?.get("rows")?.let { calendarNodes ->
                    for (calendarNode in calendarNodes) {
                        val name = calendarNode.get("label").textValue
                        val googleUrl = calendarNode.get("url").textValue
                        parentItem.children.add(CheckBoxTreeItem(GoogleCredentials(name, googleUrl)))
                    }
                }
                // Tree changes are made on the JavaFX thread. runLater keeps the queued additions
                // in group order.
                Platform.runLater {
                    addChildItem(rootItem, parentItem)
                }
            }
        }
        // This runs after every queued addChildItem call, because runLater runs tasks in
        // submission order, so the root appears with all groups already added.
        Platform.runLater {
            setTreeRoot(rootItem)
        }
    }

    private fun addChildItem(
        root: TreeItem<GoogleCredentials>,
        parentItem: TreeItem<GoogleCredentials>
    ) {
        root.children.add(parentItem)
    }

    private fun setTreeRoot(
        root: TreeItem<GoogleCredentials>
    ) {
        treeView.root = root
    }

    private class HolidayCell(private val holidays: SettingsListViewHolidays) : CheckBoxTreeCell<GoogleCredentials>() {

        /**
         * Sets an item (the holiday calendar) in this cell.
         */
        override fun updateItem(item: GoogleCredentials?, empty: Boolean) {
            // super lays out the standard checkbox cell. Its graphic is taken as the CheckBox
            // below, and every use of it tolerates the graphic being absent.
            super.updateItem(item, empty)

            val checkBox = graphic as? CheckBox
            if (!empty && item != null) {
                // The item is a group/category or a calendar (checkbox).
                text = item.label
                if (checkBox != null) {
                    // Group rows hide their checkbox and show only the label.
                    DialogUtils.setNodeVisible(checkBox, !item.header)
                }
                // A box is ticked when the item's URL is a key in the map of normalized IDs. Until
                // the first load assigns the map it is null, so every box stays unticked.
                checkBox?.isSelected = holidays.calendarsByIdurl?.containsKey(item.url) ?: false
                // Handle the checkbox if it exists
                checkBox?.setOnAction { onHolidayToggled(checkBox, item) }
            }
        }

        /**
         * Handles a checkbox being clicked.
         */
        private fun onHolidayToggled(checkBox: CheckBox, item: GoogleCredentials) {
            // Toggle the calendar
            if (checkBox.isSelected) {
                // Add the holiday calendar
                holidays.programSettings.actions.subscribeIcs(
                        item.url!!
                )
            } else {
                // Remove the holiday calendar
                holidays.programSettings.actions.removeHolidayCalendar(
                        item.url
                )
            }
        }
    }
}
