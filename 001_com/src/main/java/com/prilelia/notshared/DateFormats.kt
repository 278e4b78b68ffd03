package com.prilelia.notshared

import java.sql.Timestamp
import java.util.Date

/**
 * Date formats of the shared code.
 */
object DateFormats {

    /** Formats a date as a query argument for a TIMESTAMP column (JDBC escape form). */
    @JvmStatic
    fun toDatabase(date: Date): String {
        return Timestamp(date.time).toString()
    }
}
