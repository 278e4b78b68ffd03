package com.prilelia.desktop.persistency;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.TasksListSource;
import com.prilelia.common.formatting.DateContext;
import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DateFormatter;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.foundation.LabeledPart;
import com.prilelia.desktop.foundation.TimeZoneCache;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.AccountCleanupUtils;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.IdSets;
import com.prilelia.desktop.model.ParsedRecurrenceException;
import com.prilelia.desktop.model.RecurrenceFreqType;
import com.prilelia.desktop.model.TitledDate;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Account.AccountType;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.model.db.Attachment;
import com.prilelia.desktop.model.db.Attendee;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Calendar.CalendarType;
import com.prilelia.desktop.model.db.CalendarFolder;
import com.prilelia.desktop.model.db.CalendarReminder;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GoogleCalendarDefaultReminder;
import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.model.db.TasksAccount.TasksAccountType;
import com.prilelia.desktop.network.TaskSyncManager;
import com.galmetix.searchsqlutil.SearchSQLUtil;
import com.galmetix.searchsqlutil.SearchSQLUtil.SQLCommand;
import com.sun.javafx.collections.ObservableListWrapper;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.joda.time.Days;
import org.joda.time.LocalDate;

import unnamed.PrileLiaHelper;

/**
 * Base store for calendars and events. It expands recurrences day by day into occurrences, caches
 * the sorted events of each day, and formats dates in the configured time zone. Subclasses supply
 * loadCalendars, parseRecurrence and createOccurrenceException.
 */
public abstract class CalendarEventStore implements DateContext {

  private final ObservableList<Calendar> calendars = new ObservableListWrapper<>(new ArrayList<>());

  private boolean calendarsLoaded = false;

  private DayEventCache dayEventCache = new DayEventCache();

  private List<SimpleEvent> cachedEvents;

  protected TaskSyncManager networkService;

  /**
   * Sorts the events of a day.
   */
  public Comparator<SimpleEvent> eventComparator = new EventDisplayComparator(this);

  protected Comparator<SimpleEvent> startTimeComparator = new EventStartComparator(this);

  protected ConvertTranslations translations;

  private ResourceBundle resourceBundle;

  private Map<String, Boolean> flagCache = new HashMap<>();

  public CalendarEventStore(ConvertTranslations translations, ResourceBundle resourceBundle) {
    this.translations = translations;
    this.resourceBundle = resourceBundle;
  }

  /**
   * Returns whether the event is shown as an all-day event. Events longer than a day count
   * as all-day events if this is enabled.
   * @param event
   * @return
   */
  public static boolean isShownAsAllday(SimpleEvent event) {
    // More than one day counts as all-day only when the longEventsAsAllday setting is on. An event
    // of exactly 24 h does not count here, unlike in isSpanningDays, which uses >=.
    return event.isAllday()
        || (PrileLiaHelper.longEventsAsAllday && event.getEndTime() != null && event.getStartTime() != null
            && event.getEndTime().getTime() - event.getStartTime().getTime() > 86400000L);
  }

  /**
   * Returns whether the two dates lie on different days.
   * @param date1
   * @param date2
   * @return false if one of the dates is null
   */
  public final boolean isOnDifferentDays(Date date1, Date date2) {
    boolean different = false;
    if (date1 != null && date2 != null) {
      java.util.Calendar c = getCalendar();
      c.setTime(date1);
      int year = c.get(java.util.Calendar.YEAR);
      int dayOfYear = c.get(java.util.Calendar.DAY_OF_YEAR);
      c.setTime(date2);
      // Year and day-of-year are compared in the store time zone, so the same instant can fall on
      // different days in another zone.
      different = year != c.get(java.util.Calendar.YEAR) || dayOfYear != c.get(java.util.Calendar.DAY_OF_YEAR);
    }
    return different;
  }

  /**
   * Returns the number of days between the two dates.
   * @param date1
   * @param date2
   * @return
   */
  public final int daysBetween(Date date1, Date date2) {
    java.util.Calendar c1 = createCalendarAt(date1);
    java.util.Calendar c2 = createCalendarAt(date2);
    // The result is the difference between local dates in the store zone, so a DST day counts as a
    // whole day. It is negative when date2 lies before date1.
    return Days.daysBetween(LocalDate.fromCalendarFields(c1), LocalDate.fromCalendarFields(c2)).getDays();
  }

  /**
   * Returns whether the event is shown as an all-day event within the given range. Events covering
   * the whole range count as all-day events if this is enabled.
   * @param event
   * @param start
   * @param end
   * @return
   */
  public static boolean isShownAsAlldayInRange(SimpleEvent event, Date start, Date end) {
    // Covering the whole range counts only when longEventsAsAllday is off and
    // rangeSpanningEventsAsAllday is on. The event's start and end must not be null on that path.
    return isShownAsAllday(event)
        || (start != null && end != null && !PrileLiaHelper.longEventsAsAllday
            && PrileLiaHelper.rangeSpanningEventsAsAllday
            && !event.getStartTime().after(start) && !event.getEndTime().before(end));
  }

  /**
   * Returns the sort order of the calendar of the event.
   * @param event
   * @return 0 if the calendar is unknown
   */
  public final int getSortOrderOf(SimpleEvent event) {
    Calendar calendar = getCalendarOf(event);
    if (calendar != null) {
      return calendar.getSortOrder();
    }
    return 0;
  }

  /**
   * Loads the calendars.
   */
  protected abstract void loadCalendars();

  protected final void setCalendars(List<Calendar> calendars) {
    synchronized (this.calendars) {
      this.calendars.setAll(calendars);
    }
    // The flag is set here, so loadCalendars has to end by calling setCalendars; otherwise
    // getCalendars calls loadCalendars again every time.
    calendarsLoaded = true;
    updateCalendarLookups();
  }

  public final ObservableList<Calendar> getCalendars() {
    if (!calendarsLoaded) {
      loadCalendars();
    }
    return calendars;
  }

  /**
   * Returns the calendars of a certain account. This implementation returns an empty list.
   * @param account
   * @return
   */
  public List<Calendar> getAccountCalendars(Account account) {
    // Subclasses override this; here the list is always empty.
    List<Calendar> ret = new ArrayList<>();
    ret.sort(Comparator.comparingInt(Calendar::getSortOrder));
    return ret;
  }

  /**
   * Returns the loaded calendars that belong to the account.
   * @param account
   */
  public final List<Calendar> getCalendarsOfAccount(Account account) {
    List<Calendar> ret = new ArrayList<>();
    synchronized (this.calendars) {
      // The loop runs over a copy, so the live list may change during it; getCalendars may load
      // the calendars first.
      for (Calendar c : new ArrayList<>(getCalendars())) {
        if (c.getFkAccount() == account.getPk()) {
          ret.add(c);
        }
      }
    }
    return ret;
  }

  /**
   * Adds the calendar to the database.
   * @param calendar
   */
  public final void addCalendar(Calendar calendar) {
    Database.getInstance().save(calendar);
    
    getCalendars().add(calendar);
    updateCalendarLookups();
  }
  
  /**
   * Deletes the calendar from the database.
   * @param calendar
   */
  public final void deleteCalendar(Calendar calendar) {
    // The calendar row goes first. The NOT IN subqueries then remove every event, reminder and
    // default reminder whose calendar no longer exists, including rows left over from earlier
    // deletions.
    Database.getInstance().deleteWhere("pk=" + calendar.getPk(), Calendar.class, null);
    //delete all events of deleted calendar.
    Database.getInstance().deleteWhere("fkCalendar NOT IN (SELECT pk FROM Calendar)", Event.class, null);
    Database.getInstance().deleteWhere("fkCalendar NOT IN (SELECT pk FROM Calendar)", CalendarReminder.class, null);
    Database.getInstance().deleteWhere("fkCalendar NOT IN (SELECT pk FROM Calendar)", GoogleCalendarDefaultReminder.class, null);
    AccountCleanupUtils.clearOrphanedData(resourceBundle);
    // the calendar goes from its folder with it
    for (CalendarFolder folder : ((CalendarDataManager) this).folderStore.getItems()) {
      if (folder.getCalendarPksSet().contains(calendar.getPk())) {
        folder.removeCalendar(calendar);
        ((CalendarDataManager) this).addFolder(folder);
      }
    }
    getCalendars().remove(calendar);
    updateCalendarLookups();
  }

  /**
   * Deletes all events of a calendar.
   * @param c
   */
  public final void clearCalendarEvents(Calendar c) {
    List<String> args = new ArrayList<String>();
    args.add(Integer.toString(c.getPk()));
    Database.getInstance().deleteWhere("fkCalendar=?", Event.class, args);
    AccountCleanupUtils.clearOrphanedData(resourceBundle);
    refresh();
  }

  /**
   * @param event the event
   * @param rangeStart start of the range, may be null
   * @param rangeEnd end of the range, may be null
   * @return true, if the event covers the whole range (starts at or before its start and ends at or after its end)
   */
  public static boolean overlapsRange(SimpleEvent event, Date rangeStart, Date rangeEnd) {
    return rangeStart != null && rangeEnd != null
        && !event.getStartTime().after(rangeStart) && !event.getEndTime().before(rangeEnd);
  }

  /**
   * @param event the event
   * @return true, if the event is an all-day event or lasts at least a whole day
   */
  public static boolean isSpanningDays(SimpleEvent event) {
    return event.isAllday() || event.getEndTime().getTime() - event.getStartTime().getTime() >= 24L * 60 * 60 * 1000;
  }

  /**
   * Looks for an event with the specific ID
   *
   * @param calendar
   * @param identifier
   * @return
   */
  public static Event findEventByIdentifier(Calendar calendar, String identifier) {
    List<Object> args = new ArrayList<>();
    args.add(calendar.getPk());
    // Identifiers are matched in both their http and https forms.
    args.add(ContactTextUtils.forceHttp(identifier));
    args.add(ContactTextUtils.forceHttps(identifier));
    return Database.getInstance().selectFirst(Event.class, "fkCalendar=? AND (identifier=? OR identifier=?)", args);
  }

  /**
   * Returns the sorted events of the day starting at the given date. The result is cached.
   * @param start
   * @return
   */
  public synchronized List<SimpleEvent> getEventsForDay(Date start) {
    // The cache key is the exact Date given, so callers must pass the start of the day to get
    // cache hits.
    List<SimpleEvent> ret = dayEventCache.get(start);
    if (ret == null) {
      java.util.Calendar startCalendar = getCalendar();
      startCalendar.setTime(start);
      java.util.Calendar endCalendar = startCalendar;
      endCalendar.add(java.util.Calendar.DAY_OF_YEAR, 1);
      ret = getEventsInRange(start, endCalendar.getTime());
      Collections.sort(ret, eventComparator);
      dayEventCache.put(start, ret);
    }
    return ret;
  }

  /**
   * Removes deleted events
   * @param events
   */
  private static void removeDeleted(List<SimpleEvent> events) {
    for (Iterator<SimpleEvent> it = events.iterator(); it.hasNext();) {
      SimpleEvent event = it.next();
      if (event.isDeleted()) {
        it.remove();
      }
    }
  }

  /**
   * Applies the custom occurrences.
   * @param events
   * @param lastExceptionEnd
   * @param end
   */
  private void applyCustomOccurrences(List<SimpleEvent> events,
      Date lastExceptionEnd, Date end) {
    //apply possible recurrence exceptions.
    StringBuilder orEventOrigIds = new StringBuilder();
    for (SimpleEvent event : events) {
      if (event.getPk() != 0) {
        if (event.isRecurring()) {
          if (orEventOrigIds.length() > 0) {
            orEventOrigIds.append(",");
          }
          orEventOrigIds.append(event.getPk());

        } else if (event.isUnmodifiedCustomOccurrence()) {
          if (orEventOrigIds.length() > 0) {
            orEventOrigIds.append(",");
          }
          orEventOrigIds.append(event.getFkOrigEvent());
        }
      }
    }

    //Für ganztägige Recurrence-Exceptions benötigen wir nur ein wenig mehr Zeit vorne und hinten.
    if (PropertyUtils.getBooleanPropertyOrDefault("alldaygmt", false)) {
      lastExceptionEnd = addDays(-1, lastExceptionEnd);
      end = addDays(1, end);
    }

    if (orEventOrigIds.length() > 0) {
      // Exceptions without origStartTime are always loaded; the others only when their original
      // start lies in [lastExceptionEnd, end]. The id list holds only integer pks joined by
      // commas.
      List<SimpleEvent> recurrenceExceptions = Database.getInstance().selectWhereArgs(SimpleEvent.class, "fkOrigEvent IN (" + orEventOrigIds.toString() + ") AND (origStartTime IS NULL OR (origStartTime>=? AND origStartTime<=?))", lastExceptionEnd, end);
      convertAllDayToTimezone(recurrenceExceptions, getCalendar());
      for (Iterator<SimpleEvent> it = events.iterator(); it.hasNext();) {
        SimpleEvent recurringEvent = it.next();
        if (recurringEvent.isRecurring() || recurringEvent.isUnmodifiedCustomOccurrence()) {
          boolean foundException = false;
          for (SimpleEvent event : recurrenceExceptions) {

            // A recurring master is matched by its own pk. An unmodified custom occurrence is
            // matched by the pk of its original event. An occurrence is removed when an exception
            // has the same original start.
            if (!recurringEvent.isUnmodifiedCustomOccurrence()) {
              if (event.getFkOrigEvent() == recurringEvent.getPk() &&  event.getOrigStartTime()!= null) {
                if (DateUtils.datesEqual(recurringEvent.getStartTime(), event.getOrigStartTime())) {
                  //es gibt nun für diesen Tag ein edigtes Event.
                  it.remove();
                  foundException = true;
                }
              }
            } else {
              if (event.getFkOrigEvent() == recurringEvent.getFkOrigEvent() &&  event.getOrigStartTime()!= null) {
                if (DateUtils.datesEqual(recurringEvent.getStartTime(), event.getOrigStartTime())) {
                  //es gibt nun für diesen Tag ein edigtes Event.
                  it.remove();
                  foundException = true;
                }
              }

            }
            if (foundException) {
              break;
            }
          }

        }
      }
    }
  }

  /**
   * Adds the recurrence exceptions.
   * @param events
   */
  private static void mergeRecurrenceExceptions(List<SimpleEvent> events) {
    List<SimpleEvent> added = new ArrayList<>();
    for (Iterator<SimpleEvent> it = events.iterator(); it.hasNext();) {
      SimpleEvent event = it.next();
      if (event.isRecurring() && event.get_parsedRecurrence() != null && event.get_parsedRecurrence().getStartDateTime() != null) {
        //es ist ein Recurring-Event
        List<SimpleEvent> recurrenceExceptions = Database.getInstance().selectWhereArgs(SimpleEvent.class, "fkOrigEvent=? AND origStartTime=?", event.getPk(), event.get_parsedRecurrence().getStartDateTime());
        //und existiert explizit ein veränderter Eintrag dazu?
        if (recurrenceExceptions.size() > 0) {
          // The master is replaced by its first exception at the series start. The replacements
          // are added after the loop so the iterator stays valid.
          it.remove();
          added.add(recurrenceExceptions.get(0));
        }
      }
    }
    events.addAll(added);
  }

