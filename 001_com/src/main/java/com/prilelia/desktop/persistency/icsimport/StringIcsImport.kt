/*
 * Runs the ICS event import over an in-memory string instead of a file, passing a null filename to
 * ICSEventParser.
 */
package com.prilelia.desktop.persistency.icsimport

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.persistency.CalendarDataManager
import java.io.BufferedReader
import java.io.StringReader

open class StringIcsImport(
    private val content: String,
    calendar: Calendar?,
    dataManager: CalendarDataManager?,
    translations: ConvertTranslations?,
    flag: Boolean
) : ICSEventParser(
    null, calendar, dataManager, translations, flag, false
) {
    companion object{
    }

    /**
     * Replaces the file source, so parse reads content directly.
     */
    protected final override fun openReader(): BufferedReader {
        return BufferedReader(StringReader(content))
    }

    public final override fun onParsed() {
        super.onParsed()
    }
}
