package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.foundation.IntegerSetHolder

/**
 * The calendars a keyword applies to, as edited in the keyword dialog.
 */
internal class KeywordIdsAccessor(private val controller: EditKeywordController) : IntegerSetHolder {
    override fun getIds(): Set<Int> = controller.calendarIds

    override fun setIds(ids: Set<Int>) {
        controller.calendarIds = HashSet(ids)
    }
}
