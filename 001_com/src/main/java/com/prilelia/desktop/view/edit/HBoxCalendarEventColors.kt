package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.ColorEntry
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.Database
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.HBox
import javafx.scene.layout.Region

/**
 * The event colours of the calendar's account, one button each; the first button stands for the calendar's own
 * colour (no event colour). The listener hears of each colour the user chooses, with false.
 */
class HBoxCalendarEventColors(
    private val listener: (Boolean) -> Unit,
    calendar: Calendar,
    event: SimpleEvent
) : HBox(4.0) {
    private val group = ToggleGroup()
    private var lastSelected: String? = event.eventColorIndex

    /** Also a click on the colour already chosen is reported (the events may not all have it yet). */
    var triggerAllChanges = false

    /** The chosen event colour id, null for the calendar's own colour. */
    val selectedEventColor: String?
        get() = group.selectedToggle?.userData as String?

    init {
        addColorButton(null, calendar.colorInt)
        Database.getInstance().selectWhere(ColorEntry::class.java, "1=1", null)
            .filter { it.fkAccount == calendar.fkAccount && it.type == 0 }
            .sortedBy { it.colorId?.toIntOrNull() ?: Int.MAX_VALUE }
            .forEach { addColorButton(it.colorId, it.backgroundcolor) }
        group.toggles.firstOrNull { it.userData == event.eventColorIndex }?.isSelected = true
    }

    private fun addColorButton(colorId: String?, color: Int) {
        val swatch = Region()
        swatch.setPrefSize(14.0, 14.0)
        swatch.style = "-fx-background-color: #" + DialogUtils.colorToHex(color) + ";"
        val button = ToggleButton(null, swatch)
        button.userData = colorId
        button.toggleGroup = group
        button.setOnAction {
            button.isSelected = true
            if (triggerAllChanges || colorId != lastSelected) {
                lastSelected = colorId
                listener(false)
            }
        }
        children.add(button)
    }
}
