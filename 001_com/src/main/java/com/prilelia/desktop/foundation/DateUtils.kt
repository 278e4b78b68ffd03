/*
 * Provides static date and time helpers, plus an about dialog that each instance builds once. The
 * instance takes its dialog title from the layout context's resource bundle and shows a read-only
 * text of library credits and a disclaimer. The companion helpers need no instance and are marked
 * @JvmStatic so Java code can call them as statics. Interval tests compare endpoints with either
 * inclusive or strict bounds, and time-zone conversion round-trips through a formatted string.
 * getSunMoonData combines an approximate sunrise/sunset calculation with a lunar-age count, and
 * formatter and location choices are read from PropertyUtils settings on every call.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.ResourceBundle
import java.util.TimeZone
import javafx.scene.control.Alert
import javafx.scene.control.TextArea

/**
 * Each instance owns one Alert built in init, so repeated showAboutDialog calls reuse the same
 * dialog instead of building a new one.
 */
class DateUtils(programSettings: LayoutContext) {
    private val alert = Alert(Alert.AlertType.INFORMATION)

    init {
        // The title is looked up once under the key about; ResourceBundle.getString throws if the
        // key is missing, so construction fails without it.
        alert.title = programSettings.bundle.getString("about")
        alert.headerText = ""

        // The credits text is fixed at construction and set read-only below, so the user can
        // select it but not edit it.
        alert.dialogPane.content = TextArea("""
PrileLia uses some libraries:
JNA (Apache 2.0 license) https://github.com/java-native-access/jna
Java-Objective-C-Bridge (Apache 2.0 license) https://github.com/shannah/Java-Objective-C-Bridge
Controlsfx (BSD style license, https://bitbucket.org/controlsfx/controlsfx/src/default/license.txt) http://fxexperience.com/controlsfx/
Hibernate (LGPL 2.1 and Apache 2.0 license, http://hibernate.org/community/license/) http://hibernate.org
Simple Logging Facade for Java (MIT license, https://www.slf4j.org/license.html) https://www.slf4j.org/
Apache Derby (Apache 2.0 license) https://db.apache.org/derby/
Apache Commons (Apache 2.0 license) https://commons.apache.org/
Google API Client (Apache 2.0 license) https://developers.google.com/api-client-library/java/
Jackson JSON Parser (Apache 2.0 license) http://wiki.fasterxml.com/JacksonLicensing
FindBugs (LGPL) http://findbugs.sourceforge.net/
Apache HttpComponents (Apache 2.0 license) https://hc.apache.org/
Kotlin (Apache 2.0 license) https://kotlinlang.org/docs/reference/faq.html
Apache PDFBox (Apache 2.0 license) https://pdfbox.apache.org/
Boxable (Apache 2.0 license) https://github.com/dhorions/boxable
Evernote SDK Java (BSD 2-clause "Simplified" License) https://github.com/evernote/evernote-sdk-java
ZeroTurnaround ZIP Library (Apache 2.0 license) https://github.com/zeroturnaround/zt-zip
EmojiOneJava (MIT license) https://github.com/UltimateZero/EmojiOneJava
Emoji provided free by http://emojione.com
OpenSansEmoji (Apache 2.0 license) https://github.com/MorbZ/OpenSansEmoji
Joda-Time (Apache 2.0 license) http://www.joda.org/joda-time/
Quartz Job Scheduler (Apache 2.0 license) http://www.quartz-scheduler.org/
ZXing (Apache 2.0 license) https://github.com/zxing/zxing
EWS Java API (MIT license) https://github.com/OfficeDev/ews-java-api
OkHttp (Apache 2.0 license) http://square.github.io/okhttp/
RxJava (Apache 2.0 license) https://github.com/ReactiveX/RxJava
RxJavaFX: https://github.com/ReactiveX/RxJavaFX: Apache 2
Jsoup: https://jsoup.org/ MIT License
Metadata-extractor (Apache 2.0 license) https://github.com/drewnoakes/metadata-extractor
Mslinks (Apache 2.0 license) https://github.com/vatbub/mslinks
Apache POI (Apache 2.0 license) http://poi.apache.org/
oshi (Eclipse Public License 1.0) https://github.com/oshi/oshi
JavaXT: http://www.javaxt.com: MIT
ez-vcard: https://github.com/mangstadt/ez-vcard: FreeBSD
TrueZIP: https://christian-schlichtherle.bitbucket.io/truezip/: Eclipse Public License - v 1.0
libaddressinput: https://github.com/google/libaddressinput: Apache 2
ICEpdf: http://www.icesoft.org/java/projects/ICEpdf/features-benefits.jsf: Apache 2

Disclaimer: You use PrileLia on your own risk. No guarantees are made.
""").apply { isEditable = false }
    }

