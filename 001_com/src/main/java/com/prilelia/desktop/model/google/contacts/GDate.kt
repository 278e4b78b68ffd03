package com.prilelia.desktop.model.google.contacts

/** A date of the Google People API (year 0 or missing: a date without year). */
class GDate {
    var year: Int? = null
    var month: Int? = null
    var day: Int? = null

    /** The date as yyyy-MM-dd (--MM-dd without year, as the birthday readers take it), or null when it has no month and day. */
    fun asISOString(): String? {
        if (month == null || day == null) {
            return null
        }
        if (year == null || year == 0) {
            return String.format("--%02d-%02d", month, day)
        }
        return String.format("%04d-%02d-%02d", year, month, day)
    }
}
