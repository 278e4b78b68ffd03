package com.prilelia.desktop.model.google;

import com.prilelia.desktop.foundation.LabeledPart;
import com.prilelia.desktop.foundation.TimeZoneCache;

import lombok.SneakyThrows;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class for parsing (and formatting) dates.
 *
 */
public class DateUtil {

    /**
     * Returns the parsing format for date with time and seconds and time zone.
     *
     * @return conversion format
     */
    private static SimpleDateFormat getDateWithTimeFormatReadShortFullTimeZone() {
        // Every getter builds a new SimpleDateFormat because instances are not thread-safe. Each
        // one starts in GMT, and callers may change the zone on their own copy.
        SimpleDateFormat toReturn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        toReturn.setTimeZone(TimeZoneCache.getTimeZone("gmt"));
        return toReturn;
    }

    /**
     * Returns the parsing format for date with time and seconds, without milliseconds.
     *
     * @return conversion format
     */
    private static SimpleDateFormat getDateWithTimeFormatReadShort() {
        SimpleDateFormat toReturn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        toReturn.setTimeZone(TimeZoneCache.getTimeZone("gmt"));
        return toReturn;
    }

    /**
     * Returns the parsing format for date with time (milliseconds!) and time zone.
     *
     * @return conversion format
     */
    private static SimpleDateFormat getDateWithTimeFormatRead() {
        SimpleDateFormat toReturn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        toReturn.setTimeZone(TimeZoneCache.getTimeZone("gmt"));
        return toReturn;
    }

    /**
     * Returns the format for date with time (milliseconds!) (with TimeZone offset).
     *
     * @return conversion format
     */
    private static SimpleDateFormat getDateWithTimeFormatWriteWithOffset() {
        SimpleDateFormat toReturn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        toReturn.setTimeZone(TimeZoneCache.getTimeZone("gmt"));
        return toReturn;
    }

    /**
     * Returns the format for date with time (UTC).
     *
     * @return conversion format
     */
    private static SimpleDateFormat getDateWithTimeFormatWrite() {
        // 'Z' here is a literal, not an offset. The output is only correct while this formatter
        // stays in GMT.
        SimpleDateFormat toReturn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        toReturn.setTimeZone(TimeZoneCache.getTimeZone("gmt"));
        return toReturn;
    }

    /**
     * Returns the format for date, only with date (UTC).
     *
     * @return conversion format
     */
    private static SimpleDateFormat getDateAlldayFormat() {
        SimpleDateFormat toReturn = new SimpleDateFormat("yyyy-MM-dd");
        toReturn.setTimeZone(TimeZoneCache.getTimeZone("gmt"));
        return toReturn;
    }

    /**
     * Formats a date in order to write it to Google.
     *
     * @param date The date.
     * @param timeZoneString The time zone to format in.
     * @param alldayEvent Is it an all day event?
     * @return the formatted date
     */
    public static String getRFC3339DateTime(Date date, String timeZoneString, boolean alldayEvent) {
        if (date == null) {
            return null;
        }

        // Timed events ignore timeZoneString and are always written as UTC with a trailing Z. Only
        // all-day dates are formatted in the given zone, so the day does not shift.
        SimpleDateFormat df = alldayEvent ? getDateAlldayFormat() : getDateWithTimeFormatWrite();
        if (alldayEvent) {
            df.setTimeZone(LabeledPart.parseTimeZone(timeZoneString));
        }
        return df.format(date);
    }

    /**
     * Formats a date in order to write it to Google.
     *
     * @param date           The date.
     * @param timeZoneString The time zone to format in.
     * @param alldayEvent    Is it an all day event?
     * @return the formatted date
     */
    public static String getRFC3339DateTimeWithTimeZoneOffset(Date date, String timeZoneString, boolean alldayEvent) {
        if (date == null) {
            return null;
        }

        SimpleDateFormat df = alldayEvent ? getDateAlldayFormat() : getDateWithTimeFormatWriteWithOffset();
        // Unlike getRFC3339DateTime, both branches use the given zone here. XXX writes the zone's
        // offset, such as +02:00, and writes Z for a zero offset.
        df.setTimeZone(LabeledPart.parseTimeZone(timeZoneString));
        return df.format(date);
    }

    /**
     * Parses the date from Google.
     *
     * @param dateString The string returned from Google.
     * @param timeZone If allday: the target time zone.
     * @return The date.
     */
    @SneakyThrows
    public static Date getDateTimeFromRFC3339(String dateString, TimeZone timeZone) {
        // null in gives null out. timeZone is only used for date-only strings of 10 characters or
        // fewer.
        if (dateString == null) {
            return null;
        } else if (dateString.length() > 10) {
            // A trailing Z becomes +00:00 so that the lengths below are stable.
            dateString = dateString.replaceAll("Z$", "+00:00");
            // The length tells the forms apart. yyyy-MM-ddTHH:mm:ss+00:00 is 25 characters, and
            // adding .SSS makes 29, so a length over 25 means fractional seconds.
            if (dateString.length() > 25) {
                SimpleDateFormat df = DateUtil.getDateWithTimeFormatRead();
                return df.parse(dateString);

            } else {
                // The colon-offset pattern is tried first. On a ParseException the trace is
                // printed and the single-X pattern is tried. A failure there escapes unchecked
                // through @SneakyThrows.
                try {
                    SimpleDateFormat df = DateUtil.getDateWithTimeFormatReadShortFullTimeZone();
                    return df.parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                SimpleDateFormat df = DateUtil.getDateWithTimeFormatReadShort();
                return df.parse(dateString);
            }
        } else {
            // A date-only value is parsed as midnight in the given zone, not in GMT.
            SimpleDateFormat df = DateUtil.getDateAlldayFormat();
            df.setTimeZone(timeZone);
            return df.parse(dateString);
        }
    }
}