    /**
     * Alert.show returns at once without waiting for the dialog to close, and each call shows the
     * same Alert again.
     */
    fun showAboutDialog() {
        alert.show()
    }

    companion object {
        /**
         * Changes the passed calendar in place to midnight of its current day, in that calendar's
         * own time zone; nothing is returned.
         */
        @JvmStatic
        fun clearTimeOfDay(gc: Calendar) {
            gc[Calendar.HOUR_OF_DAY] = 0
            gc[Calendar.MINUTE] = 0
            gc[Calendar.SECOND] = 0
            gc[Calendar.MILLISECOND] = 0
        }

        /**
         * Endpoints are inclusive and each interval is taken as start <= end. The three tests are:
         * start1 inside the second interval, end1 inside it, or the first interval containing the
         * second. Example: [1,3] and [3,5] share the point 3, so the second test (3 <= 3 <= 5)
         * gives true.
         */
        @JvmStatic
        fun intervalsOverlap(start1: Int, end1: Int, start2: Int, end2: Int): Boolean {
            return if (start2 <= start1 && start1 <= end2) true
            else if (start2 <= end1 && end1 <= end2) true
            else start1 <= start2 && end2 <= end1
        }

        /**
         * Uses the same inclusive tests as the Int overload; NaN fails every comparison, so any
         * NaN argument yields false.
         */
        @JvmStatic
        fun intervalsOverlap(start1: Double, end1: Double, start2: Double, end2: Double): Boolean {
            return if (start2 <= start1 && start1 <= end2) true
            else if (start2 <= end1 && end1 <= end2) true
            else start1 <= start2 && end2 <= end1
        }

        /**
         * !a.after(b) means a <= b, so these tests match the numeric overloads with inclusive
         * ends, compared at millisecond precision.
         */
        @JvmStatic
        fun intervalsOverlap(start1: Date, end1: Date, start2: Date, end2: Date): Boolean {
            return if (!start2.after(start1) && !start1.after(end2)) true
            else if (!start2.after(end1) && !end1.after(end2)) true
            else !start1.after(start2) && !end2.after(end1)
        }

        /**
         * Returns false whenever createdDate or completedDate is null. Otherwise the branches
         * compare the created-to-completed span with the date-to-dueDate span; for example, the
         * middle branch is true when createdDate is on or before date and date is strictly before
         * completedDate.
         */
        @JvmStatic
        fun overlapsNullable(date: Date, dueDate: Date, createdDate: Date?, completedDate: Date?): Boolean {
            return if (createdDate == null || completedDate == null) {
                false
            } else if (!completedDate.before(date) && !createdDate.after(dueDate) && !date.after(createdDate) && completedDate.before(dueDate)) {
                true
            } else if (!createdDate.after(date) && date.before(completedDate)) {
                true
            } else {
                createdDate.before(dueDate) && !dueDate.after(completedDate)
            }
        }

        @JvmStatic
        fun crossesInterval(date11: Date, date12: Date, date21: Date, date22: Date): Boolean {
            // Works on millisecond differences. The clauses are: date11 in [date21, date22),
            // date12 strictly inside (date21, date22), or the second interval lying within the
            // first. Unlike intervalsOverlap, touching ends do not count: [10,20] and [20,30] fail
            // all three clauses and give false.
            return (date21.time - date11.time <= 0L && date11.time - date22.time < 0L) || (date21.time - date12.time < 0L && date22.time - date12.time > 0L) || (date21.time - date11.time >= 0L && date22.time - date12.time <= 0L)
        }

        @JvmStatic
        fun convertTimeZone(origDate: Date?, fromTimeZone: TimeZone?, toTimeZone: TimeZone?): Date? {
            // If any argument is null, or both zones are equal, the original reference comes back
            // unchanged.
            if (origDate == null || fromTimeZone == null || toTimeZone == null || fromTimeZone.equals(toTimeZone)) {
                return origDate
            }

            // The pattern covers every field down to milliseconds, so the round trip keeps the
            // full wall-clock time and only reinterprets its zone. Example: 12:00 formatted in UTC
            // reads 12:00; parsed as 12:00 in a UTC+2 zone, it becomes the instant 10:00 UTC.
            val sdf = SimpleDateFormat("yyyyMMddHHmmssSSS")
            sdf.timeZone = fromTimeZone
            // Convert to a String with year, month, etc.
            val s = sdf.format(origDate)
            sdf.timeZone = toTimeZone
            // Convert the String back to a date, with the new time zone.
            return try {
                sdf.parse(s)
            } catch (e: ParseException) {
                // On a parse failure, the stack trace is printed and the input date is returned
                // unconverted.
                e.printStackTrace()
                origDate
            }

        }

        @JvmStatic
        fun isSameDay(a: Calendar, b: Calendar): Boolean {
            // Fields are read in each calendar's own time zone, so two calendars holding the same
            // instant in different zones can compare as different days.
            return a[Calendar.DAY_OF_MONTH] == b[Calendar.DAY_OF_MONTH] && a[Calendar.MONTH] == b[Calendar.MONTH] && a[Calendar.YEAR] == b[Calendar.YEAR]
        }

        @JvmStatic
        fun datesEqual(date1: Date?, date2: Date?): Boolean {
            // The identity check covers both being null. One null and one non-null gives false;
            // otherwise only the millisecond values are compared.
            return date1 === date2 || date1 != null && date2 != null && date1.time == date2.time
        }

        @JvmStatic
        fun todayLabel(bundle: ResourceBundle): String {
            // This is the default locale's country code, not its language, so a Spanish-language
            // user outside Spain still gets the bundle text.
            val locale = Locale.getDefault().country
            // The bundle is read before the country check, so the key must exist even where a
            // fixed text replaces it.
            var text: String = bundle.getString("today")
            if ("ES".equals(locale)) {
                text = "Hoy"
            } else if ("DK".equals(locale)) {
                text = "I dag"
            }
            return text
        }

        @JvmStatic
        fun tomorrowLabel(bundle: ResourceBundle): String {
            val locale = Locale.getDefault().country
            var text: String = bundle.getString("tomorrow")
            if ("ES".equals(locale)) {
                text = "Mañana"
            } else if ("DK".equals(locale)) {
                text = "I morgen"
            }
            return text
        }

        @JvmStatic
        fun yesterdayLabel(bundle: ResourceBundle): String {
            val locale = Locale.getDefault().country
            // Uses the same country-based override as todayLabel, but only ES has a fixed text
            // here.
            var text: String = bundle.getString("yesterday")
            if ("ES".equals(locale)) {
                text = "Ayer"
            }
            return text
        }

        /**
         * Returns a Dimensions whose width is local sunrise and height is local sunset, each in
         * minutes after midnight (0..1439). Its ratio is the age in days within the lunar period,
         * counted from the reference new moon.
         */
        @JvmStatic
        fun getSunMoonData(date: Date?): Dimensions {
            val oCalendar = GregorianCalendar()
            oCalendar.time = date
            // Coordinates in degrees come from settings and default to 0.
            val dLongitude = PropertyUtils.getDoubleProperty("weathercitylon", "0")
            val dLatitude = PropertyUtils.getDoubleProperty("weathercitylat", "0")
            val dSunrise = computeSunEventHour(oCalendar, dLongitude, dLatitude, true)
            val dSunset = computeSunEventHour(oCalendar, dLongitude, dLatitude, false)

            val now = TimeZone.getDefault()
            // getOffset is in milliseconds and includes daylight saving for this instant, hence
            // the /60/1000 below.
            val getTimeZone = now.getOffset(date!!.time)
            // Convert into minutes
            val nOffset = (getTimeZone / 60 / 1000 + dSunrise * 60.0).toInt()
            val nSunset = (getTimeZone / 60 / 1000 + dSunset * 60.0).toInt()

            // Adding a full day before the modulo wraps negative totals into range: -30 becomes
            // 1410 % 1440 = 1410, which is 23:30. This works for totals down to -1440.
            val nSunriseCorrected = (nOffset + 24 * 60) % (24 * 60)
            val nSunsetCorrected = (nSunset + 24 * 60) % (24 * 60)

            val dimensions = Dimensions()
            dimensions.width = nSunriseCorrected
            dimensions.height = nSunsetCorrected

            // Reference new moon for the lunar phase calculation
            val anchor = Date(934369200000L)
            val oCalendarAnchor = GregorianCalendar()
            oCalendarAnchor.time = anchor

            // The date is moved forward by a fixed millisecond offset before days are counted,
            // which shifts the day boundary used for the lunar age.
            val oCalendarCorrected = Date(date.time + 64800000L)
            val oCalendarCorrectedGregorian = GregorianCalendar()
            oCalendarCorrectedGregorian.time = oCalendarCorrected

            // Counts calendar days in the default time zone, ignoring time of day, so the result
            // is never negative.
            val nDays = daysBetween(oCalendarAnchor, oCalendarCorrectedGregorian)
            // Removes whole lunar periods. For nDays = 60, floor(60 / 29.530588853) = 2, so ratio
            // = 60 - 59.061177706 = 0.938822294 days.
            val dCor = Math.floor(nDays / LUNAR_PERIOD)
            dimensions.ratio = (nDays - dCor * LUNAR_PERIOD).toFloat()

            return dimensions
        }

        /**
         * Mean length of one lunar cycle in days; used to reduce a day count to an age within one
         * cycle.
         */
        private const val LUNAR_PERIOD = 29.530588853

        // Returns the number of days between two dates
        @JvmStatic
        fun daysBetween(date1: Calendar, date2: Calendar): Int {
            // The result is never negative and ignores time of day. Same-year dates use the
            // day-of-year difference; otherwise the years are walked. Example: later date on day 1
            // of year Y+1, earlier on day 365 of a 365-day year Y; the loop adds 365, then 365 -
            // 365 + 1 = 1.
            var date1 = date1
            var date2 = date2
            // The clones leave the caller's calendars untouched, because the loop below moves
            // date1 back year by year.
            date1 = date1.clone() as Calendar
            date2 = date2.clone() as Calendar

            if (date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR)) return Math.abs(date1.get(Calendar.DAY_OF_YEAR) - date2.get(Calendar.DAY_OF_YEAR))

            // Swap years around if they aren't the same year, as this is possible.
            if (date2.get(Calendar.YEAR) > date1.get(Calendar.YEAR)) {
                val cTmp = date1
                date1 = date2
                date2 = cTmp
            }

            // Add the length of each year from the later calendar's year back to the earlier one's.
            var nDays = 0
            while (date1.get(Calendar.YEAR) > date2.get(Calendar.YEAR)) {
                date1.add(Calendar.YEAR, -1)
                // After each step back, getActualMaximum gives the length of the year just
                // reached. The sum therefore covers every year from the earlier year up to the one
                // before the later year, leap years included.
                nDays += date1.getActualMaximum(Calendar.DAY_OF_YEAR)
            }

            // Subtract the days that have passed in the earlier calendar's year.
            nDays -= date2.get(Calendar.DAY_OF_YEAR)

            // Add the days that have passed in the later calendar's year.
            nDays += date1.get(Calendar.DAY_OF_YEAR)
            return nDays
        }

