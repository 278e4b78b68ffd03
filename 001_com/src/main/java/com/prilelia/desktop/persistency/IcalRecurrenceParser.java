/*
 * Reads the iCalendar text of one event into a ParsedRecurrence holding start and end with their
 * zones, rule fields, excluded dates and explicit extra dates. parse splits the text into content
 * lines and passes each to parseLine. parseLine carries a flag that skips VTIMEZONE blocks and
 * fills the same result object line by line. After the last line, a COUNT limit is turned into an
 * until date. The three static SimpleDateFormat fields are shared by every call and get a new time
 * zone per line, so each use runs under a lock on the class, the same monitor the static format
 * method takes.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.common.formatting.DateContext;
import com.prilelia.common.formatting.WindowsTimeZones;
import com.prilelia.desktop.foundation.LabeledPart;
import com.prilelia.desktop.foundation.TimeZoneCache;
import com.prilelia.desktop.model.DateSpan;
import com.prilelia.desktop.model.RecurrenceFreqType;
import com.prilelia.desktop.model.TitledDate;
import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.network.DurationParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;

import unnamed.PrileLiaHelper;

public class IcalRecurrenceParser  {

	/**
	 * Date-only reader; its zone is set at the start of parse and stays as set between calls, so a
	 * call with a null usecal and alldaygmt off reuses the previous zone.
	 */
	protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	protected static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	protected static SimpleDateFormat utcDateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

	/**
	 * Maps the iCalendar two-letter day codes to Calendar constants, which run from SUNDAY = 1 to
	 * SATURDAY = 7; used to read WKST.
	 */
	private static Map<String, Integer> weekdayNumbers;

	static {
		weekdayNumbers = new HashMap<>(7);
		weekdayNumbers.put("SU", Calendar.SUNDAY);
		weekdayNumbers.put("MO", Calendar.MONDAY);
		weekdayNumbers.put("TU", Calendar.TUESDAY);
		weekdayNumbers.put("WE", Calendar.WEDNESDAY);
		weekdayNumbers.put("TH", Calendar.THURSDAY);
		weekdayNumbers.put("FR", Calendar.FRIDAY);
		weekdayNumbers.put("SA", Calendar.SATURDAY);

		// Values ending in Z are read with this formatter, so it is pinned to GMT once and no
		// shown code sets any other zone on it.
		utcDateTimeFormat.setTimeZone(TimeZoneCache.getTimeZone("GMT"));
	}

	/**
	 * SneakyThrows lets the checked ParseException from parseLine pass up without being declared
	 * there.
	 */
	@SneakyThrows
	public final ParsedRecurrence parse(final String in, final DateContext usecal, Date defaultStart,
	                                     Date defaultEnd) throws ParseException {
		// Every formatter zone change and parse below happens under this lock, so concurrent calls
		// cannot switch a formatter's zone between a setTimeZone and its parse.
		synchronized (IcalRecurrenceParser.class) {
		ParsedRecurrence erg;
		// The alldaygmt property takes precedence: date-only values are then read as GMT midnight,
		// otherwise as midnight in the caller's zone.
		if (PropertyUtils.getBooleanPropertyOrDefault("alldaygmt", false)) {
			dateFormat.setTimeZone(LabeledPart.parseTimeZone("gmt"));
		} else if (usecal != null) {
			dateFormat.setTimeZone(usecal.getTimeZone());
		}

		// Folds CRLF to LF before the lines are split.
		String fileContentWithUnixLineEnds = in.replaceAll("\r\n", "\n");
		boolean ignoreSection = false; //within the timezone information


		erg = new ParsedRecurrence();
		// CUSTOM stays the frequency unless an RRULE names DAILY, WEEKLY, MONTHLY or YEARLY.
		erg.setFreq(RecurrenceFreqType.CUSTOM);

		ContentLineReader breader=new ContentLineReader(fileContentWithUnixLineEnds);

		while (breader.hasNextLine()) {
			LineContent iline=new LineContent(breader.nextLine());
			try {
				// The returned flag is fed back in, so the skip state lasts from BEGIN:VTIMEZONE
				// to the matching END line.
				ignoreSection = parseLine(usecal, erg, ignoreSection, iline, null);
			}
			// parseLine throws ParseException without declaring it
			catch (Exception e) {
				// Only parse failures are logged with the offending name and value; every
				// exception is rethrown, so one bad line aborts the whole parse.
				if (e instanceof ParseException) {
					Logger.getGlobal().log(Level.SEVERE, "Cannot parse name: " + iline.name +
							" value:" + iline.value);
					e.printStackTrace();
				}
				throw e;
			}
		}

		// derive the until date from the count limit
		if (erg.getCountlimit() > 0) {
			// calcEndDate needs a start and an end, so the caller's defaults fill in whatever the
			// text did not supply; with no COUNT the defaults are never applied.
			if (erg.getStartDateTime() == null) {
				erg.setStartDateTime(defaultStart);
			}
			if (erg.getEndDateTime() == null) {
				erg.setEndDateTime(defaultEnd);
			}
			erg.setUntilDatetime(erg.calcEndDate(usecal));
		}

		return erg;
		}
	}


	/**
	 * Applies one content line to erg and returns the updated skip flag. overrideTimeZone replaces
	 * any zone that resolves to GMT. Lines take effect in input order: later lines overwrite
	 * fields set by earlier ones.
	 */
	@SneakyThrows
	public final boolean parseLine(final DateContext usecal, final ParsedRecurrence erg, boolean ignoreSection,
			LineContent iline, TimeZone overrideTimeZone) {
		synchronized (IcalRecurrenceParser.class) {
		if ("BEGIN".equals(iline.name) && "VTIMEZONE".equals(iline.value)) {
			ignoreSection = true;
		} else if ("END".equals(iline.name) && "VTIMEZONE".equals(iline.value)) {
			ignoreSection = false;
		} else
			if (!ignoreSection) {
			if ("DTSTART".equals(iline.name) && iline.value!=null) {
				erg.setStartTz(mapZoneName(iline.properties.get("TZID")));
				// A T after the first character marks a date-time, for example a value shaped
				// yyyyMMddTHHmmss; a plain yyyyMMdd value is date-only.
				erg.setStartHasTime(iline.value.indexOf("T")>0);
				SimpleDateFormat readDateFormat;
				if (erg.isStartHasTime()) {
					// A trailing Z means UTC and ignores TZID; otherwise the TZID zone is used, or
					// overrideTimeZone when that zone resolves to GMT.
					if (iline.value.endsWith("Z")) {
						readDateFormat = utcDateTimeFormat;
					}
					else {
						readDateFormat = dateTimeFormat;
						readDateFormat.setTimeZone(resolveZone(erg.getStartTz(), overrideTimeZone));
					}
				} else {
					readDateFormat = dateFormat;
				}

				erg.setStartDateTime(readDateFormat.parse(iline.value));
			} else if ("DTEND".equals(iline.name) && iline.value!=null) {
				erg.setEndTz(mapZoneName(iline.properties.get("TZID")));
				erg.setEndHasTime(iline.value.indexOf("T")>0);

				SimpleDateFormat readDateFormat;

				if (erg.isEndHasTime()) {
					if (iline.value.endsWith("Z")) {
						readDateFormat = utcDateTimeFormat;
					}
					else {
						readDateFormat = dateTimeFormat;
						readDateFormat.setTimeZone(resolveZone(erg.getEndTz(), overrideTimeZone));
					}
				} else {
					readDateFormat = dateFormat;
				}
				erg.setEndDateTime(readDateFormat.parse(iline.value));
			} else if ("DURATION".equals(iline.name) && iline.value!=null) {
				// Form: P1DT2H
				if (iline.value.charAt(0)=='P') {
					DurationParser p=new DurationParser(iline.value);
					// The end is the start plus the duration, so it uses whatever start is set at
					// this point; a DTSTART that appears later is not reflected. The end then
					// inherits the start's zone and date-or-time kind.
					erg.setEndDateTime(p.applyTo(usecal != null ? usecal.getCalendar() : Calendar.getInstance(), erg.getStartDateTime()));

					erg.setEndTz(erg.getStartTz());
					erg.setEndHasTime(erg.isStartHasTime());
				}
			} else if ("RRULE".equals(iline.name)) {
				// The rule value is split on semicolons into KEY=VALUE pairs, such as
				// FREQ=WEEKLY;BYDAY=MO,WE.
				Map<String, String> props=LineContent.parseProperties(new StringTokenizer(iline.value, ";"));

				String freqName = props.get("FREQ");

				if ("DAILY".equals(freqName)) {
					erg.setFreq(RecurrenceFreqType.DAILY);
				} else if ("WEEKLY".equals(freqName)) {
					erg.setFreq(RecurrenceFreqType.WEEKLY);
				} else if ("MONTHLY".equals(freqName)) {
					erg.setFreq(RecurrenceFreqType.MONTHLY);
				} else if ("YEARLY".equals(freqName)) {
					erg.setFreq(RecurrenceFreqType.YEARLY);
				}

				String count=props.get("COUNT");
				if (count!=null) {
					// Non-numeric COUNT or INTERVAL values throw NumberFormatException, which
					// parse rethrows.
					erg.setCountlimit(Integer.parseInt(count));
				}
				count=props.get("BYMONTH");
				if (count!=null) {
					erg.set_BymonthbitsFromString(count);
				}
				count=props.get("INTERVAL");
				if (count!=null) {
					erg.setInterval(Integer.parseInt(count));
				}
				count=props.get("BYSETPOS");
				if (count!=null) {
					if (count.contains(",")) {
						// Only the first position is kept: BYSETPOS=1,3 sets monthWeek to 1.
						count=count.substring(0, count.indexOf(","));
					}
					erg.setMonthWeek(Integer.parseInt(count));
				}

				String week = props.get("WKST");
				if (week != null) {
					if (weekdayNumbers == null) {
						synchronized (IcalRecurrenceParser.class){
							weekdayNumbers=new HashMap<String, Integer>(7);
							weekdayNumbers.put("SU", Calendar.SUNDAY);
							weekdayNumbers.put("MO", Calendar.MONDAY);
							weekdayNumbers.put("TU", Calendar.TUESDAY);
							weekdayNumbers.put("WE", Calendar.WEDNESDAY);
							weekdayNumbers.put("TH", Calendar.THURSDAY);
							weekdayNumbers.put("FR", Calendar.FRIDAY);
							weekdayNumbers.put("SA", Calendar.SATURDAY);

							utcDateTimeFormat.setTimeZone(TimeZoneCache.getTimeZone("GMT"));
						}
					}
					// An unknown WKST code leaves the week start unchanged.
					Integer i = weekdayNumbers.get(week);
					if (i!=null) {
						erg.setWeekstart(i);
					}
				}


				String byday = props.get("BYDAY");
				if (byday!=null) {
					StringTokenizer btok2=new StringTokenizer(byday, ",");
					while (btok2.hasMoreTokens()) {
						String day=btok2.nextToken();
						if (day.length()>0) {
							// A leading minus with a digit 1 to 5 counts from the month's end:
							// -1FR sets monthWeek to -1 and leaves FR.
							if (day.startsWith("-")) {
								String negweek = day.substring(1, 2);
								char negweekc=negweek.charAt(0);
								if (negweekc>='1' && negweekc<='5') {
									erg.setMonthWeek(-Integer.parseInt(negweek));
									day = day.substring(2);
								}
							} else {
								char weekc=day.charAt(0);
								if (weekc>='1' && weekc<='5') {
									// Subtracting 48, the code of '0', turns the digit into its
									// value: 2MO sets monthWeek 2 and leaves MO. Because BYDAY is
									// read after BYSETPOS, and each prefixed token overwrites
									// monthWeek, the last prefixed token wins.
									erg.setMonthWeek(weekc - 48);
									day=day.substring(1);
								}
							}
							// Unprefixed tokens and the remainders of prefixed ones set the
							// matching weekday flags; unknown codes set none.
							if ("SU".equals(day)) {
								erg.setRecSunday(true);
							}
							if ("MO".equals(day)) {
								erg.setRecMonday(true);
							}
							if ("TU".equals(day)) {
								erg.setRecTuesday(true);
							}
							if ("WE".equals(day)) {
								erg.setRecWednesday(true);
							}
							if ("TH".equals(day)) {
								erg.setRecThursday(true);
							}
							if ("FR".equals(day)) {
								erg.setRecFriday(true);
							}
							if ("SA".equals(day)) {
								erg.setRecSaturday(true);
							}
						}
					}
				}

				byday=props.get("BYMONTHDAY");
				if (byday!=null) {
					// Day n sets bit n-1 of one mask, and day -n sets bit n-1 of the other.
					// Example: 1,15,-1 gives bymonthdaybits 1 | 1<<14 = 16385 and
					// negbymonthdaybits 1. Zero and values beyond 31 are dropped.
					int bymonthdaybits=0;
					int negbymonthdaybits=0;
					StringTokenizer btok2=new StringTokenizer(byday, ",");
					while (btok2.hasMoreTokens()) {
						String day=btok2.nextToken();
						if (day.length()>0) {
							int daynum=Integer.parseInt(day);
							if (daynum>0 && daynum<=31) {
								bymonthdaybits=bymonthdaybits | (1<<(daynum-1));
							}
							if (daynum>=-31 && daynum<0) {
								negbymonthdaybits=negbymonthdaybits | (1<<(-daynum-1));
							}
						}
					}
					erg.bymonthdaybits=bymonthdaybits;
					erg.negbymonthdaybits=negbymonthdaybits;
				}

				String untilstring=props.get("UNTIL");
				if (untilstring!=null) {
					erg.setUntilHasTime(untilstring.contains("T"));
					if (erg.isUntilHasTime()) {
						// An UNTIL with a time but no Z gets a Z appended, so it is always read as
						// UTC.
						if (!untilstring.endsWith("Z")) {
							PrileLiaHelper.logInfo("PrileLia", "Appended Z to " + untilstring);
							untilstring = untilstring + "Z";
						}
					}
					// An unreadable UNTIL is logged and skipped, leaving any previous until value
					// in place, instead of aborting the parse.
					try {
						erg.setUntilDatetime((erg.isUntilHasTime()? utcDateTimeFormat : dateFormat).parse(untilstring));
					} catch (ParseException e) {
						e.printStackTrace();
						PrileLiaHelper.logInfo("PrileLia", "Invalid until value ignored: " + untilstring);
					}
				}
				if (props.containsKey("FROMCOMP")) {
					erg.set_byCompletionDate(true);
				}
			} else if ("EXDATE".equals(iline.name) && iline.value!=null) {
				String v2=iline.value;
				// Set TZID
				if (v2.contains(";")) {
					// Text before the first semicolon is taken as the TZID and written into the
					// line's properties, replacing any TZID parameter, before the rest is split on
					// commas.
					String tzid=v2.substring(0, v2.indexOf(';'));
					iline.properties.put("TZID", tzid);
					v2 = v2.substring(v2.indexOf(';') + 1);
				}
				// Add more EX dates
				if (v2.contains(",")) {
					String[] parts = v2.split(",");
					for (String p : parts) {
						addExdate(erg, iline, overrideTimeZone, p);
					}
				} else {
					addExdate(erg, iline, overrideTimeZone, v2);
				}
			} else if ("RDATE".equals(iline.name)) {
				// Explicit dates force CUSTOM, even when an earlier RRULE named a frequency.
				erg.setFreq(RecurrenceFreqType.CUSTOM);

				// Each extra occurrence gets the event's length. Example: start 09:00 and end
				// 10:30 give diff 5,400,000 ms, so each RDATE becomes a 90-minute span. With no
				// end the length is 0; with no start it stays 0.
				long diff = 0;
				if (erg.getStartDateTime() != null) {
					Date end = erg.getEndDateTime();
					if (end == null) {
						end = erg.getStartDateTime();
					}
					diff = end.getTime() - erg.getStartDateTime().getTime();
				}

				// New dates are appended to any list built by earlier RDATE lines.
				List<DateSpan> dates = erg.get_occurrenceList() != null ? erg.get_occurrenceList() : new ArrayList<DateSpan>();
				String value = iline.properties.get("VALUE");
				// && binds tighter than ||, so this accepts VALUE=DATE or DATE-TIME, or no VALUE
				// at all when the line has a value.
				if (value != null && (value.equals("DATE") || value.equals("DATE-TIME")) || value == null && iline.value != null) { // DATE or DATE-TIME
					StringTokenizer btok2 = new StringTokenizer(iline.value, ",");
					// Values without Z use the start's zone, or the caller's zone when the start
					// had none.
					if (erg.getStartTz() != null) {
						dateTimeFormat.setTimeZone(resolveZone(erg.getStartTz(), overrideTimeZone));
					} else if (usecal != null) {
						dateTimeFormat.setTimeZone(usecal.getTimeZone());
					}
					while (btok2.hasMoreTokens()) {
						String item = btok2.nextToken();
						// ParsedDate is given this parser and the text of one item, and returns
						// the date with a flag saying whether it was date-only.
						ParsedDate parsedDate = new ParsedDate(this, item).parse();
						Date adate = parsedDate.date;
						boolean allday = parsedDate.allDay;
						dates.add(new DateSpan(adate, allday, new Date(adate.getTime() + diff)));
					}
				} else if (value != null && value.equals("PERIOD") && iline.value != null) { // PERIOD
					String tz = mapZoneName(iline.properties.get("TZID"));
					// With no TZID parameter, a prefix before the first semicolon is taken as the
					// zone and removed from the value; failing that, the start's zone is used.
					if (tz == null && iline.value.indexOf(';') > 0) {
						tz = iline.value.substring(0, iline.value.indexOf(';'));
						iline.value = iline.value.substring(iline.value.indexOf(';') + 1);
					}
					if (tz == null) {
						tz = erg.getStartTz();
					}
					TimeZone p = resolveZone(tz, overrideTimeZone);

					StringTokenizer btok2 = new StringTokenizer(iline.value, ",");
					dateTimeFormat.setTimeZone(p);
					while (btok2.hasMoreTokens()) {
						String oneItem = btok2.nextToken();
						int x = oneItem.indexOf("/");
						// start/end pairs become spans with both ends parsed; the all-day flag
						// comes only from the start. A single value becomes a span of zero length.
						if (x > 0) {
							String dstart = oneItem.substring(0, x);
							String dend = oneItem.substring(x + 1);
							ParsedDate parsedDate = new ParsedDate(this, dstart).parse();
							Date adate = parsedDate.date;
							boolean allday = parsedDate.allDay;
							ParsedDate parsedDate2 = new ParsedDate(this, dend).parse();
							dates.add(new DateSpan(adate, allday, parsedDate2.date));
						} else {
							ParsedDate parsedDate = new ParsedDate(this, oneItem).parse();
							Date adate = parsedDate.date;
							boolean allday = parsedDate.allDay;
							dates.add(new DateSpan(adate, allday, parsedDate.date));
						}
					}
				}
				// The list is stored even when no dates were added.
				erg.set_occurrenceList(dates);
			}
		}
		return ignoreSection;
		}
	}


	@SneakyThrows
	private void addExdate(final ParsedRecurrence erg, LineContent iline, TimeZone overrideTimeZone, String p) {
		// Blank pieces from splitting, such as those around a trailing comma, add nothing.
		if (!StringUtils.isBlank(p)) {
			TitledDate currencyType=new TitledDate();
			currencyType.title = mapZoneName(iline.properties.get("TZID"));
			currencyType.flag = p.indexOf("T")>0;
			SimpleDateFormat exdfmt = null;
			if (currencyType.flag) {
				if (p.endsWith("Z")) {
					exdfmt = utcDateTimeFormat;
				}
				else {
					exdfmt = dateTimeFormat;
					// The EXDATE's own TZID decides the zone. When it resolves to GMT, the start's
					// zone is used, and when that also resolves to GMT, overrideTimeZone is used.
					exdfmt.setTimeZone(resolveZone(currencyType.title, resolveZone(erg.getStartTz(), overrideTimeZone)));
				}
			} else {
				exdfmt = dateFormat;
			}
			// Called only from parseLine, so this parse already runs under the class lock.
			currencyType.date = exdfmt.parse(p);

			erg.addExdate(currencyType);
		}
	}


	/**
	 * Reads the value of any date line with the same rules as DTSTART: a Z suffix means UTC,
	 * otherwise the line's TZID is used, with tz used when that TZID resolves to GMT. Date-only
	 * values use dateFormat's current zone.
	 */
	public final Date parseDateValue(LineContent lnc, final TimeZone tz) throws ParseException {
		synchronized (IcalRecurrenceParser.class) {
		final String tzid=mapZoneName(lnc.properties.get("TZID"));

		// Despite its name, this flag marks a time part, not a time zone.
		boolean hasTz=lnc.value.indexOf("T")>0;

		SimpleDateFormat sfmt;

		if (hasTz) {
			if (lnc.value.endsWith("Z")) {
				sfmt = utcDateTimeFormat;
			}
			else {
				sfmt = dateTimeFormat;
				sfmt.setTimeZone(resolveZone(tzid, tz));
			}
		} else {
			sfmt = dateFormat;
		}

		return sfmt.parse(lnc.value);
		}
	}

	protected static TimeZone resolveZone(final String tzid, final TimeZone tz) {
		// Example: a TZID that resolves to Europe/Berlin keeps that zone, while one that resolves
		// to GMT is replaced by tz when tz is given; a null tz leaves GMT.
		TimeZone z = TimeZoneCache.getTimeZone(tzid);

		// Use the given TimeZone instead if the parsed timezone is GMT.
		if (tz != null && "gmt".equalsIgnoreCase(z.getID())) {
			z = tz;
		}
		return z;
	}


	/**
	 * Strips surrounding quotes and translates Windows time zone names, which some iCal
	 * implementations write, to Java time zone IDs.
	 */
	protected static String mapZoneName(String ms) {
		String erg=ms;
		if (ms!=null) {
			// Quotes are removed only when both ends carry one, so a quoted TZID yields the bare
			// name.
			if (ms.startsWith("\"") && ms.endsWith("\"")) {
				erg=ms.substring(1, ms.length()-1);
			}
			// These fixed names are checked before the WindowsTimeZones table and win over it. Any
			// name that matches neither comes back unchanged apart from quote removal, and null
			// stays null.
			if ("Pacific Standard Time".equals(erg)) {
				erg="America/Los_Angeles";
			} else if ("Mountain Standard Time".equals(erg)) {
				erg="America/Denver";
			} else if ("Alaskan Standard Time".equals(erg)) {
				erg="America/Juneau";
			} else if ("Central Standard Time".equals(erg)) {
				erg="America/Chicago";
			} else if ("W. Europe Standard Time".equals(erg)) {
				erg="Europe/Berlin";
			} else if ("Romance Standard Time".equals(erg)) {
				erg="Europe/Berlin";
			} else if ("Canada Central Standard Time".equals(erg)) {
				erg="America/Edmonton";
			} else if ("Arabian Standard Time".equals(erg)) {
				erg="Asia/Dubai";
			} else if (WindowsTimeZones.WINDOWS_TIMEZONE_IDS.containsKey(erg)) {
				erg=WindowsTimeZones.WINDOWS_TIMEZONE_IDS.get(erg);
			}
		}
		return erg;
	}


    /**
     * Formats a Date as a UTC datetime string (yyyyMMdd'T'HHmmss'Z').
     *
     * @param date  Date to be formatted
     * @return the formatted UTC datetime
     */
    public static synchronized String format(Date date) {
        // As a static synchronized method it holds the same class monitor as the parsing blocks,
        // so it never formats while a parse is using this shared formatter.
        return utcDateTimeFormat.format(date);
    }

}
