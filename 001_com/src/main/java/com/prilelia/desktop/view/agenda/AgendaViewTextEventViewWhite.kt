/*
 * Styles an agenda event view for a white background: it passes black as the text color to the
 * parent view and replaces the content box's background with a bordered, shadowed two-layer style
 * whose first layer is the event color.
 */
package com.prilelia.desktop.view.agenda

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.scene.paint.Color
import javafx.scene.text.Font
import java.util.Date
import java.util.ResourceBundle

open class AgendaViewTextEventViewWhite(simpleEvent: SimpleEvent, calendarData: CalendarDataManager, calendarActionsManager: CalendarActionsManager, startDate: Date?, endDate: Date?, selected: Boolean, font: Font?, resourceBundle: ResourceBundle, showIcons: Boolean, compact: Boolean, programSettings: LayoutContext) : AgendaViewTextEventView(simpleEvent, calendarData, calendarActionsManager, startDate, endDate, selected, font, resourceBundle, Color.BLACK, showIcons, compact, programSettings) {

    /**
     * Marked final, so subclasses of this view keep this background style and cannot override it
     * again.
     */
    final override fun setBackgroundStyleCSS(color: Int) {
        // The first background layer fills the box in the event color, and the second, inset 6
        // pixels from the left, covers the rest in background-black-white. The event color
        // therefore shows only as a 6-pixel strip on the left edge, and the left padding of 10
        // keeps text clear of it.
        contentBox.style = """
  -fx-border-width: 1 1 1 1;
  -fx-border-color: background-lightgray-on-white;
  -fx-border-radius: 3;
  -fx-border-insets: 0;
  -fx-padding: 5 5 5 10;
  -fx-effect: dropshadow(gaussian, lightgray, 4, 0, 1, 1);
  -fx-background-color: #${DialogUtils.colorToHex(color)}, background-black-white;
  -fx-background-insets: 0 0 0 0, 0 0 0 6;
  -fx-background-radius: 3, 3;
"""
    }
}