        // Returns the UTC hour of sunrise or sunset, or 0 if the sun does not rise or set on that day.
        private fun computeSunEventHour(oCalendar: Calendar, longitude: Double, latitude: Double, bSunrise: Boolean): Double {
            // Both events share one path; only the starting guess (6 or 18 local hours) and the
            // hour-angle side differ. The result is hours in UTC from 0 to 24.
            var dSunset = 0.0

            val month = oCalendar[Calendar.MONTH] + 1
            val year = oCalendar[Calendar.YEAR]
            // Computes the day of year without a lookup table. Example: month 3, day 1 in a year
            // with year mod 4 = 1 gives 91 - 2 + 1 - 30 = 60; when the year is divisible by 4, the
            // middle factor is 1, giving 61.
            val nDoy = (month * 275 / 9
                    - (month + 9) / 12 * (1 + Math.floor((year - 4 * Math.floor((year / 4).toDouble()) + 2) / 3)).toInt()
                    + oCalendar[Calendar.DATE] - 30)

            // Converts longitude degrees to hours at 15 degrees per hour; the value is subtracted
            // again when local time becomes UTC.
            val dLongitudeInHours = longitude / 15.0
            val dDayOfYear = if (bSunrise) {
                nDoy + (6.0 - dLongitudeInHours) / 24.0
            } else {
                nDoy + (18.0 - dLongitudeInHours) / 24.0
            }
            // Mean anomaly in degrees at the approximate event time.
            val dMeanAnomaly = 0.9856 * dDayOfYear - 3.289
            var dTrueLongitude = (dMeanAnomaly + 1.916 * Math.sin(dMeanAnomaly * Math.PI / 180)
                    + 0.020 * Math.sin(2 * dMeanAnomaly * Math.PI / 180) + 282.634)
            // Brings the true longitude back into 0..360 degrees.
            if (dTrueLongitude < 0) dTrueLongitude = dTrueLongitude + 360
            if (dTrueLongitude > 360) dTrueLongitude = dTrueLongitude - 360
            // atan only returns -90..90 degrees, so the right ascension is moved below into the
            // same 90-degree quadrant as the true longitude, then converted to hours.
            var dRightAscension = Math.atan(0.91764 * Math.tan(dTrueLongitude * Math.PI / 180)) * 180 / Math.PI
            if (dRightAscension < 0) dRightAscension = dRightAscension + 360
            if (dRightAscension > 360) dRightAscension = dRightAscension - 360.0

            val dLQuadrant = Math.floor(dTrueLongitude / 90) * 90
            val dRAQuadrant = Math.floor(dRightAscension / 90) * 90
            dRightAscension = dRightAscension + (dLQuadrant - dRAQuadrant)
            dRightAscension /= 15
            val dSunDeclination = 0.39782 * Math.sin(dTrueLongitude * Math.PI / 180)
            // Zenith of about 90.833 degrees, in radians
            val dCosLocalHourAngle = ((Math.cos(1.5853407816142007)
                    - dSunDeclination * Math.sin(latitude * Math.PI / 180))
                    / (Math.cos(Math.asin(dSunDeclination)) * Math.cos(latitude * Math.PI / 180)))
            // A cosine above 1 or below -1 means the sun does not reach the horizon that day, and
            // both cases return 0.
            if (dCosLocalHourAngle > 1) return dSunset
            if (dCosLocalHourAngle < -1) return dSunset


            var dLocalHour: Double
            if (bSunrise) {
                // Sunrise takes the morning side, 360 minus the arccosine, while sunset uses the
                // arccosine itself; dividing by 15 converts degrees to hours.
                dLocalHour = 360 - Math.acos(dCosLocalHourAngle) * 180 / Math.PI
            } else {
                dLocalHour = Math.acos(dCosLocalHourAngle) * 180 / Math.PI
            }
            dLocalHour = dLocalHour / 15

            // Gives the local mean time of the event; subtracting longitude hours turns it into
            // UTC.
            val dLocalTime = dLocalHour + dRightAscension - 0.06571 * dDayOfYear - 6.622 - dLongitudeInHours
            var dUniversalTime = dLocalTime
            // Wraps into 0..24 hours with one correction each way.
            if (dUniversalTime < 0) dUniversalTime = dUniversalTime + 24
            if (dUniversalTime > 24) dUniversalTime = dUniversalTime - 24

            dSunset = dUniversalTime
            return dSunset
        }

