/*
 * Adapts persisted week-view preferences to the month view's style interface so the shared month
 * rendering code can draw week boxes. The background and border colors come from observable
 * properties held by the program settings' actions. The other values are read from the property
 * store on each call with a fixed default, so a changed setting shows up on the next query.
 * Description and location styles are built only when their switches are on; otherwise they fall
 * back to collapsed or disabled variants.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.DescriptionStyle
import com.prilelia.desktop.view.TextStyleOptions
import com.prilelia.desktop.view.month.MonthViewStyleSource
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.paint.Color
import javafx.scene.paint.Paint
import javafx.scene.text.Font

class WeekViewBoxesStyle internal constructor(private val weekViewBoxes: WeekViewBoxes) : MonthViewStyleSource {
    override fun getBackgroundColor(): SimpleObjectProperty<Color> {
        return weekViewBoxes.programSettings.actions.todayFontColorWeek
    }

    override fun getBorderColor(): SimpleObjectProperty<Color> {
        return weekViewBoxes.programSettings.actions.dateFontColorWeek
    }

    override fun getTextColor(): Int {
        // A default of -1 applies when the weekcoltext key is absent.
        return PropertyUtils.getColorProperty("weekcoltext", -1)
    }

    override fun getHours(): Int {
        return PropertyUtils.getWeekIntegerPropertyOrDefault(null, "weekhours", 0)
    }

    override fun getFont2(): Font {
        return PropertyUtils.getFontProperty("weekfont", "13:0")
    }

    override fun isAllDayBackground(): Boolean {
        return PropertyUtils.getBooleanPropertyOrDefault("weekbackgroundalldayeventsswitch", true)
    }

    override fun isTimedBackground(): Boolean {
        return PropertyUtils.getBooleanPropertyOrDefault("weekbackgroundtimedeventsswitch", false)
    }

    override fun isOutlined(): Boolean {
        return PropertyUtils.getBooleanPropertyOrDefault("weeksdivlines", false)
    }

    override fun isWrapLines(wrapLines: Boolean): Boolean {
        return PropertyUtils.getBooleanPropertyOrDefault("weekwraplines", false)
    }

    override fun isShowNothing(): Boolean {
        return PropertyUtils.getBooleanPropertyOrDefault("weekswpopdesc", false)
    }

    /**
     * Only an explicit true selects the all-day key; false and null both read weekswcalcoltxt, and
     * both keys default to true.
     */
    override fun useCalendarColorsForText(isAllDayOrRotate: Boolean?): Boolean {
        return if (isAllDayOrRotate == true) {
            PropertyUtils.getBooleanPropertyOrDefault("weekswcalcoltxtallday", true)
        } else {
            PropertyUtils.getBooleanPropertyOrDefault("weekswcalcoltxt", true)
        }
    }

    override fun isShowNothingElse(): Boolean {
        return PropertyUtils.getBooleanPropertyOrDefault("weekalldaybelowtimed", false)
    }

    override fun getFormat(): DescriptionStyle {
        if (PropertyUtils.getBooleanPropertyOrDefault("weekshowdescription", false)) {
            // The description font falls back to the stored weekfont string, and then to 13:0,
            // when weekdescfont is unset; the color defaults to 0.
            return DescriptionStyle(-1,
                    PropertyUtils.getFontProperty("weekdescfont", PropertyUtils.getPropertyOrDefault("weekfont", "13:0")),
                    PropertyUtils.getColorProperty("weekdesccol", 0))
        } else {
            return DescriptionStyle.collapsedLines
        }
    }

    override fun getIconProvider(): TextStyleOptions {
        // Location gets its own font and color only when appending and the separate-line switch
        // are both on; if either is off, a disabled option is returned.
        if (PropertyUtils.getBooleanPropertyOrDefault("weekappendlocation", false) && PropertyUtils.getBooleanPropertyOrDefault("weekappendlocationsepline", false)) {
            return TextStyleOptions(true,
                    PropertyUtils.getFontProperty("weeklocfont", PropertyUtils.getPropertyOrDefault("weekfont", "13:0")),
                    PropertyUtils.getColorProperty("weekloccol", 0)
            )
        } else
            return TextStyleOptions(false);
    }

    override fun getPaint(): Paint {
        return DialogUtils.toColor(PropertyUtils.getColorProperty("weekcolalldaydivcolor", -12303292))
    }

    override fun isDirty(): Boolean {
        // Always reports false; nothing in this class tracks pending changes.
        return false
    }

}
