/*
 * Stores LabeledPart.parseTimeZone results by zone ID and treats a null ID as the JVM default
 * zone's ID. Only the put holds the class lock, so two threads that miss at the same time may each
 * parse and store.
 */
package com.prilelia.desktop.foundation;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TimeZoneCache {
    private static Map<String, TimeZone> timeZones = new HashMap<>();

    public static TimeZone getTimeZone(String tzid) {
        if (tzid ==null) {
            tzid = TimeZone.getDefault().getID();
        }
        TimeZone tz = timeZones.get(tzid);
        if (tz == null) {
            tz = LabeledPart.parseTimeZone(tzid);
            synchronized (TimeZoneCache.class) {
                timeZones.put(tzid, tz);
            }
        }
        return tz;
    }
}