        @JvmStatic
        fun firstNonNull(date: Date?, date1: Date?): Date? {
            return date ?: date1
        }

        @JvmStatic
        fun isWithin(startDate: Date, date: Date, endDate: Date): Boolean {
            return !startDate.after(endDate) && !date.before(endDate)
        }

        /**
         * Only the first two entries of dates are examined. Nulls and dates not strictly after
         * minimumDate are skipped, and the earliest remaining date wins; an equal later one does
         * not replace it. Returns null if no date qualifies.
         */
        @JvmStatic
        fun earliestAfter(minimumDate: Date, vararg dates: Date?): Date? {
            var returnDate: Date? = null
            // Only the first two dates are checked
            for (i in 0 until minOf(2, dates.size)) {
                val d = dates[i]
                if (d != null && d.after(minimumDate) && (returnDate == null || d.before(returnDate))) {
                    returnDate = d
                }
            }
            return returnDate
        }

        @JvmStatic
        fun getDateFormatShort(): DateTimeFormatter {
            // A setting of 1 to 4 picks a fixed pattern with a two-digit year; 0 or any other
            // number gives the locale's SHORT style.
            val format =  PropertyUtils.getIntegerProperty("dateformat", 0)
            return when (format) {
                1 -> DateTimeFormatter.ofPattern("dd.MM.yy")
                2 -> DateTimeFormatter.ofPattern("MM/dd/yy")
                3 -> DateTimeFormatter.ofPattern("dd/MM/yy")
                4 -> DateTimeFormatter.ofPattern("yyyy-MM-dd")
                else -> DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
            }
        }
        @JvmStatic
        fun getDateFormatLong(): DateTimeFormatter {
            // Reads the same settings key as getDateFormatShort, but with four-digit years and
            // MEDIUM as the fallback; value 4 gives the same pattern in both.
            val format =  PropertyUtils.getIntegerProperty("dateformat", 0)
            return when (format) {
                1 -> DateTimeFormatter.ofPattern("dd.MM.yyyy")
                2 -> DateTimeFormatter.ofPattern("MM/dd/yyyy")
                3 -> DateTimeFormatter.ofPattern("dd/MM/yyyy")
                4 -> DateTimeFormatter.ofPattern("yyyy-MM-dd")
                else -> DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            }
        }
        /**
         * The !! on the property lookup makes a null setting throw a NullPointerException instead
         * of falling back to a format.
         */
        @JvmStatic
        fun getTimeFormat(): DateTimeFormatter {
            // 0 = locale-based format, 1 = English 12-hour format, otherwise 24-hour format
            val timeformat =  PropertyUtils.getIntegerProperty("maintenanceforcetimeformat", 0)!!
            return if (timeformat==0) {
                DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            } else if (timeformat==1) {
                // Locale.ENGLISH fixes the AM/PM marker whatever the default locale is; the H:mm
                // pattern below prints hours 0 to 23 without a leading zero.
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
            } else {
                DateTimeFormatter.ofPattern("H:mm")
            }
        }
    }


}
