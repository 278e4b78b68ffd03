/*
 * Pairs a grid position with a single-day month sub-view and gives it value semantics: two
 * instances are equal only when x, y and the sub-view all match, and the hash is built from those
 * same three fields.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.view.month.MonthViewsSubViewSingleDay

class SingleDayWithCoordinates constructor(val x: Int, val y: Int, val monthViewsSubViewSingleDay: MonthViewsSubViewSingleDay) {
    override fun toString(): String {
        return "SingleDayWithCoordinates(x=$x, y=$y, monthViewsSubViewSingleDay=$monthViewsSubViewSingleDay)"
    }

    /**
     * Uses the usual 31 multiplier: for x=1 and y=2 the first two steps give 31*1+2=33 before the
     * sub-view's hash is folded in.
     */
    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + monthViewsSubViewSingleDay.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SingleDayWithCoordinates) return false

        if (x != other.x) return false
        if (y != other.y) return false
        // Uses the sub-view's own equals, so the result depends on how that type defines equality.
        if (monthViewsSubViewSingleDay != other.monthViewsSubViewSingleDay) return false

        return true
    }

}