  private List<SimpleEvent> getEventsInRange(Date start, Date end) {
    return loadEventsInRange(start, end, getVisibleCalendarPks(), true, true);
  }

  public final Set<Integer> getVisibleCalendarPks() {
    Set<Integer> visibleCalendars = new HashSet<>();
    for (Account account : new ArrayList<>(getAccounts())) {
      if (account.isVisible()) {
        for (Calendar calendar: getCalendarsOfAccount(account)) {
          if (calendar.getCalendarType().isSavedInDB() && calendar.isVisible()) {
            visibleCalendars.add(calendar.getPk());
          }
        }
      }
    }
    return visibleCalendars;
  }

  private List<SimpleEvent> loadEventsInRange(Date start, Date end, Set<Integer> fkCalendars, boolean withAllday, boolean notAllday) {
    if (withAllday || notAllday) {
      if (fkCalendars.size() == 0) {
        //prohibit selection of all events in the database.
        return new ArrayList<>();
      }
      long t = System.currentTimeMillis();
      List<Object> args = new ArrayList<>();
      for (Integer pkCalendar : fkCalendars) {
        args.add(pkCalendar);
      }
      java.util.Calendar startCalendar = getCalendar();
      String orderBy = "";
      if (withAllday && !notAllday) {
        orderBy = " AND allday='true'";
      }
      if (!withAllday && notAllday) {
        orderBy = " AND allday='false'";
      }
      Date date1 = new Date();
      // The first query finds the non-recurring events that end inside [start, end]. Deleted rows
      // with an fkOrigEvent are kept on purpose, because they are deleted single occurrences.
      // applyCustomOccurrences needs them to suppress the matching generated occurrence, and
      // removeDeleted drops them afterwards.
      String sql = "endTime>=? AND endTime<=? AND (deleted='false' OR fkOrigEvent!=0) AND fkCalendar IN (" + AppUtils.INSTANCE.repeatWithComma("?", args.size()) + ") AND (recurrence IS NULL OR length(recurrence)=0)" + orderBy;
      List<Object> args2 = new ArrayList<>();
      args2.add(start);
      args2.add(end);
      args2.addAll(args);
      List<SimpleEvent> ret  = Database.getInstance().selectWhere(SimpleEvent.class, sql, args2);
      // An event ending exactly at the range start does not overlap the range and is dropped. A
      // zero-length event at that instant is kept, so it still shows on the day it marks.
      for (Iterator<SimpleEvent> it = ret.iterator(); it.hasNext();) {
        SimpleEvent event = it.next();
        if (!event.getStartTime().equals(event.getEndTime())) {
          if (event.getEndTime().equals(start)) {
            it.remove();
          }
        }
      }

      args2.clear();
      args2.add(end);
      args2.add(end);
      args2.addAll(args);

      // The second query adds events that start before end and end after it. Together with the
      // first query this covers every stored event that overlaps the range, and no row can match
      // both queries.
      sql = "endTime>? AND startTime<? AND (deleted='false' OR fkOrigEvent!=0) AND fkCalendar IN (" + AppUtils.INSTANCE.repeatWithComma("?", args.size()) + ") AND (recurrence IS NULL OR length(recurrence)=0)";

      ret.addAll(Database.getInstance().selectWhere(SimpleEvent.class, sql, args2));

      System.out.println("DB time: " + (new Date().getTime() - date1.getTime()));

      convertAllDayToTimezone(ret, startCalendar);

      // convertAllDayToTimezone clears startCalendar and sets it to other days through
      // startOfDayInZone, so it has to be reset to the range start before the day loop in
      // expandRecurrences begins.
      startCalendar.setTime(start);
      List<SimpleEvent> recurringEvents = loadRecurringEvents();

      // The cached list from loadRecurringEvents is copied because expandRecurrences removes
      // entries from the list it is given. Removing from the cache itself would hide those series
      // from every later query.
      List<SimpleEvent> expanded = new ArrayList<>(recurringEvents);

      return expandRecurrences(start, end, fkCalendars, withAllday, notAllday, startCalendar, ret, expanded);
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * 
   * @param start
   * @param end
   * @param fkCalendars calendars to consider
   * @param withAllday
   * @param notAllday
   * @param startCalendar Calendar for internal storage of the start date
   * @param ret already extended 
   * @param events recurring events to extend
   * @return
   */
  public final List<SimpleEvent> expandRecurrences(Date start, Date end, Set<Integer> fkCalendars,
      boolean withAllday, boolean notAllday, java.util.Calendar startCalendar, List<SimpleEvent> ret,
      List<SimpleEvent> events) {

    java.util.Calendar multidayStartCalendar = getCalendar();
    java.util.Calendar multidayEndCalendar = getCalendar();
    java.util.Calendar tempStartCalendar = getCalendar();

    Date lastExceptionEnd = start;

    List<SimpleEvent> newlyCreatedEvents = new ArrayList<>();

    java.util.Calendar occurrenceEndCalendar = null;
    java.util.Calendar occurrenceCalendar = null;
    removeNonMatchingOccurrences(events, startCalendar, end, fkCalendars);


    // wenn wir nur vollständige Tage oder nur die Zeiten die nicht vollständige Tage sind haben wollen
    if (!withAllday || !notAllday) {
      for (Iterator<SimpleEvent> it = events.iterator(); it.hasNext();) {
        SimpleEvent event = it.next();
        if (event.get_parsedRecurrence() != null) {
          if ((!event.get_parsedRecurrence().isStartHasTime() && !withAllday)
              || (event.get_parsedRecurrence().isStartHasTime() && !notAllday)) {
            // A rule whose start has no time is an all-day series. Series of the unwanted kind are
            // dropped before the day loop.
            it.remove();
          }
        }
      }
    }

    while (startCalendar.getTime().before(end)) {

      //datum und enddatum des tages auf den dieses Wiederholungsvorkommen angezeigt werden soll.
      Date startDate = startCalendar.getTime();
      // The day end is computed on a clone so that startCalendar only moves at the bottom of the
      // loop. One day is added with DATE, which follows the wall clock across DST changes.
      java.util.Calendar _offset = (java.util.Calendar) startCalendar.clone();
      _offset.add(java.util.Calendar.DATE, 1);
      Date endDate = _offset.getTime();

      for (SimpleEvent occurency : events) {

        if (!fkCalendars.contains(occurency.getFkCalendar())) {
          continue;
        }

        try {
          // The dead throw lets the catch clause below compile. Java rejects a catch of a checked
          // exception that the try body cannot throw, and parseRecurrence does not declare
          // ParseException.
          if (false) {
            // parseRecurrence may throw an undeclared ParseException
            throw new ParseException("", 0);
          }
          ParsedRecurrence parsed = parseRecurrence(occurency);

          if (parsed.getStartDateTime() != null) {

            String tz = parsed.getStartTz();
            if (tz == null) {
              tempStartCalendar.setTimeZone(getTimeZone());
            } else {
              tempStartCalendar.setTimeZone(TimeZoneCache.getTimeZone(tz));
            }

            // Multi-day occurrences that began before the range still overlap its first day. So on
            // the first day only, the loop steps back one day at a time and generates earlier
            // occurrences. It runs about as many times as the occurrence is long in days. Example:
            // a 3-day occurrence looks back about 3 days.
            if (parsed.isMultiday(this, multidayStartCalendar, multidayEndCalendar)) {
              //wenn wir uns am ersten Tag befinden, dann muss er doch in die vorherigen Tage multi eingefügt werden
              if (start.equals(startCalendar.getTime())) {

                if (occurrenceEndCalendar == null) {
                  occurrenceEndCalendar = getCalendar();
                }
                occurrenceEndCalendar.setTime(parsed.getEndDateTime(startCalendar.getTimeZone()));


                if (occurrenceCalendar == null) {
                  occurrenceCalendar = getCalendar();
                }
                occurrenceCalendar.setTime(startCalendar.getTime());

                Date occurrenceEndTime = parsed.getStartDateTime(startCalendar.getTimeZone());

                do {
                  Date nextTime = occurrenceCalendar.getTime();

                  occurrenceEndCalendar.add(java.util.Calendar.DAY_OF_YEAR, -1);
                  occurrenceCalendar.add(java.util.Calendar.DAY_OF_YEAR, -1);

                  // lastExceptionEnd is moved back so that the exception query in
                  // applyCustomOccurrences also covers these earlier occurrences.
                  if (occurrenceCalendar.getTime().before(lastExceptionEnd)) {
                    lastExceptionEnd = occurrenceCalendar.getTime();
                  }

                  addOccurrences(occurrenceCalendar.getTime(), nextTime, newlyCreatedEvents, occurrenceCalendar, tempStartCalendar, occurency, parsed);

                } while (occurrenceEndCalendar.getTime().after(occurrenceEndTime));
                for (SimpleEvent newEvent : newlyCreatedEvents) {
                  // Of the occurrences found by looking back, only those still running after the
                  // range start are kept.
                  if (newEvent.getEndTime().after(startCalendar.getTime())) {
                    ret.add(newEvent);
                  }
                }
                newlyCreatedEvents.clear();


              }
            }

            addOccurrences(startDate, endDate, ret, startCalendar, tempStartCalendar, occurency, parsed);

          }

        } catch (ParseException e) {
          e.printStackTrace();
        } catch (CloneNotSupportedException e) {
          e.printStackTrace();
        }

      }

      startCalendar.add(java.util.Calendar.DATE, 1);
    }

    // The order matters. Exceptions replace generated occurrences first, then deleted rows,
    // including deleted exceptions, are removed, and last everything outside [start, end] is
    // trimmed.
    applyCustomOccurrences(ret, lastExceptionEnd, end);

    removeDeleted(ret);

    for (Iterator<SimpleEvent> it = ret.iterator(); it.hasNext();) {
      SimpleEvent e = it.next();
      if (!DateUtils.overlapsNullable(start, end, e.getStartTime(), e.getEndTime())) {
        //entferne alles, was vor oder nach dieser Zeitspanne liegt.
        it.remove();
      }
    }

    return ret;
  }

  /**
   * Converts times only if the property "alldaygmt" is true
   * @param ev
   * @return
   */
  private Event adjustEventTimes(Event ev) {
    if (ev != null && PropertyUtils.getBooleanPropertyOrDefault("alldaygmt", false)) {
      List<Event> events = new ArrayList<>(1);
      events.add(ev);
      convertAllDayToTimezone(events, getCalendar());
    }
    return ev;
  }

  /**
   * Moves the times of all-day events to the start of their day in the time zone of the given
   * calendar if the property "alldaygmt" is true.
   * @param events
   * @param startCalendar
   */
  public final void convertAllDayToTimezone(List<? extends SimpleEvent> events, java.util.Calendar startCalendar) {
    // Both the start and end, and the original start, of all-day events are moved onto midnight of
    // their GMT date in the zone of startCalendar. startCalendar itself is changed.
    if (PropertyUtils.getBooleanPropertyOrDefault("alldaygmt", false)) {
      java.util.Calendar calendar2 = getCalendar();
      calendar2.setTimeZone(LabeledPart.parseTimeZone("gmt"));
      for (SimpleEvent e : events) {
        if (e.isAllday()) {
          if (e.getStartTime() != null) {
            e.setStartTime(startOfDayInZone(startCalendar, calendar2, e.getStartTime()));
          }
          if (e.getEndTime() != null) {
            e.setEndTime(startOfDayInZone(startCalendar, calendar2, e.getEndTime()));
          }
          if (e.getOrigStartTime() != null) {
            e.setOrigStartTime(startOfDayInZone(startCalendar, calendar2, e.getOrigStartTime()));
          }
        }
      }
    }
  }
  
  /**
   * Removes events that will not occur in the timeframe
   * @param events
   * @param startCalendar
   * @param end
   * @param fkCalendars
   */
  private void removeNonMatchingOccurrences(List<SimpleEvent> events, java.util.Calendar startCalendar, Date end, Set<Integer> fkCalendars) {

    // The range is turned into day-of-year numbers. When the range crosses New Year the end gets
    // 366 added. Example: Dec 30 (364) to Jan 2 (2) becomes 364..368.
    int dayOfYearStart = startCalendar.get(java.util.Calendar.DAY_OF_YEAR);
    java.util.Calendar tempCalendar = getCalendar();
    tempCalendar.setTime(end);

    int dayOfYearEnd = tempCalendar.get(java.util.Calendar.DAY_OF_YEAR);
    if (dayOfYearEnd < dayOfYearStart) {
      dayOfYearEnd += 366;
    }

    Date endForOccurrence = startCalendar.getTime();

    Set<Integer> fkCalendarsHash = new HashSet<>();
    for (Integer pkCalendar : fkCalendars) {
      fkCalendarsHash.add(pkCalendar);
    }
    for (Iterator<SimpleEvent> it = events.iterator(); it.hasNext();) {
      SimpleEvent occurency = it.next();
      //nun enfernen wir die nicht hier befindlichen Kalender, falls die Kalender gewechselt wurden
      if (!fkCalendarsHash.contains(occurency.getFkCalendar())) {
        it.remove();
        continue;
      }

      try {
        if (false) {
          // parseRecurrence may throw an undeclared ParseException
          throw new ParseException("", 0);
        }
        ParsedRecurrence parsed = parseRecurrence(occurency);
        // Only series whose UNTIL lies before the range start are skipped here. They stay in the
        // list, and addOccurrences rejects them day by day.
        if (parsed.getUntilDatetime() != null && endForOccurrence.after(parsed.getUntilDatetime())) {
          //we're behind the UNTIL
          continue;
        }

        switch (parsed.getFreq()) {
          case YEARLY:
            if (parsed.getMonthWeek() == 0 && parsed.getStartDateTime() != null && parsed.getEndDateTime() != null) {
              //we have to check if the original does occur

              Date startDate = parsed.getStartDateTime(tempCalendar.getTimeZone());
              tempCalendar.setTime(startDate);
              int startDay = tempCalendar.get(java.util.Calendar.DAY_OF_YEAR);

              Date endDate = parsed.getEndDateTime(tempCalendar.getTimeZone());

              int foundEnd;
              // An occurrence counts as multi-day only when it lasts over 26 hours, so a one-day
              // event stretched by a DST shift still counts as one day. The window is then widened
              // by one day before and two after. Example: a one-hour event on day 100 is tested
              // against days 99..103.
              if(endDate.getTime() - startDate.getTime() > 26*60*60*1000){

                tempCalendar.setTime(endDate);
                foundEnd = tempCalendar.get(java.util.Calendar.DAY_OF_YEAR);
              }else{
                foundEnd = startDay + 1;
              }
              startDay--;
              foundEnd += 2;

              if (foundEnd < startDay) {
                foundEnd += 366;
              }

              // The second test shifts the occurrence by 366 days so that a range crossing New
              // Year still catches an occurrence early in the next year. A YEARLY series is
              // dropped from the list only when neither test matches.
              boolean byYear = DateUtils.intervalsOverlap(dayOfYearStart, dayOfYearEnd, startDay, foundEnd);

              boolean byYearNextYear = DateUtils.intervalsOverlap(dayOfYearStart, dayOfYearEnd, startDay + 366, foundEnd + 366);

              if (!byYear && !byYearNextYear) {
                //remove
                it.remove();
              }
            }
            break;
          default:
        }
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Calculates, if an occurrence on a certain day would be possible.
   * @param startOfDay
   * @param endOfDay
   * @param parsed
   * @return
   */
  public final boolean hasOccurrenceOn(Date startOfDay, Date endOfDay, ParsedRecurrence parsed) {
    java.util.Calendar endCalendar = getCalendar();
    java.util.Calendar startCalendar = getCalendar();
    startCalendar.setTime(startOfDay);
    try {
      ArrayList<SimpleEvent> newlyCreatedEvents = new ArrayList<>();
      SimpleEvent event = new SimpleEvent();
      event.setStartTime(endOfDay);
      event.setEndTime(endOfDay);
      event.setAllday(true);

      // This overwrites the start and end of the caller's ParsedRecurrence with the day end and
      // marks both as all-day. The caller's object stays changed after this returns.
      parsed.setStartDateTime(endOfDay);
      parsed.setStartHasTime(false);
      parsed.setEndDateTime(endOfDay);
      parsed.setEndHasTime(false);

      addOccurrences(startOfDay, startOfDay, newlyCreatedEvents, startCalendar, endCalendar, event, parsed);

      return (newlyCreatedEvents.size() > 0);
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Berechnet die Vorkommen für ein bestimmtes Datum.
   * @param startTime
   * @param endTime
   * @param occurrences
   * @param startCalendar Calculation calendar
   * @param tempStartCalendar Storage calendar
   * @param occurency
   * @param parsed
   * @throws CloneNotSupportedException
   */
  private void addOccurrences(Date startTime, Date endTime, List<SimpleEvent> occurrences,
      java.util.Calendar startCalendar, java.util.Calendar tempStartCalendar, SimpleEvent occurency,
      ParsedRecurrence parsed) throws CloneNotSupportedException {

    if (parsed.getUntilDatetime() != null && startTime.after(parsed.getUntilDatetime())) {
      //we're behind the UNTIL
      return;
    }

    // The start of the series in the display time zone is cached on the ParsedRecurrence the first
    // time it is computed. Later calls reuse that cached calendar whatever the time zone of
    // startCalendar is.
    if (parsed.getFreq() != RecurrenceFreqType.CUSTOM) {
      //Für die Rechnungen brauchen wir das Start-Datum in der Zeitzone des Anzeigeortes.
      if (parsed.get_cachedStartDateTimeCalendar() != null) {
        //Wir wissen schon, was raus kommt, das wurde schon mal berechnet.
        tempStartCalendar = (java.util.Calendar) parsed.get_cachedStartDateTimeCalendar().clone();
      } else {
        tempStartCalendar.setTime(parsed.getStartDateTime(startCalendar.getTimeZone()));
        parsed.set_cachedStartDateTimeCalendar((java.util.Calendar) tempStartCalendar.clone());
      }
    }
    addOccurrencesForFreq(startTime, endTime, occurrences, startCalendar, tempStartCalendar, occurency, parsed);
  }

  /**
   * Adds the occurrence of the event on the given day to the list, if there is one.
   *
   * @param startTime
   *          The start time of the day.
   * @param endTime
   *          The end time of the day.
   * @param occurrences
   *          The list the occurrence is added to
   * @param startCalendar
   *          The calendar that is set to the day which is added.
   * @param tempStartCalendar
   *          A temporary helper calendar for the occurrence.
   * @param occurency
   * @param parsed
   * @throws CloneNotSupportedException
   */
  private void addOccurrencesForFreq(Date startTime, Date endTime, List<SimpleEvent> occurrences,
      java.util.Calendar startCalendar, java.util.Calendar tempStartCalendar, SimpleEvent occurency,
      ParsedRecurrence parsed) throws CloneNotSupportedException {

    SimpleEvent occurrence = null;

    if (parsed.getFreq() == RecurrenceFreqType.YEARLY) {
      occurrence = yearlyOccurrence(startTime, startCalendar, tempStartCalendar, occurency, parsed,
          occurrence);
    } else if (parsed.getFreq() == RecurrenceFreqType.MONTHLY) {
      occurrence = monthlyOccurrence(startTime, startCalendar, tempStartCalendar, occurency, parsed,
          occurrence, endTime);

    } else if (parsed.getFreq() == RecurrenceFreqType.WEEKLY) {
      occurrence = weeklyOccurrence(startTime, startCalendar, tempStartCalendar, occurency,
          parsed, occurrence);
    } else if (parsed.getFreq() == RecurrenceFreqType.DAILY) {
      occurrence = dailyOccurrence(startTime, startCalendar, tempStartCalendar, occurency, parsed,
          occurrence);
    } else if (parsed.getFreq() == RecurrenceFreqType.CUSTOM) {
      Date endTime2 = parsed.getEndDateTime(startCalendar.getTimeZone());
      if (endTime2 == null) {
        endTime2 = parsed.getStartDateTime(startCalendar.getTimeZone());
      }
      // One second is taken off both ends so that an occurrence ending exactly at midnight does
      // not also show on the following day.
      if (DateUtils.intervalsOverlap(startTime, new Date(endTime.getTime() - 1000L),
          parsed.getStartDateTime(startCalendar.getTimeZone()),
          new Date(endTime2.getTime() - 1000L))) {

        occurrence = (SimpleEvent) occurency.clone();
        occurrence.setStartTime(parsed.getStartDateTime(startCalendar.getTimeZone()));
        occurrence.setAllday(!parsed.isStartHasTime());
      }
    }

    if (parsed.get_exdateList() != null && occurrence != null) {
      for (TitledDate titledDate : parsed.get_exdateList()) {
        // An EXDATE removes an occurrence only when its instant equals the occurrence start
        // exactly.
        if (titledDate.date.equals(occurrence.getStartTime())) {
          //remove occurrence
          occurrence = null;
          break;
        }
      }
    }

    if (occurrence != null) {
      if (parsed.getEndDateTime() == null) {
        // When the end is missing, this fills in the end of the shared ParsedRecurrence
        // permanently, not just for this occurrence.
        parsed.setEndDateTime(parsed.getStartDateTime());
      }
      if (parsed.getEndDateTime() != null && parsed.getStartDateTime() != null) {
        long duration = parsed.getEndDateTime().getTime() - parsed.getStartDateTime().getTime();

        //Ganztägige Vorkommen dauern mindestens eine Minute.
        if (duration < 60 * 1000 && occurrence.isAllday()) {
          duration = 60 * 1000;
        }

        java.util.Calendar calendar = getCalendar();
        calendar.setTime(occurrence.getStartTime());
        // The duration is added in seconds and then cast to int, so the end follows the wall clock
        // of the store time zone.
        calendar.add(java.util.Calendar.SECOND, (int) (duration / 1000));

        //reparieren, falls es um Zeitumstellungen geht.
        if (occurrence.isAllday()) {
          //bei der Umstellung auf die Winterzeit einige Stunden dazu.
          calendar.add(java.util.Calendar.HOUR, 2);
          // For all-day occurrences, adding 2 hours and clearing the time puts the end back on
          // midnight after a DST change. Example: one day (86400 s) from midnight on a 25-hour day
          // gives 23:00, then 01:00 the next day, then midnight. On a 23-hour day it gives 01:00,
          // then 03:00, then midnight.
          DateUtils.clearTimeOfDay(calendar);
        }

        occurrence.setEndTime(calendar.getTime());
      } else {
        PrileLiaHelper.printInfo("Error in recurrence rule: " + occurency.getRecurrence());
      }

      Date until = parsed.getUntilDatetime();
      if (occurrence != null && until != null && occurrence.getStartTime().after(until)) {
        occurrence = null;
      }
      if (occurrence != null) {
        occurrences.add(occurrence);
      }
    }

  }

  /**
   * Returns the event for a daily recurrence.
   * @param startTime
   * @param startCalendar
   * @param tempStartCalendar
   * @param occurency
   * @param parsed
   * @param occurrence
   * @return
   * @throws CloneNotSupportedException
   */
  private static SimpleEvent dailyOccurrence(Date startTime, java.util.Calendar startCalendar,
      java.util.Calendar tempStartCalendar, SimpleEvent occurency, ParsedRecurrence parsed,
      SimpleEvent occurrence) throws CloneNotSupportedException {
    Date starTimeInTimeZone = parsed.getStartDateTime(startCalendar.getTimeZone());
    // With COUNT, the series runs for interval*count-1 days, or count days when the interval is 1.
    // Example: interval 2 and count 3 give a 5-day window, so days 0, 2 and 4 are inside and day 6
    // is not. The check is made twice, once with the day start and once with the occurrence time
    // moved onto that day.
    if ((parsed.getCountlimit() == 0) || (startTime.getTime() - starTimeInTimeZone.getTime() < 86400000L * (parsed.getInterval() > 1 ? parsed.getInterval() * parsed.getCountlimit() - 1 : parsed.getCountlimit()))) {
      tempStartCalendar.set(java.util.Calendar.YEAR, startCalendar.get(java.util.Calendar.YEAR));
      tempStartCalendar.set(java.util.Calendar.MONTH, startCalendar.get(java.util.Calendar.MONTH));
      tempStartCalendar.set(java.util.Calendar.DAY_OF_MONTH, startCalendar.get(java.util.Calendar.DAY_OF_MONTH));
      if ((parsed.getCountlimit() == 0) || (tempStartCalendar.getTimeInMillis() - starTimeInTimeZone.getTime() < 86400000L * (parsed.getInterval() > 1 ? parsed.getInterval() * parsed.getCountlimit() - 1 : parsed.getCountlimit()))) {
        //wenn wir schon vor dem Startdatum sind, machen wir keinen neuen Eintrag.
        if (!tempStartCalendar.getTime().before(starTimeInTimeZone)) {
          //nun noch prüfen, ob der Intervall passt.
          //Um Zeitumstellungen zu berücksichtigen, rechnen wir drei Stunden dazu.
          int diffInDays = 1;
          if (parsed.getInterval() > 1) {
            // The 3 extra hours absorb a one-hour DST shift before the result is truncated.
            // Example: two days across spring-forward are 47 h, and (47+3)/24 = 2.08 gives 2.
            diffInDays = (int) (((tempStartCalendar
                .getTimeInMillis() - starTimeInTimeZone.getTime()) / 1000d / 60d / 60d + 3d) / 24d);
          }
          if ((parsed.getInterval() <= 1) || (diffInDays % parsed.getInterval() == 0)) {
            // Wochentag muss übereinstimmen.
            if (!parsed.isWeekdaySelected() || parsed.isActiveOnWeekday(startCalendar.get(java.util.Calendar.DAY_OF_WEEK))) {
              occurrence = (SimpleEvent) occurency.clone();
              occurrence.setStartTime(tempStartCalendar.getTime());
              occurrence.setAllday(!parsed.isStartHasTime());
            }
          }
        }
      }
    }
    return occurrence;
  }

  /**
   * Returns the event for a weekly recurrence.
   * @param startTime
   * @param startCalendar
   * @param tempStartCalendar
   * @param occurency
   * @param parsed
   * @param occurrence
   * @return
   * @throws CloneNotSupportedException
   */
  private SimpleEvent weeklyOccurrence(Date startTime, java.util.Calendar startCalendar,
      java.util.Calendar tempStartCalendar, SimpleEvent occurency, ParsedRecurrence parsed,
      SimpleEvent occurrence) throws CloneNotSupportedException {
    Date starTimeInTimeZone = parsed.getStartDateTime(startCalendar.getTimeZone());
    // With COUNT, the window is interval*count-1 weeks (count weeks when the interval is 1) minus
    // one day. Example: count 2 and interval 1 allow days up to 13 days after the series start.
    if ((parsed.getCountlimit() == 0) || (startTime.getTime() - starTimeInTimeZone.getTime() < 604800000L * (parsed.getInterval() > 1 ? parsed.getInterval() * parsed.getCountlimit() - 1 : parsed.getCountlimit()) - 86400000L)) {
      boolean occursToday = parsed.isActiveOnWeekday(startCalendar.get(java.util.Calendar.DAY_OF_WEEK));
      //ohne ausgewählte Wochentage zählt der Wochentag des Startdatums
      if (!occursToday && !parsed.isWeekdaySelected()
          && startCalendar.get(java.util.Calendar.DAY_OF_WEEK) == tempStartCalendar.get(java.util.Calendar.DAY_OF_WEEK)) {
        occursToday = true;
      }
      // The first day of the series always gets an occurrence, even when its weekday is not among
      // the selected BYDAY days.
      boolean isFirstDay = startTime.getTime() - starTimeInTimeZone.getTime() < 86400000L
          && tempStartCalendar.get(java.util.Calendar.DAY_OF_WEEK) == startCalendar.get(java.util.Calendar.DAY_OF_WEEK);

      if (occursToday || isFirstDay) {
        tempStartCalendar.set(java.util.Calendar.YEAR, startCalendar.get(java.util.Calendar.YEAR));
        tempStartCalendar.set(java.util.Calendar.MONTH, startCalendar.get(java.util.Calendar.MONTH));
        tempStartCalendar.set(java.util.Calendar.DAY_OF_MONTH, startCalendar.get(java.util.Calendar.DAY_OF_MONTH));

        //wenn wir schon vor dem Anfangsdatum sind, machen wir keinen neuen Eintrag.
        if (!tempStartCalendar.getTime().before(starTimeInTimeZone)) {
          //nun noch die Woche checken
          Date weekLimit = null;
          Date starTimeInTimeZoneWeekLimit = null;
          if (parsed.getInterval() > 1) {
            if (parsed.getWeekstart() == 0) {
              weekLimit = getWeekStartFor(startTime, java.util.Calendar.MONDAY);
              starTimeInTimeZoneWeekLimit = getWeekStartFor(starTimeInTimeZone, java.util.Calendar.MONDAY);
            } else {
              weekLimit = getWeekStartFor(startTime, parsed.getWeekstart());
              starTimeInTimeZoneWeekLimit = getWeekStartFor(starTimeInTimeZone, parsed.getWeekstart());
            }
          }
          //Um Zeitumstellungen zu berücksichtigen, rechnen wir drei Stunden dazu.
          if ((parsed.getInterval() <= 1) || ((int) (((weekLimit.getTime() - starTimeInTimeZoneWeekLimit.getTime()) / 3600000L + 3L) / 168L) % parsed.getInterval() == 0)) {
            occurrence = (SimpleEvent) occurency.clone();
            occurrence.setStartTime(tempStartCalendar.getTime());
            occurrence.setAllday(!parsed.isStartHasTime());
          }
        }
      }
    }
    return occurrence;
  }

  /**
   * Returns the event for a monthly recurrence.
   * @param startTime
   * @param startCalendar
   * @param tempStartCalendar
   * @param occurency
   * @param parsed
   * @param occurrence
   * @param endTime
   * @return
   * @throws CloneNotSupportedException
   */
  private SimpleEvent monthlyOccurrence(Date startTime, java.util.Calendar startCalendar,
      java.util.Calendar tempStartCalendar, SimpleEvent occurency, ParsedRecurrence parsed,
      SimpleEvent occurrence, Date endTime) throws CloneNotSupportedException {

    // Days that end before the series start cannot hold an occurrence.
    if (!endTime.before(tempStartCalendar.getTime())) {
      //der intervall allein kann ja schon dazu führen, dass wir zu weit von der Startzeit entfernt liegen.
      java.util.Calendar limit = null;
      if (parsed.getCountlimit() != 0) {
        limit = (java.util.Calendar) tempStartCalendar.clone();
        // With COUNT, the last allowed month is interval*(count-1) months after the start; the
        // limit is one month past it. Example: interval 3 and count 2 give occurrences in months 0
        // and 3, and the limit is month 4. With interval 1 the limit is count months.
        limit.add(java.util.Calendar.MONTH, parsed.getInterval() > 1 ? parsed.getInterval() * (parsed.getCountlimit() - 1) + 1 : parsed.getCountlimit());
      }

      if ((parsed.getCountlimit() == 0) || (startTime.before(limit.getTime()))) {
        //wir müssen ein Calendar erstellen, das am ersten Tag des Monats startet
        java.util.Calendar calendar = (java.util.Calendar) startCalendar.clone();
        DateUtils.clearTimeOfDay(calendar);
        calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);

        int dayOfMonth = startCalendar.get(java.util.Calendar.DAY_OF_MONTH);
        int dayOfWeek = startCalendar.get(java.util.Calendar.DAY_OF_WEEK);

        boolean counts1 = false;

        // counts1 marks the day as the first of all selected weekdays in the month. It must lie in
        // days 1..7, and no earlier day of the month may fall on a selected weekday.
        if (parsed.getMonthWeek() == 1
            && parsed.isActiveOnWeekday(dayOfWeek)
            && dayOfMonth > 7 * (parsed.getMonthWeek() - 1) && dayOfMonth <= 7 * parsed.getMonthWeek()) {
          counts1 = true;

          for (int i = 1; i < 7; i++) {
            if (dayOfMonth - i <= 0) {
              continue;
            } else {
              // This gives the weekday i days earlier, in the range 1..7. Example: Monday (2) with
              // i 1 gives (2-1-1+7)%7+1 = 1, Sunday.
              int newDay = (dayOfWeek - i - 1 + 7) % 7 + 1;

              //wenn einer der Tage in dem Monat noch gilt
              if (parsed.isActiveOnWeekday(newDay)) {
                counts1 = false;
                break;
              }
            }
          }
        }

        // With a single weekday selected, monthWeek n matches days 7n-6..7n. Example: n 3 matches
        // days 15..21.
        if (parsed.getMonthWeek() > 0
            && !parsed.isMoreThanOneWeekdaySelected()
            && parsed.isActiveOnWeekday(dayOfWeek)
            && (dayOfMonth > (7 * (parsed.getMonthWeek() - 1)))
            && (dayOfMonth <= 7 * parsed.getMonthWeek())) {
          counts1 = true;
        }

        boolean counts2 = false;

        // counts2 marks the last of several selected weekdays in the month. It must lie in the
        // final 7 days, and no later day of the month may fall on a selected weekday.
        if (parsed.getMonthWeek() == -1
            && parsed.isActiveOnWeekday(dayOfWeek)
            && parsed.isMoreThanOneWeekdaySelected()) {
          int maxDay = startCalendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
          if (dayOfMonth > maxDay - 7) {
            counts2 = true;

            //Wenn mehr als ein Tag pro Woche ausgewählt ist, dann müssen wir sicherstellen dass es nicht noch mal drauf ankommt.
            for (int i = 1; i < 7; i++) {
              if (dayOfMonth + i > maxDay) {
                continue;
              } else {
                //wenn nur ein Tag der ausgewählten Wochentage noch stattfindet, dann wird hier geantwortet.
                int newDay = (dayOfWeek + i - 1) % 7 + 1;

                if (parsed.isActiveOnWeekday(newDay)) {
                  counts2 = false;
                  break;
                }
              }
            }
          }
        }

        //Gucken ob der aktuelle Tag ausgewählt ist
        boolean counts3 = false;

        if (parsed.getMonthWeek() == 0
            && (parsed.isActiveOnWeekday(dayOfWeek) || !parsed.isWeekdaySelected())
            && parsed.isByMonthDay(dayOfMonth)) {
          counts3 = true;
        }

        boolean counts4 = (dayOfMonth == tempStartCalendar.get(java.util.Calendar.DAY_OF_MONTH) && startCalendar.get(java.util.Calendar.YEAR) == tempStartCalendar.get(java.util.Calendar.YEAR) && startCalendar.get(java.util.Calendar.MONTH) == tempStartCalendar.get(java.util.Calendar.MONTH));

        // && binds tighter than ||. The day matches if it has the series start's day of month with
        // no BYDAY or BYMONTHDAY, or has the start's weekday in the same week of the month with no
        // BYDAY, or if any counts flag is set. It also matches when it is the start's weekday in
        // the last -monthWeek weeks, or when it is the n-th last selected weekday.
        if (tempStartCalendar.get(java.util.Calendar.DAY_OF_MONTH) == dayOfMonth
            && parsed.getMonthWeek() == 0 && !parsed.isByMonthDaySelected()
            || !parsed.isWeekdaySelected()
            && dayOfWeek == tempStartCalendar.get(java.util.Calendar.DAY_OF_WEEK)
            && (dayOfMonth > (7 * (parsed.getMonthWeek() - 1)))
            && (dayOfMonth <= 7 * parsed.getMonthWeek())
            || counts1
            || counts2
            || counts4
            || counts3
            || (parsed.getMonthWeek() < 0 && dayOfWeek == tempStartCalendar
                .get(java.util.Calendar.DAY_OF_WEEK) && !parsed.isWeekdaySelected() && changesMonthAfterWeeks(startTime, -parsed.getMonthWeek()))
            || (parsed.getMonthWeek() < 0 && isNthLastWeekdayOfMonth(startTime, parsed.getMonthWeek(),
                parsed.isRecMonday(),
                parsed.isRecTuesday(),
                parsed.isRecWednesday(),
                parsed.isRecThursday(),
                parsed.isRecFriday(),
                parsed.isRecSaturday(),
                parsed.isRecSunday()))) {
          java.util.Calendar occurrenceCalendar = (java.util.Calendar) tempStartCalendar.clone();
          occurrenceCalendar.set(java.util.Calendar.YEAR, startCalendar.get(java.util.Calendar.YEAR));
          occurrenceCalendar.set(java.util.Calendar.MONTH, startCalendar.get(java.util.Calendar.MONTH));

          //wenn wir schon vor dem Startdatum sind, machen wir keinen neuen Eintrag.
          if (!occurrenceCalendar.getTime().before(parsed.getStartDateTime(startCalendar.getTimeZone()))) {
            //nun noch prüfen, ob der Intervall passt.
            int startMonth = startCalendar.get(java.util.Calendar.MONTH) + startCalendar.get(java.util.Calendar.YEAR) * 12;
            int calMonth = tempStartCalendar.get(java.util.Calendar.MONTH)
                + tempStartCalendar.get(java.util.Calendar.YEAR) * 12;
            if ((parsed.getInterval() <= 1) || ((startMonth - calMonth) % parsed.getInterval() == 0)) {
              occurrenceCalendar.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);
              occurrenceCalendar.set(java.util.Calendar.MONTH, startCalendar.get(java.util.Calendar.MONTH));
              occurrenceCalendar.set(java.util.Calendar.YEAR, startCalendar.get(java.util.Calendar.YEAR));
              occurrence = (SimpleEvent) occurency.clone();
              occurrence.setStartTime(occurrenceCalendar.getTime());
              occurrence.setAllday(!parsed.isStartHasTime());
            }
          }
        }
      }
    }
    return occurrence;
  }

  /**
   * Returns the event for a yearly recurrence.
   * @param startTime
   * @param startCalendar
   * @param tempStartCalendar
   * @param occurency
   * @param parsed
   * @param occurrence
   * @return
   * @throws CloneNotSupportedException
   */
  private SimpleEvent yearlyOccurrence(final Date startTime, final java.util.Calendar startCalendar,
      final java.util.Calendar tempStartCalendar, final SimpleEvent occurency,
      final ParsedRecurrence parsed, SimpleEvent occurrence) throws CloneNotSupportedException {
    java.util.Calendar limit = null;

    //Überprüfe, ob der Monat überhaupt noch zutrifft, wenn ein Bymonth da ist.
    if (parsed.getBymonth() != 0 && !parsed.isBymonthbits(startCalendar.get(java.util.Calendar.MONTH) + 1)) {
      return null;
    }

    if (parsed.getCountlimit() != 0) {
      limit = (java.util.Calendar) tempStartCalendar.clone();
      // The same limit as for MONTHLY, counted in years: interval*(count-1)+1 years after the
      // start.
      limit.add(java.util.Calendar.YEAR, parsed.getInterval() > 1 ? parsed.getInterval() * (parsed.getCountlimit() - 1) + 1 : parsed.getCountlimit());
    }
    if ((parsed.getCountlimit() == 0) || (startTime.before(limit.getTime()))) {
      if (parsed.getMonthWeek() == 0
          && (parsed.getBymonth() == 0 || !parsed.isByMonthDaySelected())) {
        occurrence = setOccurrenceIfMatches(startCalendar, tempStartCalendar, occurency, parsed,
            null, tempStartCalendar);
      } else {

        if (parsed.isWeekdaySelected()) {
          //es ist einer der Wochentage.
          for (int i = java.util.Calendar.SUNDAY; i <= java.util.Calendar.SATURDAY; i++) {
            if (parsed.isActiveOnWeekday(i)) {
              occurrence = monthWeekOccurrence(startCalendar, tempStartCalendar, occurency, parsed,
                  occurrence, i);
              if (occurrence != null) {
                //einer hat funktioniert!
                break;
              }
            }
          }
        } else {
          occurrence = monthWeekOccurrence(startCalendar,tempStartCalendar, occurency, parsed, null,
              0);

        }
      }
    }
    return occurrence;
  }

  private SimpleEvent monthWeekOccurrence(java.util.Calendar startCalendar,
      java.util.Calendar tempStartCalendar, SimpleEvent occurency, ParsedRecurrence parsed,
      SimpleEvent occurrence, int dayOfWeek) throws CloneNotSupportedException {

    java.util.Calendar calendar = (java.util.Calendar) tempStartCalendar.clone();
    calendar.set(java.util.Calendar.YEAR, startCalendar.get(java.util.Calendar.YEAR));
    calendar.set(java.util.Calendar.MONTH, startCalendar.get(java.util.Calendar.MONTH));
    calendar.set(java.util.Calendar.DATE, 1);
    // Computes the fields for the first of the month before DAY_OF_WEEK is read, so that
    // startDayOfWeek refers to day 1 and not to the day copied from tempStartCalendar.
    calendar.getTime();

    // plus is the number of days from the first of the month to the target weekday, in the range
    // 0..6. Example: the month starts on a Wednesday (4, so startDayOfWeek 3) and the target is
    // Monday (2): 2-1-3 = -2, then (-2+7)%7 = 5, so the first Monday is day 6.
    int startDayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
    int plus = dayOfWeek - java.util.Calendar.SUNDAY- startDayOfWeek;
    plus = (plus + 7) % 7;

    //Finde heraus, welches Datum welchen Wochentag hat.
    if (parsed.isByMonthDaySelected() && parsed.bymonthdaybits != 0) {
      //wir haben Tage im Monat.
      boolean weekday = parsed.isWeekdaySelected();

      int date = startCalendar.get(java.util.Calendar.DAY_OF_MONTH);

      // With BYMONTHDAY set, the displayed day itself is tried first. It becomes an occurrence
      // only if its weekday also matches, or if no weekday is selected.
      if (parsed.isByMonthDay(date)) {
        calendar.set(java.util.Calendar.DAY_OF_MONTH, date);

        if (!weekday || parsed.isActiveOnWeekday(calendar.get(java.util.Calendar.DAY_OF_WEEK))) {
          SimpleEvent newOccurrence = setOccurrenceIfMatches(startCalendar, tempStartCalendar, occurency, parsed, occurrence,
              calendar);
          if (newOccurrence != null) {
            return newOccurrence;
          }
        }
      }

      if (weekday && !parsed.isActiveOnWeekday(calendar.get(java.util.Calendar.DAY_OF_WEEK))) {
        //es kommt nun mal auf den Wochentag an, der muss passen.
        return null;
      }
    } else {
      int monthWeek = parsed.getMonthWeek();

      if (monthWeek < 0) {
        // For a position counted from the end, first starts one week before the first matching
        // weekday. The do-while always adds at least one week and stops at the last matching day
        // that still fits in the month. Example: plus 5 in a 31-day month gives -1, 6, 13, 20, 27;
        // 27+7 > 31, so first is 27. A monthWeek of -1 gives day 27 and -2 gives day 20.
        int first = plus - 7 + 1;

        //wir gucken, wie oft es passt.
        int days = calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        do {
          first = first + 7;
        } while (first + 7 <= days);
        int dayOfMonth = first + (monthWeek + 1) * 7;
        calendar.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);
      } else {
        // Example: the second Monday with plus 5 is (2-1)*7+5+1 = day 13.
        calendar.set(java.util.Calendar.DAY_OF_MONTH, (parsed.getMonthWeek() - 1) * 7 + plus + 1);
      }
    }

    SimpleEvent newOccurrence = setOccurrenceIfMatches(startCalendar, tempStartCalendar, occurency, parsed, occurrence, calendar);
    if (newOccurrence != null) {
      return newOccurrence;
    }

    return occurrence;
  }

  /**
   *
   * @param startCalendar
   * @param tempStartCalendar
   * @param occurency
   * @param parsed
   * @param occurrence
   * @param calendar sollte mit dem Start des Monats passen.
   * @return neues SimpleEvent oder das übergebene occurrence, falls es nicht zutrifft.
   * @throws CloneNotSupportedException
   */
  private static SimpleEvent setOccurrenceIfMatches(java.util.Calendar startCalendar, java.util.Calendar tempStartCalendar,
                               SimpleEvent occurency, ParsedRecurrence parsed,
                               SimpleEvent occurrence, java.util.Calendar calendar) throws CloneNotSupportedException {
    if (calendar.get(java.util.Calendar.DAY_OF_MONTH) == startCalendar.get(java.util.Calendar.DAY_OF_MONTH)
        || parsed.isByMonthDaySelected()
        && parsed.isByMonthDay(calendar.get(java.util.Calendar.DAY_OF_MONTH))) {
      if (parsed.getBymonth() == 0 && calendar.get(java.util.Calendar.MONTH) == startCalendar.get(java.util.Calendar.MONTH) ||
          parsed.getBymonth() != 0 && parsed.isBymonthbits(startCalendar.get(java.util.Calendar.MONTH) + 1)) {
        // The series start year has to be read before the next lines overwrite tempStartCalendar,
        // because the interval check below counts the years between the series start and the
        // displayed day.
        int calendarYear = tempStartCalendar.get(java.util.Calendar.YEAR);
        tempStartCalendar.set(java.util.Calendar.YEAR, startCalendar.get(java.util.Calendar.YEAR));
        tempStartCalendar.set(java.util.Calendar.MONTH, startCalendar.get(java.util.Calendar.MONTH));
        tempStartCalendar.set(java.util.Calendar.DAY_OF_MONTH, startCalendar.get(java.util.Calendar.DAY_OF_MONTH));

        // Three conditions must all hold. The day is not before the series start, the year offset
        // is a multiple of the interval (every 2 years: 0, 2, 4), and with BYMONTHDAY the day is
        // one of the listed days.
        if (!tempStartCalendar.getTime().before(parsed.getStartDateTime(startCalendar.getTimeZone()))
            && (parsed.getInterval() <= 1 || ((startCalendar.get(java.util.Calendar.YEAR)
                - calendarYear) % parsed.getInterval() == 0))
            && (!parsed.isByMonthDaySelected() || parsed.isByMonthDay(tempStartCalendar
                .get(java.util.Calendar.DAY_OF_MONTH)))
                ) {
          occurrence = (SimpleEvent) occurency.clone();
          occurrence.setStartTime(tempStartCalendar.getTime());
          occurrence.setAllday(!parsed.isStartHasTime());
        }
      }
    }
    return occurrence;
  }

  /**
   * Parses the recurrence of the event.
   * @return
   */
  abstract ParsedRecurrence parseRecurrence(SimpleEvent e);

  /**
   * Parses the recurrence of the event. If the recurrence has no start, the times of the event
   * are used. A ParseException is passed on.
   * @param event
   * @return
   */
  @SneakyThrows
  public final ParsedRecurrence getParsedRecurrence(SimpleEvent event) {
    IcalRecurrenceParser p = new IcalRecurrenceParser();
    ParsedRecurrence parsed;
    try {
      if (false) {
        // parse may throw an undeclared ParseException
        throw new ParseException("", 0);
      }
      String recurrence = event.getRecurrence();
      // The result is ignored; the call loads the calendars if they are not loaded yet.
      getCalendarOf(event);
      // Through @SneakyThrows, the ParseException thrown below reaches callers unchecked.
      parsed = p.parse(recurrence, this, event.getStartTime(), event.getEndTime());
    } catch (ParseException e) {
      e.printStackTrace();
      Logger.getGlobal().severe("Error in event " + event.getTitle());
      throw e;
    }
    parsed.setFkEvent(event.getPk());

    // Without DTSTART the series takes the event's own times. Allday false means the start and end
    // have a time of day.
    if (parsed.getStartDateTime() == null) {
      //unexpansen Termin ergänzen, bitte! ("DTSTART" fehlt)
      parsed.setStartDateTime(event.getStartTime());
      parsed.setStartHasTime(!event.isAllday());
      parsed.setEndDateTime(event.getEndTime());
      parsed.setEndHasTime(!event.isAllday());
    }
    return parsed;
  }

  /**
   * Clears the cached recurring events and the cached days.
   */
  public final synchronized void clearCache() {
    cachedEvents = null;
    dayEventCache.clear();
  }

  public final synchronized void reload() {
    clearCache();
    reloadAccounts();
    loadCalendars();
  }

  /**
   * Reloads the events, the accounts and the calendars and resets the network service.
   */
  public void refresh() {
    synchronized (this) {
      clearCache();
      reloadAccounts();
      loadCalendars();
    }
    // The network service is reset outside the lock so that other callers are not held up while it
    // resets.
    networkService.reset();
  }

  /**
   * Returns the recurring events of the database together with their parsed recurrences
   * and exception dates. The result is cached.
   * @return
   */
  private synchronized List<SimpleEvent> loadRecurringEvents() {
    // Recurring events, their parsed rules and exception dates are loaded once and joined in
    // memory. clearCache drops the list so the next call loads it again.
    if (cachedEvents == null) {
      cachedEvents = Database.getInstance().selectWhere(SimpleEvent.class, "recurrence IS NOT NULL", null);
      List<ParsedRecurrence> parsedRecurrences = Database.getInstance().selectWhere(ParsedRecurrence.class, "1=1", null);
      Map<Integer, ParsedRecurrence> fkEventMapParsedRecurrence = new HashMap<>(parsedRecurrences.size());
      Map<Integer, ParsedRecurrence> pkParsedRecurrence = new HashMap<>(parsedRecurrences.size());

      for (ParsedRecurrence parsedRecurrence : parsedRecurrences) {
        fkEventMapParsedRecurrence.put(parsedRecurrence.getFkEvent(), parsedRecurrence);
        pkParsedRecurrence.put(parsedRecurrence.getPk(), parsedRecurrence);
      }

      List<ParsedRecurrenceException> recurrenceExceptions = Database.getInstance().selectWhere(ParsedRecurrenceException.class, "1=1", null);
      for (ParsedRecurrenceException recurrenceException : recurrenceExceptions) {
        ParsedRecurrence parsedRecurrence = pkParsedRecurrence.get(recurrenceException.getFkParsedRecurrenceException());
        if (parsedRecurrence != null) {
          parsedRecurrence.addExdate(new TitledDate(recurrenceException.isHasTime(), recurrenceException.getTz(), recurrenceException.getDatetime()));
        }
      }

      for (SimpleEvent simpleEvent : cachedEvents) {
        simpleEvent.set_parsedRecurrence(fkEventMapParsedRecurrence.get(simpleEvent.getPk()));
      }
    }
    return cachedEvents;
  }

  private Map<Integer, Calendar> calendarsByPk = new HashMap<>();

  protected final Object birthdaysLock = new Object();
  protected Calendar birthdaysCalendar = null;

  protected final Object anniversariesLock = new Object();
  protected Calendar anniversariesCalendar = null;

  protected final Object otherDatesLock = new Object();
  protected Calendar otherDatesCalendar = null;

  private Object cacheLock = new Object();

  private synchronized void updateCalendarLookups() {
    Map<Integer, Calendar> calendarsByPk = new HashMap<>();
    synchronized (calendars) {
      for (Calendar calendar : calendars) {
        calendarsByPk.put(calendar.getPk(), calendar);
      }
    }
    // The new map is built on the side and swapped in whole, so readers never see a half-filled
    // map. If several calendars of one special type exist, the last one found wins.
    this.calendarsByPk = calendarsByPk;

    Account specialAccount = null;
    for (Account a : getAccounts()) {
      if (a.getAccountType() == AccountType.SPECIAL_CALENDAR) {
        specialAccount = a;
        break;
      }
    }

    Calendar birthdays = null, anniversaries = null, otherdates = null;
    if (specialAccount != null) {
      synchronized (calendars) {
        for (Calendar calendar : calendars) {
          if (calendar.getCalendarType() == CalendarType.BIRTHDAYS
              && calendar.getFkAccount() == specialAccount.getPk()) {
            birthdays = calendar;
          }
          if (calendar.getCalendarType() == CalendarType.ANNIVERSARIES
              && calendar.getFkAccount() == specialAccount.getPk()) {
            anniversaries = calendar;
          }
          if (calendar.getCalendarType() == CalendarType.OTHERDATES
              && calendar.getFkAccount() == specialAccount.getPk()) {
            otherdates = calendar;
          }
        }
      }
    }

    synchronized (birthdaysLock) {
      birthdaysCalendar = birthdays;
    }

    synchronized (anniversariesLock) {
      anniversariesCalendar = anniversaries;
    }

    synchronized (otherDatesLock) {
      otherDatesCalendar = otherdates;
    }
  }

  /**
   * The calendar of an event.
   *
   * @param e
   * @return
   */
  public Calendar getCalendarOf(SimpleEvent e) {
    if (e == null) {
      return null;
    }
    getCalendars();
    return getCalendarByPk(e.getFkCalendar());
  }

  /**
   * The calendar of a PK.
   * @param pk
   * @return
   */
  public final Calendar getCalendarByPk(int pk) {
    getCalendars();
    return calendarsByPk.get(pk);
  }

  /**
   * Find a calendar with a specific ID
   *
   * @param idurl
   * @param accounts
   * @return
   */
  public final Calendar findCalendarByIdUrl(String idurl, List<Account> accounts) {
    for (Account ga : accounts) {
      for (Calendar c : getCalendarsOfAccount(ga)) {
        if (idurl.equals(c.getIdurl())) {
          return c;
        }
      }
    }
    return null;
  }

  /**
   * Returns an event by pk
   *
   * @param pk
   * @return
   */
  public final Event getEventByPk(int pk) {
    ArrayList<Object> args = new ArrayList<Object>();
    args.add(pk);
    Event ev = Database.getInstance().selectFirst(Event.class, "pk=?", args);
    return adjustEventTimes(ev);
  }

  /**
   * Returns an event by pk. Also loads the recurrence.
   *
   * @param pk
   * @return
   */
  public final Event loadEventWithRecurrence(int pk) {
    Event ev = getEventByPk(pk);
    if (ev != null && ev.isRecurring()) {
      ParsedRecurrence parsedRecurrence = parseRecurrence(ev);
      ev.set_parsedRecurrence(parsedRecurrence);
      ev.setAllday(!parsedRecurrence.isStartHasTime());
    }
    return ev;
  }

  public final Calendar getDefaultEditCalendar() {
    //es gibt einen Vorschlag des Benutzers
    int defaultCalendarPk = PropertyUtils.getIntegerProperty("editdefaultcalendar", -1);
    //nachgucken ob der Kalender existiert, und dann auch dessen Account, prüfe ob man in beiden Objekten rumschreiben darf.
    if (defaultCalendarPk > 0) {
      // A configured calendar that is hidden or read-only ends this search; the code then falls
      // back to the first visible, writable calendar. The last fallback is the first calendar,
      // even if it is read-only.
      for (Calendar c : getCalendars()) {
        if (c.getPk() == defaultCalendarPk) {
          Account a = getAccountOfCalendar(c);
          if (a != null && a.isVisible() && c.isVisible() && c.isWritable()) {
            return c;
          }
          break;
        }
      }
    }
    //nehme einen sichtbaren, beschreibbaren Kalender
    for (Account a : getAccounts()) {
      if (a.isVisible()) {
        for (Calendar c : getCalendarsOfAccount(a)) {
          if (a.isVisible() && c.isVisible() && c.isWritable()) {
            return c;
          }
        }
      }
    }
    if (getCalendars().size() > 0) {
      return getCalendars().get(0);
    } else {
      return null;
    }
  }

  /**
   * Returns a fresh Calendar
   * @return
   */
  @Override
  public final java.util.Calendar getCalendar() {
    // Each call returns a new calendar in the store zone, so callers may change it freely.
    java.util.Calendar calendar = new GregorianCalendar();
    calendar.setTimeZone(getTimeZone());
    return calendar;
  }

  /**
   * @param date
   */
  public final java.util.Calendar createCalendarAt(Date date) {
    java.util.Calendar calendar = getCalendar();
    calendar.setTime(date);
    return calendar;
  }

  /**
   *
   * @return the last week start to which the date belongs according to the calendar settings.
   */
  public final Date getWeekStart(Date value) {
    return getWeekStartFor(value, getFirstDayOfWeekSetting());
  }

  /**
   * Returns the week start for a specific week
   *
   * @param weekday week day to be calculated accordning to the {@link java.util.Calendar}-Constants
   * @return
   */
  public final Date getWeekStartFor(Date value, int weekday) {
    java.util.Calendar cal = getCalendar();
    cal.setFirstDayOfWeek(weekday);
    cal.setTime(value);
    DateUtils.clearTimeOfDay(cal);
    //gehe alle Tage bis niedriger, die die aktuelle Woche des Jahres haben.
    int weekOfYear = cal.get(java.util.Calendar.WEEK_OF_YEAR);
    // This steps back while the week of year stays the same, then forward one day, so the loop
    // runs at most 7 times and ends at midnight.
    while (cal.get(java.util.Calendar.WEEK_OF_YEAR) == weekOfYear) {
      cal.add(java.util.Calendar.DAY_OF_YEAR, -1);
    }
    cal.add(java.util.Calendar.DAY_OF_YEAR, 1);
    return cal.getTime();
  }

  public final int getFirstDayOfWeekSetting() {
    switch (PropertyUtils.getIntegerProperty("firstdayweek", 0)) {
      case 1:
        return java.util.Calendar.SUNDAY;
      case 2:
        return java.util.Calendar.MONDAY;
      case 3:
        return java.util.Calendar.TUESDAY;
      case 4:
        return java.util.Calendar.WEDNESDAY;
      case 5:
        return java.util.Calendar.THURSDAY;
      case 6:
        return java.util.Calendar.FRIDAY;
      case 7:
        return java.util.Calendar.SATURDAY;
    }
    // 0 and any value outside 1..7 give the first day of week of the default locale.
    return getCalendar().getFirstDayOfWeek();
  }

  /**
   * Returns whether the date lies in another month after adding the given number of weeks.
   *
   * @param d
   * @param weeks
   * @return
   */
  private boolean changesMonthAfterWeeks(Date d, int weeks) {
    java.util.Calendar c1 = getCalendar();
    c1.setTime(d);

    java.util.Calendar c2 = getCalendar();
    c2.setTime(d);
    // Used with -monthWeek: a date lies in the last n weeks of its month exactly when adding n
    // weeks lands in another month. Example: Jan 27 plus one week is Feb 3, so the 27th is in the
    // last week.
    c2.add(java.util.Calendar.WEEK_OF_YEAR, weeks);

    if (c1.get(java.util.Calendar.MONTH) != c2.get(java.util.Calendar.MONTH)) {
      return true;
    }

    return false;
  }

  /**
   * Returns whether the date is the n-th last of the selected weekdays in its month.
   *
   * @param d Datum, welchen wir prüfen.
   * @param weeks Position vom Monatsende, hier negativ.
   * @param rec
   * @param rec1
   * @param rec2
   * @param rec3
   * @param rec4
   * @param rec5
   * @param rec6
   * @return
   */
  private boolean isNthLastWeekdayOfMonth(Date d, int weeks, boolean rec, boolean rec1, boolean rec2,
                    boolean rec3, boolean rec4, boolean rec5, boolean rec6) {
    if (!rec && !rec1 && !rec2 && !rec3 && !rec4 && !rec5 && !rec6) {
      return false;
    }

    // The list is indexed by DAY_OF_WEEK-1, so 0 is Sunday. That is why rec6, which holds the
    // Sunday flag at the call site, goes first.
    List<Boolean> recr = new ArrayList<>();
    recr.add(rec6);
    recr.add(rec);
    recr.add(rec1);
    recr.add(rec2);
    recr.add(rec3);
    recr.add(rec4);
    recr.add(rec5);

    java.util.Calendar c1 = getCalendar();
    c1.setTime(d);

    int day = c1.get(java.util.Calendar.DAY_OF_MONTH);
    int maxDays = c1.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);


    c1.set(java.util.Calendar.DATE, maxDays);
    int wd = c1.get(java.util.Calendar.DAY_OF_WEEK);
    int w = wd-1;

    // This walks back from the last day of the month and adds one to weeks for each selected
    // weekday. It stops when weeks reaches 0. Example: a 31-day month ending on Friday, last
    // Monday (-1): Fri 31, Thu 30, Wed 29, Tue 28, Mon 27, so it stops at 27. The maxDays guard
    // ends the walk when the month has too few matches.
    do{
      if(recr.get(w)){
        weeks++;
      }
      if(weeks<0){
        w=(w+6)%7;
        maxDays--;
      }
    }while (weeks<0&&maxDays>=0);
    if (maxDays == day) {
      return true;
    }

    return false;

  }

  /**
   * Returns a date format
   *
   * @return
   */
  public final DateFormat getDateFormat() {

    DateFormatter.isEnabled();

    DateFormat result = null;
    if (PropertyUtils.getBooleanPropertyOrDefault("maintenanceignoresystemdateformat", false)) {
      String language = Utils.getLanguageCode(true);
      Locale locale = language == null ? null : new Locale(language);
      switch (PropertyUtils.getIntegerProperty("dateformat", 0)) {
        case 1:
          // EURO
          if (PropertyUtils.getBooleanPropertyOrDefault("maintenanceignoresystemdateformat", false) && PropertyUtils
              .getIntegerProperty("maintenancelongtimeformat", 0) == 1) {
            result = new DateFormatter("EEEE, dd MMMM yyyy");
          } else {
            result = new DateFormatter("EEEE, dd. MMMM yyyy");
          }
          break;
        case 2:
          // American
          result = new DateFormatter("EEEE, MMMM/dd/yyyy");
          break;
        case 3:
          // British
          result = new DateFormatter("EEEE, dd/MMMM/yyyy");
          break;
        case 4:
          // ISO 8601
          result = new DateFormatter("EEEE, yyyy-MMMM-dd");
          break;
        default:
          if (locale != null) {
            result = DateFormat.getDateInstance(DateFormat.FULL, locale);
          } else {
            result = DateFormat.getDateInstance(DateFormat.FULL);
          }
      }

      // The month and day names are forced into the chosen language even for the fixed patterns.
      if (result instanceof SimpleDateFormat && locale != null) {
        SimpleDateFormat sif = (SimpleDateFormat) result;
        sif.setDateFormatSymbols(new DateFormatSymbols(locale));
      }

    } else {
      String language = Utils.getLanguageCode(true);
      Locale locale = language == null ? null : new Locale(language);
      if (locale != null) {
        result = DateFormat.getDateInstance(DateFormat.FULL, locale);
      } else {
        result = DateFormat.getDateInstance(DateFormat.FULL);
      }
    }
    result.setTimeZone(getTimeZone());
    return result;
  }

  /**
   * Utility method for time format.
   * @param format
   * @param translations
   * @return
   */
  public final SimpleDateFormat createDateFormat(String format, ConvertTranslations translations) {
    SimpleDateFormat result = new DateFormatter(format);
    result.setTimeZone(getTimeZone());
    return result;
  }

  /**
   * Returns a numeric date format
   *
   * @return
   */
  public final DateFormat getNumericDateFormat() {
    DateFormat result = null;
    switch (PropertyUtils.getIntegerProperty("dateformat", 0)) {
      case 1:
        // 24.12.2007
        // EURO
        result = new DateFormatter("dd.MM.yyyy");
        break;
      case 2:
        // American
        result = new DateFormatter("MM/dd/yyyy");
        break;
      case 3:
        // British
        result = new DateFormatter("dd/MM/yyyy");
        break;
      case 4:
        // ISO 8601
        result = new DateFormatter("yyyy-MM-dd");
        break;
      default:
        // System
        result = DateFormat.getDateInstance(DateFormat.MEDIUM);
        break;
    }
    result.setTimeZone(getTimeZone());
    return result;
  }

  @Override
  public final TimeZone getTimeZone() {
    return TimeZoneCache.getTimeZone(getDatePattern());
  }

  @Override
  public final String getDatePattern() {
    // Despite its name, this returns a time zone id. An empty setting gives the JVM default zone.
    String timeZoneName = PrileLiaHelper.timeZoneId;
    if (timeZoneName == null || timeZoneName.length() == 0) {
      timeZoneName = TimeZone.getDefault().getID();
    }
    return timeZoneName;
  }

  /**
   * Returns a short date format
   *
   * @return
   */
  @Override
  public final DateFormat getShortDateFormat() {
    DateFormat result = null;
    switch (PropertyUtils.getIntegerProperty("dateformat", 0)) {
      case 1:
        // 24.12.07
        // EURO
        result = new SimpleDateFormat("dd.MM.yy");
        break;
      case 2:
        // American
        result = new SimpleDateFormat("MM/dd/yy");
        break;
      case 3:
        // British
        result = new SimpleDateFormat("dd/MM/yy");
        break;
      case 4:
        // ISO 8601
        result = new SimpleDateFormat("yyyy-MM-dd");
        break;
      default:
        // System
        result = DateFormat.getDateInstance(DateFormat.SHORT);
        break;
    }
    result.setTimeZone(getTimeZone());
    return result;
  }

  /**
   * @return the time format in the time zone of the settings
   */
  @Override
  public final DateFormat getTimeFormat() {
    return createTimeFormat(getTimeZone());
  }

  /**
   *
   * @param zoneId
   * @return {@link DateFormat} to that time zone
   */
  public final DateFormat getTimeFormatForZone(ZoneId zoneId) {
    DateFormat z = createTimeFormat(getTimeZone());
    z.setTimeZone(TimeZone.getTimeZone(zoneId));
    return z;
  }

  /**
   * Creates a Date Format for a specific time zone
   *
   * @param timezone
   * @return
   */
  public static DateFormat createTimeFormat(TimeZone timezone) {
    int setting = PropertyUtils.getIntegerProperty("maintenanceforcetimeformat", 0);
    DateFormat result;
    if (setting == 0) {
      result = DateFormat.getTimeInstance(DateFormat.SHORT);
    } else if (setting == 1) {
      // Setting 1 is a 12-hour English format with AM/PM. Any value other than 0 or 1 gives a
      // 24-hour format.
      result = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
    } else {
      result = new SimpleDateFormat("H:mm");
    }
    result.setTimeZone(timezone);
    return result;
  }

  /**
   *
   * @param time
   * @return the beginning of the day for a date
   */
  @Override
  public final Date adjustDate(Date time) {
    java.util.Calendar d = getCalendar();
    d.setTime(time);
    DateUtils.clearTimeOfDay(d);
    return d.getTime();
  }

  /**
   * Returns the beginning of the day
   *
   * @param date
   * @return
   */
  private java.util.Calendar startOfDayCalendar(Date date) {
    java.util.Calendar calendar = getCalendar();
    calendar.setTime(date);
    DateUtils.clearTimeOfDay(calendar);
    return calendar;
  }

  /**
   * Returns if a certain date is today
   *
   * @param dateTime
   * @return
   */
  public final boolean isToday(Date dateTime) {
    if (dateTime == null) {
      return false;
    }

    // It's more than 48 hours from now for sure then
    if (Math.abs(dateTime.getTime() - System.currentTimeMillis()) > 172800000L) {
      return false;
    }
    java.util.Calendar c = getCalendar();
    final boolean redLineUsesLocalTime = PrileLiaHelper.redLineUsesLocalTime;
    Date compareDate = dateTime;
    // With redLineUsesLocalTime, both now and the date are compared in the computer's zone instead
    // of the store zone.
    if (redLineUsesLocalTime) {
      //auf die Zeitzone des Computers ändern
      compareDate = DateUtils.convertTimeZone(dateTime, getTimeZone(), TimeZone.getDefault());
      c.setTimeZone(TimeZone.getDefault());
    }
    int today_day = c.get(java.util.Calendar.DAY_OF_MONTH);
    int today_month = c.get(java.util.Calendar.MONTH);
    int today_year = c.get(java.util.Calendar.YEAR);
    c.setTime(compareDate);
    if (c.get(java.util.Calendar.DAY_OF_MONTH) == today_day
        && c.get(java.util.Calendar.MONTH) == today_month
        && c.get(java.util.Calendar.YEAR) == today_year) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns if a specific date is tomorrow
   *
   * @param date
   * @return
   */
  public final boolean isTomorrow(Date date) {
    java.util.Calendar c = getCalendar();
    c.add(java.util.Calendar.DAY_OF_MONTH, 1);
    int tomorrow_day = c.get(java.util.Calendar.DAY_OF_MONTH);
    int tomorrow_month = c.get(java.util.Calendar.MONTH);
    int tomorrow_year = c.get(java.util.Calendar.YEAR);
    c.setTime(date);
    if ((c.get(java.util.Calendar.DAY_OF_MONTH) == tomorrow_day) && (c.get(java.util.Calendar.MONTH) == tomorrow_month)
        && (c.get(java.util.Calendar.YEAR) == tomorrow_year)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns whether the given date is yesterday
   *
   * @param date
   * @return
   */
  public final boolean isYesterday(Date date) {
    java.util.Calendar c = getCalendar();
    c.add(java.util.Calendar.DAY_OF_MONTH, -1);
    int tomorrow_day = c.get(java.util.Calendar.DAY_OF_MONTH);
    int tomorrow_month = c.get(java.util.Calendar.MONTH);
    int tomorrow_year = c.get(java.util.Calendar.YEAR);
    c.setTime(date);
    if ((c.get(java.util.Calendar.DAY_OF_MONTH) == tomorrow_day) && (c.get(java.util.Calendar.MONTH) == tomorrow_month)
            && (c.get(java.util.Calendar.YEAR) == tomorrow_year)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   *
   * @param date
   * @param minutes
   * @return the date that has minutes added to it.
   */
  public final Date addMinutes(Date date, int minutes) {
    java.util.Calendar c = getCalendar();
    c.setTime(date);
    c.add(java.util.Calendar.MINUTE, minutes);
    return c.getTime();
  }

  /**
   * Returns the day after/before
   *
   * @param date
   * @return null if the date is null
   */
  @Override
  public final Date addDays(int days, Date date) {
    if (date == null) {
      return null;
    }
    java.util.Calendar c = getCalendar();
    c.setTime(date);
    // Adding DAY_OF_MONTH keeps the wall-clock time across DST changes, so the result is not
    // always 24 h away.
    c.add(java.util.Calendar.DAY_OF_MONTH, days);
    return c.getTime();
  }

  /**
   * Adds months to the date.
   *
   * @param months months to the date, also negative values.
   * @param date
   * @return
   */
  public final Date addMonths(int months, Date date) {

    java.util.Calendar cal = getCalendar();
    cal.setTime(date);
    cal.add(java.util.Calendar.MONTH, months);
    return cal.getTime();
  }

  /**
   * Fills the day cache for the days from start until endTime that are not cached yet.
   *
   * @param start
   * @param endTime
   */
  public void cacheEventsUntil(java.util.Calendar start, Date endTime) {
    java.util.Calendar startTime = (java.util.Calendar) start.clone();
    synchronized (cacheLock) {
      // Leading days that are already cached are skipped. The rest of the range is then loaded
      // with one query and split into days, which also overwrites later days that were cached.
      while (dayEventCache.get(startTime.getTime()) != null && startTime.getTime().before(endTime)) {
        startTime.add(java.util.Calendar.DAY_OF_MONTH, 1);
      }
      if (!startTime.getTime().before(endTime)) {
        return;
      }
      List<SimpleEvent> events = getEventsInRange(startTime.getTime(), endTime);
      while (startTime.getTime().before(endTime)) {
        //Tag beenden wenn Umstellung auf Sommerzeit um 1 Uhr
        if (startTime.get(java.util.Calendar.HOUR_OF_DAY) == 1) {
          startTime.set(java.util.Calendar.HOUR_OF_DAY, 0);
        }
        Date today = startTime.getTime();
        startTime.add(java.util.Calendar.DATE, 1);
        //Tag beenden wenn Umstellung auf Sommerzeit um 1 Uhr
        if (startTime.get(java.util.Calendar.HOUR_OF_DAY) == 1) {
          startTime.set(java.util.Calendar.HOUR_OF_DAY, 0);
        }
        Date tomorrow = startTime.getTime();
        List<SimpleEvent> myEvents = new ArrayList<>();
        for (SimpleEvent e : events) {
          if (DateUtils.overlapsNullable(today, tomorrow, e.getStartTime(), e.getEndTime())) {
            myEvents.add(e);
          }
        }
        //Jetzt noch sortieren
        Collections.sort(myEvents, eventComparator);
        dayEventCache.put(today, myEvents);
      }
    }
  }

  public final void invalidateCacheFor(Event event) {
    // A recurring event or one without times can touch any day, so the whole cache is cleared.
    if (event.getStartTime()!=null && event.getEndTime()!= null && !event.isRecurring()) {
      invalidateCacheRange(event.getStartTime(), event.getEndTime());
    } else {
      //wenn wir das Datum nicht kennen, setzen wir alles zurück
      clearCache();
    }
    dayEventCache.invalidateFor(event);
  }

  /**
   * Invalidates a range of the event
   *
   * @param startTime
   * @param endTime
   */
  public final void invalidateCacheRange(Date startTime, Date endTime) {
    java.util.Calendar c = getCalendar();
    c.setTime(startTime);
    DateUtils.clearTimeOfDay(c);
    // The do-while always clears at least the start day and includes the day of endTime.
    do {
      invalidateCacheDay(c.getTime());
      c.add(java.util.Calendar.DAY_OF_MONTH, 1);
    } while (!c.getTime().after(endTime));
  }

  /**
   * Invalidates the cache of a certain day.
   * @param date
   */
  protected void invalidateCacheDay(Date date) {
    dayEventCache.invalidate(date);
  }

  /**
   * Saves an event by its account
   *
   * @param event
   */
  public void saveEvent(Event event) {
    saveEventWithOptions(event, false, true);
  }

  /**
   * Save an event with various options.
   *
   * @param event
   * @param forceUploadManually
   * @param defaultNeedsUpload
   */
  public final void saveEventWithOptions(Event event, boolean forceUploadManually,
      boolean defaultNeedsUpload) {

    if (event.isRecurring()) {
      boolean parse = true;
      if (StringUtils.isBlank(event.getRecurrence())) {
        parse = false;
      } else {
        if (event.getRecurrence().contains("DTSTART") && event.getRecurrence().contains("DTEND")) {
          parse = false;
        }
      }
      if (parse) {
        //wir lassen den Recurrence parsen, um DTSTART und DTEND reinzubekommen
        try {
          if (false) {
            // parse may throw an undeclared ParseException
            throw new ParseException("", 0);
          }
          IcalRecurrenceParser p = new IcalRecurrenceParser();
          String recurrence = event.getRecurrence();
          getCalendarOf(event);
          ParsedRecurrence parsed = p.parse(recurrence, this, event.getStartTime(), event.getEndTime());
          // The event's own start and end go into the parsed rule before it is written back, so
          // the stored recurrence string carries DTSTART and DTEND.
          parsed.setStartDateTime(event.getStartTime());
          parsed.setEndDateTime(event.getEndTime());
          event.setRecurrence(parsed.createRecurrenceString(event, this));
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
      //die Start- und Endzeiten haben hier nichts zu suchen
      event.setStartTime(null);
      event.setEndTime(null);

      Database.getInstance().deleteWhere("fkEvent=" + event.getPk(), ParsedRecurrence.class, null);
    }

    if (PropertyUtils.getBooleanPropertyOrDefault("alldaygmt", false)) {
      //Normalisierung auf das Eingabe-Systemdatum
      if (event.isAllday() && event.getStartTime() != null && event.getEndTime() != null) {
        java.util.Calendar c1 = getCalendar();
        c1.setTimeZone(LabeledPart.parseTimeZone(TimeZone.getDefault().getID()));
        //Diesem Wert werden wir das neue Datum entnehmen.
        java.util.Calendar c2 = getCalendar();
        c2.setTimeZone(LabeledPart.parseTimeZone("utc"));
        // All-day dates are kept as the same calendar date at UTC midnight. Example: June 5 00:00
        // in a JVM zone at UTC+2 is June 4 22:00 UTC, and it is stored as June 5 00:00 UTC.
        event.setStartTime(convertDateLocal(c1, c2, event.getStartTime()));
        event.setEndTime(convertDateLocal(c1, c2, event.getEndTime()));
      }

      //Normalisierung auf das Eingabe-Systemdatum
      if (event.get_origAllDay() && event.getOrigStartTime() != null) {
        java.util.Calendar c1 = getCalendar();
        c1.setTimeZone(LabeledPart.parseTimeZone(TimeZone.getDefault().getID()));
        //Diesem Wert werden wir das neue Datum entnehmen.
        java.util.Calendar c2 = getCalendar();
        c2.setTimeZone(LabeledPart.parseTimeZone("utc"));
        event.setOrigStartTime(convertDateLocal(c1, c2, event.getOrigStartTime()));
      }
    } else {
      //Normalisierung auf das Eingabe-Systemdatum
      if (event.isAllday() && event.getStartTime() != null && event.getEndTime() != null &&
          !StringUtils.isBlank(PropertyUtils.getPropertyOrDefault("generaltimezone", ""))) {
        java.util.Calendar c1 = getCalendar();
        c1.setTimeZone(LabeledPart.parseTimeZone(TimeZone.getDefault().getID()));
        //Diesem Wert werden wir das neue Datum entnehmen.
        java.util.Calendar c2 = getCalendar();
        c2.setTimeZone(getTimeZone());
        // All-day times are moved to midnight of the same calendar date in the store time zone,
        // but only when a general time zone is set. Without it, store zone and JVM zone are
        // treated as one and the times are kept.
        event.setStartTime(convertDateLocal(c1, c2, event.getStartTime()));
        event.setEndTime(convertDateLocal(c1, c2, event.getEndTime()));
      }

      //Normalisierung auf das Eingabe-Systemdatum
      if (event.get_origAllDay() && event.getOrigStartTime() != null) {
        java.util.Calendar c1 = getCalendar();
        c1.setTimeZone(LabeledPart.parseTimeZone(TimeZone.getDefault().getID()));
        //Diesem Wert werden wir das neue Datum entnehmen.
        java.util.Calendar c2 = getCalendar();
        c2.setTimeZone(getTimeZone());
        event.setOrigStartTime(convertDateLocal(c1, c2, event.getOrigStartTime()));
      }
    }

    // forceUploadManually overrides defaultNeedsUpload. Any save also clears an earlier upload
    // error.
    event.setNeedsUpload((!forceUploadManually) && defaultNeedsUpload);

    event.setUploadError(false);

    EventDisplayHelper.updateEventFlags(event, translations, this);

    // Flags are updated before the row is saved. The children are saved after it so that they
    // carry the event's current pk.
    Database.getInstance().save(event);

    saveEventChildren(event);
  }

  /**
   * Saves children (Attendees, Reminders, Attachments) of an event.
   * @param event
   */
  private void saveEventChildren(Event event) {
    //Speichert alle eingebundenen Objekte
    event.saveEmbeddedObjects(getAccountOf(event), getCalendarOf(event));

    if (event.get_removedReminders() != null) {
      //Überprüfe, welche Reminder nicht mehr existieren
      for (Reminder r : event.get_removedReminders()) {
        //Löschen...
        Database.getInstance().deleteEntity(r);
      }
    }
    for (Reminder r : event.getReminders(translations, this)) {
      r.setFkEvent(event.getPk());
      Database.getInstance().save(r);
    }

    if (event.get_removedAttendees() != null) {
      //Überprüfe, welche Attendees nicht mehr existieren
      //und lösche sie
      for (Attendee a : event.get_removedAttendees()) {
        Database.getInstance().deleteEntity(a);
      }
    }
    for (Attendee a : event.getAttendees(translations, this)) {
      //Neue hinzufügen
      a.setFkEvent(event.getPk());
      Database.getInstance().save(a);
    }

    if (event.get_removedAttachments() != null) {
      //Entfernte Attachments löschen
      Account account = getAccountOf(event);
      // Accounts that save attachments in events only mark removed attachments.
      boolean isFileDownload = account != null && account.isSavesAttachmentsInEvents();
      if (isFileDownload) {
        //nur als gelöscht markieren, damit später beim Löschen auch hochgeladen werden kann.
        for (Attachment a : event.get_removedAttachments()) {
          a.setDeleted(true);
          Database.getInstance().save(a);
        }
      } else {
        for (Attachment a : event.get_removedAttachments()) {
          Database.getInstance().deleteEntity(a);
        }
      }
    }
    for (Attachment a : event.getAttachments()) {
      //Neue hinzufügen
      a.setFkEvent(event.getPk());
      Database.getInstance().save(a);
    }
  }

  /**
   * Deletes an event by flag
   *
   * @param event
   */
  public void deleteEvent(Event event) {
    // Deleting only marks the row as deleted, so the deletion can still be uploaded. The cache is
    // invalidated before the row is saved.
    event.setDeleted(true);
    event.setNeedsUpload(true);
    event.setSendNotifications(PropertyUtils.getBooleanPropertyOrDefault("dragdropsendsnotifications", false));

    //Wir müssen neu berechnen
    invalidateCacheFor(event);

    Database.getInstance().save(event);
  }

  /**
   * Deletes a single occurrence by saving a deleted exception event, which is returned.
   *
   * @param occurrence
   * @param sendNotifications
   * @return
   */
  public Event deleteSingleOccurrence(Event occurrence, boolean sendNotifications) {
    Logger.getGlobal().info("deleteSingleOccurrence1");

    Event ex = createOccurrenceException(occurrence, false);
    ex.setSendNotifications(sendNotifications);

    // The deleted exception is kept by the loadEventsInRange query through its fkOrigEvent, and it
    // suppresses the occurrence it replaces.
    ex.setDeleted(true);
    ex.setNeedsUpload(true);

    //Wir müssen neu berechnen
    invalidateCacheFor(ex);

    Database.getInstance().save(ex);

    Logger.getGlobal().info("deleteSingleOccurrence2");


    return ex;
  }

  abstract Event createOccurrenceException(Event occurrence, boolean forceGoogleDateTime);

  /**
   * Returns the Account associated with the Event.
   *
   * @param event
   * @return
   */
  public final Account getAccountOf(SimpleEvent event) {
    return getAccountOfCalendar(getCalendarOf(event));
  }

  /**
   * Returns the {@link Account} of the calendar
   *
   * @param calendar
   * @return
   */
  public final Account getAccountOfCalendar(Calendar calendar) {
    if (calendar == null) {
      return null;
    }

    return getAccountByPk(calendar.getFkAccount());
  }

  /**
   * Gets an account by its pk
   *
   * @param fkAccount
   * @return
   */
  @Nullable
  public final Account getAccountByPk(int fkAccount) {
    for (Account a : getAccounts()) {
      if (a.getPk() == fkAccount) {
        return a;
      }
    }
    return null;
  }

  /**
   * @return the accounts.
   */
  public final ObservableList<Account> getAccounts() {
    return AccountManager.getInstance(resourceBundle).accounts;
  }

  /**
   * Triggers a reload of the cached accounts
   */
  public final void reloadAccounts() {
    AccountManager.getInstance(resourceBundle);
  }

  /**
   *
   * @param query
   * @return a list of events which match the query
   */
  public List<SimpleEvent> searchEvents(CharSequence query) {
    boolean anyDatabase = false;


    for (Account a : getAccounts()) {
      if (a.getAccountType().isIncludeInLocalDBSearch() && a.isVisible()) {
        anyDatabase = true;
        break;
      }
    }
    List<SimpleEvent> events;
    if (!anyDatabase) {
      events = new ArrayList<>();
    } else {

      // The query is upper-cased to match the upper() columns below. Recurring hits are expanded
      // within ±searchrecurringrange months of today, 12 by default.
      SearchSQLUtil ssu = new SearchSQLUtil(query.toString().toUpperCase(), PropertyUtils.getBooleanPropertyOrDefault("searchandor", false));

      int searchDistanceRecurrence = PropertyUtils.getIntegerProperty("searchrecurringrange", 12);
      java.util.Calendar startDate = getCalendar();
      startDate.add(java.util.Calendar.MONTH, -searchDistanceRecurrence);
      DateUtils.clearTimeOfDay(startDate);

      java.util.Calendar endDate = getCalendar();
      endDate.add(java.util.Calendar.MONTH, searchDistanceRecurrence);
      DateUtils.clearTimeOfDay(endDate);

      java.util.Calendar t1 = getCalendar();
      java.util.Calendar t2 = getCalendar();

      SQLCommand sqlLikeText = ssu.getSQLLikeText("upper(title)");
      String sql = sqlLikeText.getSql();
      List<Object> params = new ArrayList<>(sqlLikeText.getParams());


      if (PropertyUtils.getBooleanPropertyOrDefault("searchindescription", true)) {
        SQLCommand sqlLikeText2 = ssu.getSQLLikeText("upper(comment)");
        sql += " OR (" + sqlLikeText2.getSql() + ") ";
        params.addAll(sqlLikeText2.getParams());
      }
      if (PropertyUtils.getBooleanPropertyOrDefault("searchlocation", false)) {
          SQLCommand sqlLikeText2 = ssu.getSQLLikeText("upper(location)");
          sql += " OR (" + sqlLikeText2.getSql() + ") ";
        params.addAll(sqlLikeText2.getParams());
      }

      events = StringUtils.isBlank(sql) ? new ArrayList<>() : Database.getInstance().selectWhere(SimpleEvent.class, "(" + sql + ") AND deleted='false'", params);

      events = events.stream()
              .filter(event -> {
                Calendar calendar = getCalendarOf(event);
                return calendar != null && calendar.isVisible();
              })
              .collect(Collectors.toList());

      List<SimpleEvent> recurringResults = new ArrayList<>();

      for (Iterator<SimpleEvent> it = events.iterator(); it.hasNext();) {
        SimpleEvent e = it.next();

        try {
          if (false) {
            // parseRecurrence may throw an undeclared ParseException
            throw new ParseException("", 0);
          }
          if (e.isRecurring()) {
            //Parse
            ParsedRecurrence parsed = parseRecurrence(e);
            e.set_parsedRecurrence(parsed);
            e.setAllday(!parsed.isStartHasTime());

            int originalSize = recurringResults.size();

            t1.setTime(startDate.getTime());
            while (t1.getTime().before(endDate.getTime())) {
              Date today = t1.getTime();
              java.util.Calendar next = (java.util.Calendar) t1.clone();
              next.add(java.util.Calendar.DATE, 1);

              Date tomorrow = next.getTime();

              try {
                addOccurrences(today, tomorrow, recurringResults, t1, t2, e, parsed);
              } catch (CloneNotSupportedException e2) {
                e2.printStackTrace();
              }
              t1 = next;
            }
            // A recurring hit is replaced by its occurrences, but it stays as a single result when
            // none fall in the search window.
            if (recurringResults.size() > originalSize) {
              it.remove();
            }
          }
        } catch (ParseException e2) {
          e2.printStackTrace();
        }

      }

      applyCustomOccurrences(recurringResults, startDate.getTime(), endDate.getTime());
      mergeRecurrenceExceptions(events);

      // Alle gelöschten Ereignisse aus den Ergebnissen löschen
      removeDeleted(recurringResults);
      removeDeleted(events);
      events.addAll(recurringResults);
    }

    return events;
  }

  /**
   * Determines if a local sync account is setup.
   * @return
   */
  public final boolean hasLocalSyncAccount() {
    AccountType at = AccountType.LOCAL_SYNC;
    boolean result = false;
    for (Account a : getAccounts()) {
      if (a.getAccountType() == at && a.isVisible()) {
        result = true;
        break;
      }
    }
    //Auch mal gucken, ob es noch einen LocalSyncTasksAccount gibt...
    if (!result) {
      List<TasksAccount> accounts = new ArrayList<>(networkService.getAccounts());
      boolean taskAccount = false;
      for (TasksAccount a : accounts) {
        if (a.getAccountType() == TasksAccountType.LOCAL_SYNC) {
          taskAccount = true;
          break;
        }
      }
      if (taskAccount) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Returns the iso week number of the current year. This means, that weeks start on Monday and the week 1 has 4 days.
   * @param d
   * @return
   */
  private int getIsoWeekOfYear(Date d) {
    java.util.Calendar gc = getCalendar();
    gc.setFirstDayOfWeek(java.util.Calendar.MONDAY);
    // Monday as first day and at least 4 days in week 1 give ISO 8601 week numbers.
    gc.setMinimalDaysInFirstWeek(4);
    gc.setTime(d);
    return gc.get(java.util.Calendar.WEEK_OF_YEAR);
  }

  /**
   * Returns the week number of a day
   *
   * @param day
   * @return
   */
  public final int getWeekNumber(Date day) {
    java.util.Calendar c = getCalendar();
    c.setTime(day);
    return getWeekNumberOf(c);
  }

  /**
   * Returns the week number of a day
   * @param gc
   * @return
   */
  public final int getWeekNumberOf(java.util.Calendar gc) {
    boolean isoWeeks = PrileLiaHelper.isoWeek;
    int weekOffset = PrileLiaHelper.weekOffset;
    if (isoWeeks) {
      return getIsoWeekOfYear(gc.getTime()) + weekOffset;
    } else {
      return  gc.get(java.util.Calendar.WEEK_OF_YEAR) + weekOffset;
    }
  }

  /**
   * @return the networkService
   */
  public final TaskSyncManager getNetworkService() {
    return networkService;
  }

  /**
   * Returns the start of the day of the date, read in the time zone of c2, in the time zone of c.
   *
   * @param c calendar in the target time zone
   * @param c2 calendar in the time zone the date is read in
   * @param date
   * @return
   */
  public static Date startOfDayInZone(java.util.Calendar c, java.util.Calendar c2, Date date) {
    // Both calendars are changed. Example: a stored all-day time of June 5 00:00 GMT is read as
    // June 5 and returned as June 5 00:00 in the zone of c.
    c2.setTime(date);
    c.clear();
    c.set(c2.get(java.util.Calendar.YEAR), c2.get(java.util.Calendar.MONTH), c2.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0);
    return c.getTime();
  }

  /**
   * Returns the start of the day of the date, read in the time zone of c, in the time zone of c2.
   *
   * @param c calendar in the time zone the date is read in
   * @param c2 calendar in the target time zone
   * @param date
   * @return
   */
  private static Date convertDateLocal(java.util.Calendar c, java.util.Calendar c2, Date date) {
    // This is the reverse direction: the date is read in the zone of c and rebuilt at midnight in
    // the zone of c2. Both calendars are changed.
    c.setTime(date);
    c2.clear();
    c2.set(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0);
    return c2.getTime();
  }

  /**
   * Load all events by the calendar.
   *
   * @param c
   * @return
   */
  public List<SimpleEvent> getEventsForCalendar(Calendar c) {
    return Database.getInstance().selectWhereArgs(SimpleEvent.class, "fkCalendar=?", c.getPk());
  }

  /**
   * Returns the original event of an occurrence.
   *
   * @param event
   * @param c
   * @param acc
   * @return
   */
  public Event findOriginalEvent(SimpleEvent event, Calendar c, Account acc) {
    return loadEventWithRecurrence(event.getFkOrigEvent());
  }

  /**
   * Returns the event by the UID
   *
   * @param uidText
   * @param c calendar
   * @return
   */
  public static Event findEventByUid(String uidText, Calendar c) {
    if (StringUtils.isEmpty(uidText)) {
      return null;
    }
    ArrayList<Object> args = new ArrayList<Object>();
    args.add(uidText);
    // The UID also matches the identifier with "@google.com" appended.
    args.add(uidText + "@google.com");
    args.add(c.getPk());
    return Database.getInstance().selectFirst(Event.class, "(identifier=? OR identifier=?) AND fkCalendar=?", args);
  }

  /**
   * The Time Stamp as a Date
   *
   * @return
   */
  @Override
  public final Date getNow() {
    final boolean redLineUsesLocalTime = PrileLiaHelper.redLineUsesLocalTime;
    Date today = new Date();
    if (redLineUsesLocalTime) {
      Date temp = today;
      //auf die Zeitzone des Computers ändern
      today = DateUtils.convertTimeZone(temp, TimeZone.getDefault(), getTimeZone());
    }
    return today;
  }

  /**
   * Return the TodayStart
   *
   * @return
   */
  public final Date getTodayStart() {
    return adjustDate(getNow());
  }

  /**
   * Returns the beginning of today as a {@link java.util.Calendar}
   *
   * @return
   */
  @Override
  public final java.util.Calendar getLocalCalendar() {
    return startOfDayCalendar(getNow());
  }

  /**
   * Calculates the occurrences for a complete date range.
   *
   * @param calendarStart
   * @param calendarEnd
   * @param calendarSelection
   * @param withAllday
   * @param notAllday
   * @return
   */
  public List<IdSets> getOccurrencesByDay(java.util.Calendar calendarStart,
      java.util.Calendar calendarEnd, Set<Integer> calendarSelection, boolean withAllday, boolean notAllday) {

    List<IdSets> ret = new ArrayList<>();

    // This removes unknown pks from the caller's set itself.
    Set<Integer> visibleCalendarSet = removeUnknownCalendars(calendarSelection);

    List<? extends SimpleEvent> occurrences = loadEventsInRange(calendarStart.getTime(), calendarEnd.getTime(),
        visibleCalendarSet, withAllday, notAllday);

    java.util.Calendar startTime = (java.util.Calendar) calendarStart.clone();
    Date today = calendarEnd.getTime();
    while (startTime.getTime().before(today)) {
      //Tag beenden wenn Umstellung auf Sommerzeit um 1 Uhr
      if (startTime.get(java.util.Calendar.HOUR_OF_DAY) == 1) {
        startTime.set(java.util.Calendar.HOUR_OF_DAY, 0);
      }
      Date currentDay = startTime.getTime();
      startTime.add(java.util.Calendar.DATE, 1);
      //Tag beenden wenn Umstellung auf Sommerzeit um 1 Uhr
      if (startTime.get(java.util.Calendar.HOUR_OF_DAY) == 1) {
        startTime.set(java.util.Calendar.HOUR_OF_DAY, 0);
      }
      Date tomorrow = startTime.getTime();
      List<SimpleEvent> myEvents = new ArrayList<>();
      for (SimpleEvent e : occurrences) {
        if (DateUtils.overlapsNullable(currentDay, tomorrow, e.getStartTime(), e.getEndTime())) {
          myEvents.add(e);
        }
      }

      boolean proprietaryColors = PropertyUtils.getBooleanPropertyOrDefault("proprietarycolors", false);
      boolean withTasks = EventDisplayHelper.isTaskFeatureEnabled();

      // The colors are collected only when yearviewcolortype is 1, its default. selectedIds always
      // gets the calendar pks of the day.
      boolean withColored =
          PropertyUtils.getIntegerProperty("yearviewcolortype", 1) == 1;

      IdSets s = new IdSets();

      for (SimpleEvent event : myEvents) {
        s.selectedIds.add(event.getFkCalendar());
        if (withColored) {
          s.expandedIds.add(EventDisplayHelper.getEventColor(event, proprietaryColors, getCalendarOf(event), withTasks));
        }
      }
      ret.add(s);
    }

    return ret;
  }

  /**
   *
   * @param calendarSelection
   * @return given calendarSelection with all unknown calendars removed
   */
  private Set<Integer> removeUnknownCalendars(Set<Integer> calendarSelection) {
    for (Iterator<Integer> it = calendarSelection.iterator(); it.hasNext();) {
      Integer pk = it.next();
      if (getCalendarByPk(pk) == null) {
        //Kalender existiert auf diesem Gerät nicht mehr.
        it.remove();
      }
    }
    return calendarSelection;
  }

  /**
   * Deletes all related rows for the event for DB consistency.
   * @param event
   */
  public static void deleteEventRelatedRows(SimpleEvent event) {
    if (event.getPk() > 0) {
      //Kinder entfernen
      Database.getInstance().deleteWhereArgs("fkParsedRecurrenceException IN (SELECT pk FROM ParsedRecurrence WHERE fkEvent=?)", ParsedRecurrenceException.class, String.valueOf(event.getPk()));
      Database.getInstance().deleteWhereArgs("fkEvent=?", ParsedRecurrence.class, String.valueOf(event.getPk()));
      Database.getInstance().deleteWhereArgs("fkEvent=?", Reminder.class, String.valueOf(event.getPk()));
      Database.getInstance().deleteWhereArgs("fkEvent=?", Attendee.class, String.valueOf(event.getPk()));
      Database.getInstance().deleteWhereArgs("fkOrigEvent=?", Event.class, String.valueOf(event.getPk()));
      Database.getInstance().deleteWhereArgs("pk=?", Event.class, String.valueOf(event.getPk()));
    }
  }
  
  /**
   * @param today
   * @return if the given date is a holiday
   */
  public final boolean isHoliday(Date today) {
    if(today==null) {
      return false;
    }
    java.util.Calendar calendar = getCalendar();
    calendar.setTime(today);
    // Only the weekend days from the settings count here.
    return PropertyUtils.isWeekendDay(calendar);
  }

  /**
   * Checks if both dates are from the same day honoring the context's time zone
   * @param date1
   * @param date2
   * @return
   */
  public final boolean isSameDay(Date date1, Date date2) {
    if (date1 == null || date2 == null) {
      // Two nulls count as the same day; one null does not.
      return date1 == date2;
    }

    java.util.Calendar calendar1 = getCalendar();
    calendar1.setTime(date1);
    java.util.Calendar calendar2 = getCalendar();
    calendar2.setTime(date2);
    return DateUtils.isSameDay(calendar1, calendar2);
  }

  /**
   * Returns if two dates are in the same month
   * @param date1
   * @param date2
   * @return
   */
  public final boolean isSameMonth(Date date1, Date date2) {
    if (date1 == null || date2 == null) {
      return date1 == date2;
    }

    java.util.Calendar calendar1 = getCalendar();
    calendar1.setTime(date1);
    java.util.Calendar calendar2 = getCalendar();
    calendar2.setTime(date2);
    return calendar1.get(java.util.Calendar.MONTH) == calendar2.get(java.util.Calendar.MONTH) && calendar1.get(java.util.Calendar.YEAR) == calendar2.get(java.util.Calendar.YEAR);
  }

  /**
   * format a date time
   * @return
   */
  public final String formatDateTime(Date date) {
    if (date == null) {
      return "";
    }
    return getDateFormat().format(date) + " " + createTimeFormat(getTimeZone()).format(date);
  }

  /**
   * Returns the first milliseconds of the month in the given date
   * @param date
   * @return
   */
  public final Date startOfMonth(Date date) {
    java.util.Calendar c = getCalendar();
    c.setTime(date);
    DateUtils.clearTimeOfDay(c);
    c.set(java.util.Calendar.DATE, 1);
    return c.getTime();
  }

  /**
   * Adds countdown events for the future events of the selected calendars whose titles are marked
   * with [D] or [D:...].
   * @param events
   * @param date
   * @param calendarSelection
   */
  protected void addCountdownEvents(List<SimpleEvent> events, Date date, List<Calendar> calendarSelection) {
    Set<Integer> selectedCalendars = AppUtils.INSTANCE.calendarIds(calendarSelection);
    java.util.Calendar c1 = getCalendar();
    c1.setTime(date);
    java.util.Calendar c2 = getCalendar();
    List<SimpleEvent> list = Database.getInstance().selectWhereArgs(SimpleEvent.class, "(title LIKE '%[D]%' OR title LIKE '%[D:%') AND startTime > ? AND fkCalendar IN ("+ContactTextUtils.joinIntegers(selectedCalendars)+")", date);
    for (SimpleEvent event : list) {
      boolean show = true;
      int days = EventDisplayHelper.getDoneMarkerNumber(event.getTitle());
      if (days > 0) {
        Date eventStart = event.getStartTime();
        java.util.Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        DateUtils.clearTimeOfDay(cal);
        long offset = cal.get(java.util.Calendar.ZONE_OFFSET) + cal.get(java.util.Calendar.DST_OFFSET);
        // Both dates are turned into local day numbers: UTC millis plus zone and DST offset,
        // divided by 86400000. The event is set to noon so that a DST change cannot move it onto a
        // neighbouring day. Both calendars use the JVM default zone, not the store zone.
        long dateDay = (long) Math.floor((cal.getTime().getTime() + offset) / 86400000d);

        java.util.Calendar cal2 = new GregorianCalendar();
        cal2.setTime(eventStart);
        DateUtils.clearTimeOfDay(cal2);
        cal2.set(java.util.Calendar.HOUR_OF_DAY, 12);
        long offsetEvent = cal2.get(java.util.Calendar.ZONE_OFFSET) + cal2.get(java.util.Calendar.DST_OFFSET);
        long eventDay = (long) Math.floor((cal2.getTime().getTime() + offsetEvent) / 86400000d);
        int diff = (int) (eventDay - dateDay) + 1;
        // Example: a limit of 10 days and an event 12 days ahead give diff 13, and 12 > 10 hides
        // it. An event exactly 10 days ahead is still shown.
        if (diff - 1 > days) {
          show = false;
        }
      }
      if (show) {
        c2.setTime(event.getStartTime());
        // The stored event object is turned into an all-day entry for today with the day count in
        // its title. Only events at least one day ahead (diff > 0) are inserted.
        event.setAllday(true);
        event.setStartTime(getTodayStart());
        event.setEndTime(event.getStartTime());
        event.set_countdownevent(true);
        int diff = DateUtils.daysBetween(c1, c2);
        if (diff > 0) {
          event.setTitle("" + diff + " " + resourceBundle.getString("days") + ": " + EventDisplayHelper.stripDoneMarkers(event.getTitle()));

          insertAfterAllDay(events, event);
        }
      }
    }
  }

  private static void insertAfterAllDay(List<SimpleEvent> events, SimpleEvent event) {
    int index = 0;
    // Assumes all-day entries come first in the list; the countdown goes right after them.
    while (index < events.size() && events.get(index).isAllday()) {
      index++;
    }
    events.add(index, event);
  }

  /**
   * @return the tasks-network-service.
   */
  @Override
  public final TasksListSource getTasksListSource() {
    return networkService;
  }

}
