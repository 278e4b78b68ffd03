/*
 * Stores one recurrence rule of an event as a JPA entity, and converts it to iCalendar-style text,
 * to a localized description and to an estimated end date. The persisted fields hold the
 * frequency, interval, count limit, start, end and until dates, weekday flags, month-week, month
 * bits and month-day bits. Transient fields hold derived or in-memory data: the explicit
 * occurrence list used by CUSTOM rules, exception dates, a cached multiday answer and a cached
 * start calendar. Weekday numbers throughout follow java.util.Calendar, with 1 for Sunday and 7
 * for Saturday. The two static GMT calendars are shared by all instances, and each call to
 * getStartDateTime(tz) or getEndDateTime(tz) changes their zone.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.formatting.DateContext;
import com.prilelia.desktop.foundation.LabeledPart;
import com.prilelia.desktop.model.DateSpan;
import com.prilelia.desktop.model.RecurrenceFreqType;
import com.prilelia.desktop.model.TitledDate;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;
import com.prilelia.desktop.persistency.IcalRecurrenceParser;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

import unnamed.PrileLiaHelper;

@Entity
@Table(name="ParsedRecurrence", indexes = {
		@Index(name = "ParsedRecurrenceFkEvent", columnList = "fkEvent")
})
public class ParsedRecurrence implements PrimaryKeyed, Cloneable {
	
	// Primary key, filled in by the database's identity column on insert.
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	public int pk;
	@Override
	public int getPk() {
		return pk;
	}
	@Override
	public void setPk(int pk) {
		this.pk = pk;
	}

	// Key of the owning event row; the table index on this column serves lookups by event.
	private int fkEvent;
	// New rules start as DAILY until a caller sets another frequency.
	private RecurrenceFreqType freq = RecurrenceFreqType.DAILY;
	// Values of 0 or less are treated as 1 by calcEndDate, and only values above 1 are written as
	// INTERVAL.
	private int interval;
	// A value above 0 means a fixed number of occurrences; createRecurrenceString then writes
	// COUNT and ignores untilDatetime.
	private int countlimit;
	// False marks an all-day start, which getStartDateTime(tz) may convert by zone.
	private boolean startHasTime;
	private String startTz;
	private Date startDateTime;
	// Derived from startDateTime, so setStartDateTime clears it.
	@Transient
	private java.util.Calendar _cachedStartDateTimeCalendar;
	private boolean endHasTime;
	private String endTz;
	private Date endDateTime;
	private boolean untilHasTime;
	private String untilTz;
	private Date untilDatetime;
	private boolean recMonday;
	private boolean recTuesday;
	private boolean recWednesday;
	private boolean recThursday;
	private boolean recFriday;
	private boolean recSaturday;
	private boolean recSunday;

	// Filled once by isMultiday and then returned as is; no method in this class resets it, so
	// later changes to start or end leave the cached answer unchanged.
	@Transient
	private Boolean _multiday; 

	/**
	 * The number of monthWeek with day of week (for example 1 first sunday, -1 last sunday)
	 */
	private int monthWeek;
	
	private int weekstart; 
 	
	/**
	 * the month is represented by bit flags (bit n set for month n).
	 */
	private int bymonth;
	
	// Kept only in memory; this class only reads and writes it through its accessors.
	@Transient
	private boolean _byCompletionDate;
	
	// Explicit occurrences for CUSTOM rules, null until set; add_occurrenceListEntry and the
	// CUSTOM branch of createRecurrenceString need it non-null, while get_occurrenceListAsText
	// returns "" for null.
	@Transient
	private List<DateSpan> _occurrenceList;

	// Created on the first addExdate call, so it stays null when no exception date was added.
	@Transient
	private List<TitledDate> _exdateList;

	// Bit i-1 marks day i of the month, so day 1 is bit 0 and day 31 is bit 30.
	public int bymonthdaybits;
	
	// Only read by isByMonthDaySelected in this class.
	public int negbymonthdaybits;
	
	
	
	public int getFkEvent() {
		return fkEvent;
	}
	public void setFkEvent(int fkEvent) {
		this.fkEvent = fkEvent;
	}
	public RecurrenceFreqType getFreq() {
		return freq;
	}
	public void setFreq(RecurrenceFreqType freq) {
		this.freq = freq;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public int getCountlimit() {
		return countlimit;
	}
	public void setCountlimit(int countlimit) {
		this.countlimit = countlimit;
	}
	public boolean isStartHasTime() {
		return startHasTime;
	}
	public void setStartHasTime(boolean startHasTime) {
		this.startHasTime = startHasTime;
	}
	public String getStartTz() {
		return startTz;
	}
	public void setStartTz(String startTz) {
		this.startTz = startTz;
	}
	public Date getStartDateTime() {
		return startDateTime;
	}
	
	private static java.util.Calendar _calgmt = new GregorianCalendar(LabeledPart.parseTimeZone("gmt"));
	// Its zone is set to the caller's zone on each conversion, while _calgmt stays in GMT.
	private static java.util.Calendar _gregorian = new GregorianCalendar(LabeledPart.parseTimeZone("gmt"));
	
	// For an all-day start, when PrileLiaHelper.allDayGmt is on, the stored value is converted to
	// the given zone through CalendarDataManager.convertAllDayDate. Otherwise the stored date is
	// returned unchanged. The method is synchronized because it reconfigures the static
	// _gregorian.
	public synchronized Date getStartDateTime(TimeZone tz) {
		if (!isStartHasTime() && PrileLiaHelper.allDayGmt) {
			_gregorian.setTimeZone(tz);
			return CalendarDataManager.convertAllDayDate(_gregorian, _calgmt, startDateTime);
		}
		return startDateTime;
	}
	public void setStartDateTime(Date startDateTime) {
		this.startDateTime = startDateTime;
		_cachedStartDateTimeCalendar = null;
	}
	public boolean isEndHasTime() {
		return endHasTime;
	}
	public void setEndHasTime(boolean endHasTime) {
		this.endHasTime = endHasTime;
	}
	public String getEndTz() {
		return endTz;
	}
	public void setEndTz(String endTz) {
		this.endTz = endTz;
	}
	public Date getEndDateTime() {
		return endDateTime;
	}
	// Same conversion rule as getStartDateTime(tz), applied to the end date and endHasTime.
	public synchronized Date getEndDateTime(TimeZone tz) {
		if (!isEndHasTime() && PrileLiaHelper.allDayGmt) {
			_gregorian.setTimeZone(tz);
			return CalendarDataManager.convertAllDayDate(_gregorian, _calgmt, endDateTime);
		}
		return endDateTime;
	}
	
	public void setEndDateTime(Date endDateTime) {
		this.endDateTime = endDateTime;
	}	
	
	public boolean isUntilHasTime() {
		return untilHasTime;
	}
	public void setUntilHasTime(boolean untilHasTime) {
		this.untilHasTime = untilHasTime;
	}
	public String getUntilTz() {
		return untilTz;
	}
	public void setUntilTz(String untilTz) {
		this.untilTz = untilTz;
	}
	public Date getUntilDatetime() {
		return untilDatetime;
	}
	public void setUntilDatetime(Date untilDatetime) {
		this.untilDatetime = untilDatetime;
	}
	public boolean isRecMonday() {
		return recMonday;
	}
	public void setRecMonday(boolean recMonday) {
		this.recMonday = recMonday;
	}
	public boolean isRecTuesday() {
		return recTuesday;
	}
	public void setRecTuesday(boolean recTuesday) {
		this.recTuesday = recTuesday;
	}
	public boolean isRecWednesday() {
		return recWednesday;
	}
	public void setRecWednesday(boolean recWednesday) {
		this.recWednesday = recWednesday;
	}
	public boolean isRecThursday() {
		return recThursday;
	}
	public void setRecThursday(boolean recThursday) {
		this.recThursday = recThursday;
	}
	public boolean isRecFriday() {
		return recFriday;
	}
	public void setRecFriday(boolean recFriday) {
		this.recFriday = recFriday;
	}
	public boolean isRecSaturday() {
		return recSaturday;
	}
	public void setRecSaturday(boolean recSaturday) {
		this.recSaturday = recSaturday;
	}
	public boolean isRecSunday() {
		return recSunday;
	}
	public void setRecSunday(boolean recSunday) {
		this.recSunday = recSunday;
	}
	public void clearRecDays() {
		recMonday = false;
		recTuesday = false;
		recWednesday = false;
		recThursday = false;
		recFriday = false;
		recSaturday = false;
		recSunday = false;
	}
	public int getMonthWeek() {
		return monthWeek;
	}
	public void setMonthWeek(int monthWeek) {
		this.monthWeek = monthWeek;
	}
	public int getWeekstart() {
		return weekstart;
	}
	public void setWeekstart(int weekstart) {
		this.weekstart = weekstart;
	}
	public int getBymonth() {
		return bymonth;
	}
	
	// The bit index equals the month number, so month 3 tests the value 8.
	public boolean isBymonthbits(int bit) {
		if ((bymonth & (1 << bit)) != 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public void setBymonth(int bymonth) {
		this.bymonth = bymonth;
	}
	// Rebuilds bymonth from a comma list, so "1,3" gives 2 + 8 = 10. A non-numeric entry stops
	// parsing and keeps the bits set before it. A null argument throws from split, which this
	// method does not catch.
	public void set_BymonthbitsFromString(String bymonthS) {
		bymonth = 0;
		try {
	    	String[] ss = bymonthS.split(",");
	    	for (String s : ss) {
	    		int i = Integer.parseInt(s);
				bymonth += 1 << i;
	    	}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			e.printStackTrace();
		}
	}
	public boolean is_byCompletionDate() {
		return _byCompletionDate;
	}
	public void set_byCompletionDate(boolean byCompletionDate) {
		_byCompletionDate = byCompletionDate;
	}
	
	public List<DateSpan> get_occurrenceList() {
		return _occurrenceList;
	}
	public void set_occurrenceList(List<DateSpan> occurrenceList) {
		_occurrenceList = occurrenceList;
	}
	
	public void addExdate(TitledDate ex) {
		if (_exdateList == null) {
			_exdateList = new ArrayList<TitledDate>();
		}
		_exdateList.add(ex);
	}
	
	public List<TitledDate> get_exdateList() {
		return _exdateList;
	}
	
	public void set_exdateList(List<TitledDate> exdateList) {
		_exdateList = exdateList;
	}

	// Uses Calendar DAY_OF_WEEK numbering; any number outside 1..7 returns false.
	public boolean isActiveOnWeekday(int weekday) {
		switch (weekday) {
		case 1: 
			return recSunday;
		case 2: 
			return recMonday;
		case 3: 
			return recTuesday;
		case 4: 
			return recWednesday;
		case 5: 
			return recThursday;
		case 6: 
			return recFriday;
		case 7: 
			return recSaturday;
		}
		return false;
	}
	
	// Numbers outside 1..7 change nothing.
	public void setActiveOnWeekday(int weekday, boolean active) {
		switch (weekday) {
		case 1: 
			recSunday = active;
			break;
		case 2: 
			recMonday = active;
			break;
		case 3: 
			recTuesday = active;
			break;
		case 4: 
			recWednesday = active;
			break;
		case 5: 
			recThursday = active;
			break;
		case 6: 
			recFriday = active;
			break;
		case 7: 
			recSaturday = active;
			break;
		}
	}
	
	public boolean isWeekdaySelected() {
		if (recSunday || recMonday || recTuesday || recWednesday ||
				recThursday || recFriday || recSaturday) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean isAllWeekdaysSelected() {
		if (recSunday && recMonday && recTuesday && recWednesday &&
				recThursday && recFriday && recSaturday) {
			return true;
		}
		else {
			return false;
		}
	}
	
	// Returns true as soon as two flags are counted. It checks the first four days, then the rest,
	// so the result always equals getWeekdaysSelectedCount() > 1.
	public boolean isMoreThanOneWeekdaySelected() {
		int c = 0;
		if (recSunday) {
			c++;
		}
		if (recMonday) {
			c++;
		}
		if (recTuesday) {
			c++;
		}
		if (recWednesday) {
			c++;
		}
		if (c > 1) {
			return true;
		}
		if (recThursday) {
			c++;
		}
		if (recFriday) {
			c++;
		}
		if (recSaturday) {
			c++;
		}
		if (c > 1) {
			return true;
		}
		return false;
	}

	public int getWeekdaysSelectedCount() {
		int c = 0;
		if (recSunday) {
			c++;
		}
		if (recMonday) {
			c++;
		}
		if (recTuesday) {
			c++;
		}
		if (recWednesday) {
			c++;
		}
		if (recThursday) {
			c++;
		}
		if (recFriday) {
			c++;
		}
		if (recSaturday) {
			c++;
		}
		return c;
	}

	// cStart and cEnd are scratch calendars and are overwritten, and both dates are converted with
	// cStart's zone. The end is moved back one second, so an event from 10:00 to the following
	// midnight counts as one day. The answer is cached in _multiday, and a missing start or end
	// caches false.
	public boolean isMultiday(CalendarEventStore eventStore, java.util.Calendar cStart, java.util.Calendar cEnd) {
		if (_multiday == null) {
			if (getStartDateTime() != null && getEndDateTime() != null) {
				cStart.setTime(getStartDateTime(cStart.getTimeZone()));
				cEnd.setTimeInMillis(getEndDateTime(cStart.getTimeZone()).getTime()-1000);
				if (cEnd.getTime().before(cStart.getTime())) {
					// an end before the start is treated as zero length
					cEnd.setTime(cStart.getTime());
				}
				_multiday = cStart.get(java.util.Calendar.DAY_OF_YEAR) != cEnd.get(java.util.Calendar.DAY_OF_YEAR) ||
						cStart.get(java.util.Calendar.YEAR) != cEnd.get(java.util.Calendar.YEAR);
			}
			else {
				_multiday = false;
			}
		}
		return _multiday;
	}
	
	// Estimates when the last occurrence ends, but only for count-limited rules. It returns null
	// when there is no count, no start or end, or for CUSTOM.
	public Date calcEndDate(DateContext dc) {
		if (countlimit > 0) {
			if (getStartDateTime() == null || getEndDateTime() == null) {
				return null;
			}
			int i = interval;
			if (i <= 0) {
				i = 1;
			}
			java.util.Calendar c = dc.getCalendar();
			switch (freq) {
			// The end is moved forward countlimit × interval years, then back 14 days. With count
			// 3 and interval 2 it moves 6 years ahead, then back 14 days, so the result lies
			// before the first occurrence past the limit.
			case YEARLY:
				c.setTime(getEndDateTime());
				c.add(java.util.Calendar.YEAR, countlimit * i);
				c.add(java.util.Calendar.DAY_OF_MONTH, -14);
				return c.getTime();
			case MONTHLY:
				c.setTime(getEndDateTime());
				c.add(java.util.Calendar.MONTH, countlimit * i);
				c.add(java.util.Calendar.DAY_OF_MONTH, -14);
				return c.getTime();
			case WEEKLY:
				// Weekly counting starts from the start date. The interval scales the occurrence
				// count, and one is subtracted because the start itself is the first occurrence.
				c.setTime(getStartDateTime());
				int wd = c.get(java.util.Calendar.DAY_OF_WEEK);
				int cl = countlimit;
				if (interval > 0) {
					cl *= interval;
				}
				cl--;
				wd = (wd % 7) + 1;
				int d = 0;
				// With no weekday selected, or exactly one selected that matches the day after the
				// start, whole weeks are added. Otherwise the loop walks day by day from the day
				// after the start, lowering cl at each selected weekday, and stops after at most
				// 10000 days. For example, a Monday start with Monday and Wednesday selected and
				// count 3 gives cl 2; Wednesday lowers it to 1 at d 2, and the next Monday reaches
				// 0 at d 7.
				if ((getNumberOfWeekdaysSelected() == 1 && isActiveOnWeekday(wd)) || getNumberOfWeekdaysSelected() == 0) {
					d = 0 + cl * 7;
				}
				else {
					while (cl > 0 && d < 10000) {
						if (isActiveOnWeekday(wd)) {
							cl--;
						}
						d++;
						wd = (wd % 7) + 1;
					}
				}
				c.add(java.util.Calendar.DAY_OF_MONTH, d);
				return c.getTime();
			case DAILY:
				c.setTime(getStartDateTime());
				// The start is moved (count − 1) × interval days, so count 5 with interval 2 ends
				// 8 days after the start.
				c.add(java.util.Calendar.DAY_OF_MONTH, (countlimit - 1) * i);
				return c.getTime();
			case CUSTOM:
				return null;
			}
		}
		return null;
	}
	
	private int getNumberOfWeekdaysSelected() {
		int n = 0;
		n += recMonday ? 1 : 0;
		n += recTuesday ? 1 : 0;
		n += recWednesday ? 1 : 0;
		n += recThursday ? 1 : 0;
		n += recFriday ? 1 : 0;
		n += recSaturday ? 1 : 0;
		n += recSunday ? 1 : 0;
		return n;
	}
	
	/**
	 * For internal use only - optimization. Don't persist to dB.
	 */
	public java.util.Calendar get_cachedStartDateTimeCalendar() {
		return _cachedStartDateTimeCalendar;
	}
	/**
	 * For internal use only - optimization. Don't persist to dB.
	 */
	public void set_cachedStartDateTimeCalendar(
			java.util.Calendar cachedStartDateTimeCalendar) {
		this._cachedStartDateTimeCalendar = cachedStartDateTimeCalendar;
	}

	// Builds DTSTART and DTEND lines, plus an RRULE line, or an RDATE line for CUSTOM rules. The
	// event's own start and end are preferred, with this rule's stored values as the fallback. The
	// zone id comes from the event, else from its calendar, else from the value
	// eventStore.getDatePattern() returns.
	public java.lang.String createRecurrenceString(Event event, CalendarEventStore eventStore) {
		java.util.Calendar c = eventStore.getCalendar();
		Date startTime = event.getStartTime() != null ? event.getStartTime() : getStartDateTime(); 
		c.setTime(startTime);
		Calendar calendar = eventStore.getCalendarOf(event);
		String tzid = !StringUtils.isEmpty(event.getStartTimeZone()) ? event.getStartTimeZone() :
			(calendar != null ? calendar.getTimezoneNotNull() : eventStore.getDatePattern());
		
		SimpleDateFormat sdf1;
		SimpleDateFormat sdf2;
		// All-day events use date-only formats. For timed events sdf1 writes local times in tzid,
		// while sdf2 is always set to GMT for UNTIL values.
		if (event.isAllday()) {
			sdf1 = new SimpleDateFormat("yyyyMMdd");
			sdf2 = new SimpleDateFormat("yyyyMMdd");
		}
		else {
			sdf1 = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			sdf2 = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			sdf1.setTimeZone(LabeledPart.parseTimeZone(tzid));
		}
		sdf2.setTimeZone(LabeledPart.parseTimeZone("gmt"));

		Date endTime = event.getEndTime() != null ? event.getEndTime() : getEndDateTime(); 
		// An all-day end before the start is clamped to the start.
		if (event.isAllday() && endTime.before(startTime)) {
			endTime = startTime; 
		}
		
		
		String s;
		if (freq != RecurrenceFreqType.CUSTOM) {
			String frstr = "";
			String s2 = "";
			switch (freq) {
			case YEARLY:
				frstr = "YEARLY";
				break;
			case MONTHLY:
				frstr = "MONTHLY";
				String s1;
				// A nonzero monthWeek with weekdays selected gives BYSETPOS, for example
				// ";BYSETPOS=-1;BYDAY=MO,FR". Without selected weekdays, the start's own weekday
				// is prefixed by the position, for example ";BYDAY=2TU". A monthWeek of 0 uses the
				// start's day of month.
				if (monthWeek != 0) {
					if (isWeekdaySelected()) {
						s1 = buildByDayWeekdaysString();
						s1 = ";BYSETPOS=" + monthWeek + s1;						
					}
					else {
						s1 = getWeekdayString(c.get(java.util.Calendar.DAY_OF_WEEK));
						s1 = ";BYDAY=" + monthWeek + s1;
					}
				}
				else {
					s1 = ";BYMONTHDAY=" + c.get(java.util.Calendar.DAY_OF_MONTH);
				}
				// WKST comes from the store's first-day-of-week setting, mapped with Calendar
				// numbering.
				s2 = ";WKST=" + getWeekdayString(eventStore.getFirstDayOfWeekSetting()) +
						s1;
				break;
			case WEEKLY:
				frstr = "WEEKLY";
				// If no weekday is selected, buildByDayWeekdaysString returns "" and only WKST is
				// written.
				s1 = buildByDayWeekdaysString();
				s2 = ";WKST=" + getWeekdayString(eventStore.getFirstDayOfWeekSetting()) +
						s1;
				break;
			case DAILY:
				frstr = "DAILY";
				break;
			}
			String ivstr = "";
			if (interval > 1) {
				ivstr = ";INTERVAL=" + interval;
			}
			String untilstr = "";
			// COUNT takes precedence over UNTIL. For timed events UNTIL is written in UTC with a Z
			// suffix; for all-day events it is a plain date.
			if (countlimit > 0) {
				untilstr = ";COUNT=" + countlimit;
			}
			else if (untilDatetime != null) {
				if (!event.isAllday()) {
					untilstr = ";UNTIL=" + sdf2.format(untilDatetime) + "Z";
				}
				else {
					untilstr = ";UNTIL=" + sdf1.format(untilDatetime);
				}
			}
			if (event.isAllday()) {
				s = "DTSTART;VALUE=DATE:" + sdf1.format(startTime) + "\nDTEND;VALUE=DATE:" + sdf1.format(endTime);
			}
			else {
				s = "DTSTART;TZID=" + tzid + ":" + sdf1.format(startTime) 
					+ "\nDTEND;TZID=" + tzid + ":" + sdf1.format(endTime);
			}
			// A daily rule with interval 2 and count 5 gives
			// "RRULE:FREQ=DAILY;INTERVAL=2;COUNT=5".
			s += "\nRRULE:FREQ=" + frstr + s2 + ivstr + untilstr + "\n";
		}
		else {
			// In the CUSTOM case each stored occurrence becomes one RDATE value, joined by commas.
			// All-day events give a date, and timed events give a UTC start/end period, matching
			// the DATE or PERIOD value type.
			SimpleDateFormat sdfexd = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			sdfexd.setTimeZone(LabeledPart.parseTimeZone("gmt"));
			SimpleDateFormat sdfexdaf = new SimpleDateFormat("yyyyMMdd");
			
			String vs = event.isAllday() ? "DATE" : "PERIOD"; 
			StringBuilder exdst = new StringBuilder();
			for (DateSpan d : get_occurrenceList()) {
				if (exdst.length() > 0) {
					exdst.append(",");
				}
				if (event.isAllday()) {
					exdst.append(sdfexdaf.format(d.start));
				}
				else {
					exdst.append(sdfexd.format(d.start)).append("/").append(sdfexd.format(d.end));
				}
			}
			
			if (event.isAllday()) {
				s = "DTSTART;TZID=" + tzid + ":" + sdf1.format(startTime) 
					+ "\nDTEND;TZID=" + tzid + ":" + sdf1.format(endTime)
					+ "\nRDATE;VALUE=" + vs + ":" + exdst + "\n";				
			}
			else {
				s = "DTSTART;TZID=" + tzid + ":" + sdf1.format(startTime) 
					+ "\nDTEND;TZID=" + tzid + ":" + sdf1.format(endTime) 
					+ "\nRDATE;VALUE=" + vs + ":" + exdst + "\n";
			}		
		}

		return s;
	}
	// Maps Calendar weekday numbers to iCalendar two-letter codes; other numbers give "".
	protected String getWeekdayString(int i) {
		String s = "";
		switch (i) {
		case 1: s = "SU"; break;
		case 2: s = "MO"; break;
		case 3: s = "TU"; break;
		case 4: s = "WE"; break;
		case 5: s = "TH"; break;
		case 6: s = "FR"; break;
		case 7: s = "SA"; break;
		}
		return s;
	}

	// Days are listed Monday to Sunday, and substring(1) drops the leading comma, so Tuesday and
	// Sunday give ";BYDAY=TU,SU".
	private String buildByDayWeekdaysString() {
		StringBuffer buffer = new StringBuffer();
		
		if (recMonday) {
			buffer.append(",MO");
		}
		if (recTuesday) {
			buffer.append(",TU");
		}
		if (recWednesday) {
			buffer.append(",WE");
		}
		if (recThursday) {
			buffer.append(",TH");
		}
		if (recFriday) {
			buffer.append(",FR");
		}
		if (recSaturday) {
			buffer.append(",SA");
		}
		if (recSunday) {
			buffer.append(",SU");
		}
		
		if (buffer.length() > 0) {
			return ";BYDAY=" + buffer.substring(1);
		}
		else {
			return "";
		}
	}
	
	/**
	 * Builds a human-readable description of the recurrence.
	 */
	public String getAsText(ConvertTranslations ct, CalendarDataManager dataManager, boolean andSelectWeekdays, ResourceBundle bundle) {

		// The text is built as an interval phrase, then the unit, then an optional weekday part in
		// parentheses, then an until date. All words come from bundle keys, and getString throws
		// MissingResourceException for an absent key.
		StringBuffer t = new StringBuffer();
		
		if (freq != RecurrenceFreqType.CUSTOM) {
			if (getInterval() <= 1) {
				t.append(bundle.getString("every"));
			}
			else if (getInterval() == 2) {
				t.append(bundle.getString("every_second"));
			}
			else if (getInterval() == 3) {
				t.append(bundle.getString("every_third"));
			}
			else {
				// Intervals above 3 are passed to the every_x pattern as its first format
				// argument.
				t.append(MessageFormat.format(bundle.getString("every_x"), getInterval()));
			}
			
			t.append(" ");
			switch (getFreq()) {
			case DAILY:
				if (getInterval() <= 1) {
					t.append(bundle.getString("rec_day_1"));
				}
				else {
					t.append(bundle.getString("rec_day_n"));
				}
				break;
			case MONTHLY:
				if (getInterval() <= 1) {
					t.append(bundle.getString("rec_month"));
				}
				else {
					t.append(bundle.getString("rec_month_n"));
				}
				break;
			case WEEKLY:
				if (getInterval() <= 1) {
					t.append(bundle.getString("rec_week"));
				}
				else {
					t.append(bundle.getString("rec_week_n"));
				}
				break;
			case YEARLY:
				if (getInterval() <= 1) {
					t.append(bundle.getString("rec_year"));
				}
				else {
					t.append(bundle.getString("rec_year_n"));
				}
				break;
			}
			// Weekday details are added only when requested, only for WEEKLY or MONTHLY, and only
			// when at least one day is selected. With all seven days selected, the text under the
			// key lastday is used instead of a list.
			if (andSelectWeekdays && (getFreq() == RecurrenceFreqType.WEEKLY || getFreq() == RecurrenceFreqType.MONTHLY) && isWeekdaySelected()) {
				t.append(" (");
				if (isAllWeekdaysSelected()) {
					t.append(bundle.getString("lastday"));
				}
				else {
					if (getFreq() == RecurrenceFreqType.MONTHLY) {
						// Month positions 1 to 5 map to the keys firstsecond0 to firstsecond4, and
						// -1 maps to last. Any other value adds no prefix.
						if (getMonthWeek() == 1) {
							t.append(bundle.getString("firstsecond0")).append(" ");
						}
						else if (getMonthWeek() == 2) {
							t.append(bundle.getString("firstsecond1")).append(" ");
						}
						else if (getMonthWeek() == 3) {
							t.append(bundle.getString("firstsecond2")).append(" ");
						}
						else if (getMonthWeek() == 4) {
							t.append(bundle.getString("firstsecond3")).append(" ");
						}
						else if (getMonthWeek() == 5) {
							t.append(bundle.getString("firstsecond4")).append(" ");
						}
						else if (getMonthWeek() == -1) {
							t.append(bundle.getString("last")).append(" ");
						}
					}
					t.append(buildWeekdayList(dataManager, ct, true));
				}
				t.append(")");
			}
		}
		else {
			// CUSTOM rules are described by their sorted occurrence dates.
			t.append(get_occurrenceListAsText(dataManager));
		}
		if (untilDatetime != null) {
			t.append(" ");
			t.append(bundle.getString("until"));
			t.append(" ");
			// The until date is appended whenever it is set, using the data manager's date format.
			t.append(dataManager.getDateFormat().format(untilDatetime));
		}
		return t.toString();
	}
	
	// Walks exactly seven days from the calendar's first day of the week and formats each selected
	// day in that order. Full day names are used only when full is set and exactly one day is
	// selected; otherwise the short "EE" pattern is used.
	public String buildWeekdayList(CalendarDataManager dataManager, ConvertTranslations ct, boolean full) {
		java.util.Calendar cal = dataManager.getCalendar();
		cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
		cal.set(java.util.Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

		SimpleDateFormat sf;
		if (full && getWeekdaysSelectedCount() == 1) {
			sf = dataManager.createDateFormat("EEEE", ct);
		}
		else {
			sf = dataManager.createDateFormat("EE", ct);
		}
		sf.setTimeZone(dataManager.getTimeZone());
		
		StringBuffer buffer = new StringBuffer();
		do {
			if (isActiveOnWeekday(cal.get(java.util.Calendar.DAY_OF_WEEK))) {
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append(sf.format(cal.getTime()));
			}
			cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
		} while (cal.get(java.util.Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek());
		
		return buffer.toString();		
	}
	
	// Takes the selection from byweekdays instead of from this object's flags. A string shorter
	// than seven characters makes charAt throw.
	public static String buildWeekdayList(CalendarDataManager dataManager, ConvertTranslations ct, String byweekdays) {
		java.util.Calendar cal = dataManager.getCalendar();
		cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
		cal.set(java.util.Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

		SimpleDateFormat sf = dataManager.createDateFormat("EE", ct);
		sf.setTimeZone(dataManager.getTimeZone());
		
		StringBuffer buffer = new StringBuffer();
		do {
			// byweekdays holds one '0'/'1' flag per weekday, starting with Sunday
			if (byweekdays.charAt(cal.get(java.util.Calendar.DAY_OF_WEEK)-1) == '1') {
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append(sf.format(cal.getTime()));
			}
			cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
		} while (cal.get(java.util.Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek());
		
		return buffer.toString();		
	}

	// Only positive positions are recalculated, so -1 (last) is kept. Day 15 gives (14 / 7) + 1 =
	// 3.
	public void recalcMonthWeek(java.util.Calendar cSelectedDate) {
		if (getMonthWeek() > 0) {
			setMonthWeek(((cSelectedDate.get(java.util.Calendar.DAY_OF_MONTH) - 1) / 7) + 1);
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	// The property holds seven flags, Monday first, where '0' marks a workday. Only workdays are
	// set to b, and days marked '1' keep their current value. The default "0000011" selects Monday
	// to Friday.
	public void setRecWorkdays(boolean b) {
		String s = PropertyUtils.getPropertyOrDefault("generalweekenddays", "0000011");
		if (s.charAt(0) == '0') {
			setRecMonday(b);
		}
		if (s.charAt(1) == '0') {
			setRecTuesday(b);
		}
		if (s.charAt(2) == '0') {
			setRecWednesday(b);
		}
		if (s.charAt(3) == '0') {
			setRecThursday(b);
		}
		if (s.charAt(4) == '0') {
			setRecFriday(b);
		}
		if (s.charAt(5) == '0') {
			setRecSaturday(b);
		}
		if (s.charAt(6) == '0') {
			setRecSunday(b);
		}
	}
	public void setRecAlldays(boolean b) {
		recMonday = b;
		recTuesday = b;
		recWednesday = b;
		recThursday = b;
		recFriday = b;
		recSaturday = b;
		recSunday = b;
	}
	// Joins the exception dates with commas using IcalRecurrenceParser.format, and returns "" when
	// none were added.
	public String get_exdateListAsString() {
		StringBuilder sb = new StringBuilder();
		if (get_exdateList() == null) {
			return "";
		}
		for (TitledDate td : get_exdateList()) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(IcalRecurrenceParser.format(td.date));
		}
		return sb.toString();
	}
	public boolean isByMonthDay(int i) {
		if ((bymonthdaybits & (1 << (i-1))) != 0) {
			return true;
		}
		else {
			return false;
		}		
	}
	
	// True when either positive or negative month-day bits are set.
	public boolean isByMonthDaySelected() {
		if (bymonthdaybits == 0 && negbymonthdaybits == 0) {
			return false;
		}
		else {
			return true;
		}
	}
	// Adds d unless an equal start is already listed. The comparison follows d's allDay flag:
	// all-day entries are compared by day through dataManager.isSameDay, and timed entries by
	// exact start. The occurrence list must be non-null.
	public void add_occurrenceListEntry(DateSpan d, CalendarDataManager dataManager) {
		boolean found = false;
		for (DateSpan dc : get_occurrenceList()) {
			if (d.allDay) {
				if (dataManager.isSameDay(dc.start, d.start)) {
					found = true;
					break;
				}
			}
			else {
				if (dc.start.equals(d.start)) {
					found = true;
					break;
				}				
			}
		}
		if (!found) {
			get_occurrenceList().add(d);
		}
	}

	public String get_occurrenceListAsText(CalendarDataManager dataManager) {
		if (get_occurrenceList() == null) {
			return "";
		}

		StringBuilder s = new StringBuilder();
		
		DateFormat df = dataManager.getDateFormat();
		// The TreeSet sorts the start dates and drops duplicate starts before they are joined with
		// ", ".
		TreeSet<Date> ts = new TreeSet<Date>();
		for (DateSpan ds : get_occurrenceList()) {
			ts.add(ds.start);
		}
		for (Date d : ts) {
			if (s.length() > 0) {
				s.append(", ");
			}
			s.append(df.format(d));
		}
		return s.toString();
	}
	
	// Checks days in Calendar order, Sunday first, and returns 0 when no weekday is selected.
	public int getFirstSelectedWeekday() {
		for (int r = 1; r <= 7; r++) {
			if (isActiveOnWeekday(r)) {
				return r;
			}
		}
		return 0;
	}

}
