/*
 * Accepts a calendar only when it is non-null, is itself visible, and belongs to an account that
 * the layout's database reports as visible.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.view.modularlayout.LayoutContext

internal class VisibleCalendarFilter(private val modularLayout: LayoutContext) : (Calendar?) -> Boolean {
    override fun invoke(cal: Calendar?): Boolean {
        return cal != null && cal.isVisible() && modularLayout.database.getAccountOfCalendar(cal).isVisible()
    }
}
