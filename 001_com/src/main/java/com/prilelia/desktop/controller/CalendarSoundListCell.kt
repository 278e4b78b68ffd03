/*
 * Renders each calendar as a checkbox list cell whose box is checked when soundindex is 0, and
 * sends its toggles to CalendarSoundToggle.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.Calendar
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import javafx.scene.control.cell.CheckBoxListCell
import javafx.util.Callback

class CalendarSoundListCell : CheckBoxListCell<Calendar>() {
	override fun updateItem(item: Calendar?, empty: Boolean) {
		text = if (empty) {
			super.updateItem(item, empty)
			""
		} else {
			val property = SimpleBooleanProperty(item?.soundindex == 0)
			property.addListener(ChangeListener<Boolean>(CalendarSoundToggle(item)))
			// Set before super.updateItem, which binds the checkbox through this callback; a new
			// property is made on every update of a non-empty cell.
			selectedStateCallback = Callback {
				property
			}
			super.updateItem(item, empty)
			item?.displayTitle
		}
	}
}
