package com.prilelia.common.formatting

import microsoft.exchange.webservices.data.util.TimeZoneUtils

/**
 * Windows time zone IDs as used by Exchange ("W. Europe Standard Time") and the Java time zone IDs they stand for.
 */
object WindowsTimeZoneIds {

    /** Windows time zone ID to a Java (Olson) time zone ID of the same zone. */
    @JvmField
    val WINDOWS_TO_JAVA: Map<String, String> = HashMap<String, String>().apply {
        for ((olsonId, windowsId) in TimeZoneUtils.createOlsonTimeZoneToMsMap().toSortedMap()) {
            putIfAbsent(windowsId, olsonId)
        }
    }
}
