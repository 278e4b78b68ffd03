/*
 * Central desktop data hub for calendar entries: a singleton built on CalendarEventStore that
 * merges events stored in the database with events read live from macOS calendars and with contact
 * birthdays, anniversaries and other dates, then filters, hides and sorts them for the views.
 * Reads go through getEventsForDay, getAllEventsForDay, getOccurrencesByDay and searchEvents,
 * which add a per-day macOS cache and three day-keyed contact date maps to the superclass results.
 * Writes (save, reschedule, move, delete, recurrence exceptions) route each event to the macOS
 * store or the database by its calendar type, invalidate caches and then tell registered listeners
 * which days changed. Calendar filter keys, the selection list and two listener sets live on the
 * instance and are shared by all views, and most behavior is steered by PropertyUtils settings
 * read at call time.
 */
package com.prilelia.desktop.persistency;

import ca.weblite.objc.Proxy;

import app.content.UiUtils;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.formatting.DateContext;
import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.foundation.AppThrowable;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.ChangeNotifier;
import com.prilelia.desktop.foundation.ChangeNotifier2;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.ListenerRegistry;
import com.prilelia.desktop.model.AccountCleanupUtils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.DateSpan;
import com.prilelia.desktop.model.Downloadconfig;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.IdSets;
import com.prilelia.desktop.model.NotificationsManager;
import com.prilelia.desktop.model.ParsedRecurrenceException;
import com.prilelia.desktop.model.TitledDate;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.model.db.Birthday;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.CalendarFolder;
import com.prilelia.desktop.model.db.CustomerNotification;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.KeywordAction;
import com.prilelia.desktop.model.db.KeywordRegistry;
import com.prilelia.desktop.model.db.Note;
import com.prilelia.desktop.model.db.NoteBook;
import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.network.TaskSyncManager;
import com.prilelia.desktop.persistency.macos.MacCalendars;
import com.prilelia.desktop.view.PopupButton;
import com.prilelia.desktop.view.calendarselectionbar.CalendarSelectionBar;
import com.prilelia.desktop.view.modularlayout.ModularLayoutView;
import com.prilelia.desktop.view.modularlayout.ModuleContent;
import com.galmetix.searchsqlutil.SearchSQLUtil;
import com.sun.javafx.collections.ObservableListWrapper;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import unnamed.PrileLiaHelper;

public final class CalendarDataManager extends CalendarEventStore implements DateContext {

  /**
   * Shared by every use of the class for localized calendar names and AccountManager lookups;
   * getInstance overwrites it on every call, even after the instance already exists.
   */
  static ResourceBundle bundle;

  /**
   * Set by updateCalendarSelectionState from whether the layout contains a CalendarSelectionBar
   * module; the selection-bar filter keys are applied only while this is true, so hiding the bar
   * shows filtered calendars again without forgetting their keys.
   */
  public boolean calendarSelectionVisible;

  /**
   * Per-day cache of events read from macOS calendar accounts; filled by getEventsForDay and
   * cacheEventsUntil, cleared per day by invalidateCacheDay and completely by refresh.
   */
  public DayEventCache dayEventCache2 = new DayEventCache();

  /**
   * The translations, reader-mode flag and actions manager only matter on the first call, when the
   * instance is built; the bundle is replaced on every call.
   */
  public static CalendarDataManager getInstance(ResourceBundle bundle, CalendarActionsManager calendarActionsManager) {
    CalendarDataManager.bundle = bundle;
    if (instance == null) {
      instance = new CalendarDataManager(new ConvertTranslations(), true, bundle, calendarActionsManager);
    }

    return instance;
  }

  /**
   * An event counts as selected when the SameEventPredicate built from it matches any entry of
   * selectedEvents.
   */
  public boolean isSelected(CalendarItem event) {
    return selectedEvents.stream().anyMatch(new SameEventPredicate(event));
  }

  /**
   * Deselecting removes every entry matching the predicate, not only one, so repeated entries
   * disappear together; selecting appends. Each change reaches listChangeNotifier through the
   * listener installed in the constructor.
   */
  public void toggleSelected(CalendarItem event) {
    if (isSelected(event)) {
      List<CalendarItem> sameEvents = selectedEvents.stream().filter(new SameEventPredicate(event)).collect(Collectors.toList());
      selectedEvents.removeAll(sameEvents);
    } else {
      selectedEvents.add(event);
    }
  }

  /**
   * For a SimpleEvent, the stored event is resolved and removed through deleteSingleEvent, with
   * the "editsendnotificationsbydefault" setting (default true) passed as the send-notifications
   * flag; an AppThrowable is only printed. A GTasksTask is deleted through the task service. Other
   * item kinds are ignored.
   */
  public void updateEntry(CalendarItem item, boolean notifyListeners) {
    if (item instanceof SimpleEvent) {

      Event event = resolveEvent((SimpleEvent) item);
      try {
        boolean updateMaster = PropertyUtils.getBooleanPropertyOrDefault("editsendnotificationsbydefault", true);
        deleteSingleEvent(event, updateMaster, notifyListeners);
      } catch (AppThrowable appThrowable) {
        appThrowable.printStackTrace();
      }
    } else if (item instanceof GTasksTask) {
      getNetworkService().deleteTask((GTasksTask) item);
    }
  }

  /**
   * Delegates to layoutView, which has to be assigned before this is called.
   */
  public void saveNodeSettings(ModuleContent moduleContent) {
    layoutView.saveSettingsOfNode(moduleContent);
  }

  /**
   * Only fires eventUpdater so registered listeners can react to the changed copy; nothing is
   * saved here.
   */
  public void adjustEventTimes(Event eventCopy) {
    eventUpdater.fireChanged(eventCopy);
  }

  /**
   * Returns the store's live observable list, so bindings on it follow later saves.
   */
  public ObservableList<CalendarFolder> getCalendarFolders() {
    return folderStore.getItems();
  }

  /**
   * A pk of 0 marks an unsaved folder; isNew is taken before save, so the decision reflects the
   * folder as it was passed in. Only an existing folder is reported through notifyUpdated, which
   * lets list observers see in-place edits.
   */
  public void addFolder(CalendarFolder calendarFolder) {
    boolean isNew = calendarFolder.pk == 0;
    folderStore.save(calendarFolder);
    if (!isNew) {
      folderStore.getItems().notifyUpdated(calendarFolder);
    }
  }

  /**
   * For recurring events the parsed recurrence is attached and all-day is derived from whether the
   * recurrence start carries a time (no time means all-day). It parses the passed SimpleEvent, so
   * a parsed recurrence already cached on that object is reused. Null when resolveEvent finds
   * nothing.
   */
  public Event getEventWithRecurrence(SimpleEvent simpleEvent) {
    Event event = resolveEvent(simpleEvent);
    if (event != null && event.isRecurring()) {
      ParsedRecurrence parsedRecurrence = parseRecurrence(simpleEvent);
      event.set_parsedRecurrence(parsedRecurrence);
      event.setAllday(!parsedRecurrence.isStartHasTime());
    }

    return event;
  }

  /**
   * Retrieves the recurrence informations, calculates the occurrences and stores
   * them in the database.
   */
  @Override
  public synchronized ParsedRecurrence parseRecurrence(SimpleEvent event) {
    // A parsed recurrence cached on the event wins; only when none is cached is it parsed and all
    // database writes done, so a second call for the same object writes nothing. The method is
    // synchronized on this manager, so two threads cannot regenerate the same stored rows at once.
    ParsedRecurrence parsedRecurrence = event.get_parsedRecurrence();
    if (parsedRecurrence == null) {
      parsedRecurrence = getParsedRecurrence(event);
      event.set_parsedRecurrence(parsedRecurrence);
      // Persisting happens only for events that already have a primary key; an unsaved event keeps
      // the parsed result in memory only.
      if (event.getPk() > 0) {

        // Replace the stored parsed recurrence of this event.
        Database.getInstance().deleteWhere("fkEvent=" + event.getPk(), ParsedRecurrence.class, null);
        Database.getInstance().save(parsedRecurrence);
      }

      // A missing start or end only logs the raw recurrence string; the parsed recurrence is still
      // cached and returned.
      if (parsedRecurrence.getStartDateTime() == null || parsedRecurrence.getEndDateTime() == null) {
        PrileLiaHelper.printInfo("Missing end time: " + event.getRecurrence());
      }

      // Rebuilds the generated occurrence rows: only rows with a null origStartTime are deleted,
      // so stored exceptions, which carry their original start, survive. Each occurrence is built
      // from the master as reloaded from the database, not from the passed event, then linked by
      // fkOrigEvent and given the span's start, end and all-day flag.
      if (parsedRecurrence.get_occurrenceList() != null && event.getPk() > 0) {
        Database.getInstance().deleteWhere("fkOrigEvent=" + event.getPk() + " AND origStartTime IS NULL", Event.class, null);
        Event master = getEventByPk(event.getPk());
        for (DateSpan ds : parsedRecurrence.get_occurrenceList()) {
          Event occurrenceEvent = Event.eventInitWithUserDataOfEvent(master, translations, this);
          occurrenceEvent.setFkOrigEvent(event.getPk());
          // A null origStartTime and recurrence mark the row as a plain generated occurrence,
          // which is exactly what the delete above matches on the next rebuild.
          occurrenceEvent.setOrigStartTime(null);
          occurrenceEvent.setRecurrence(null);
          occurrenceEvent.setStartTime(ds.start);
          occurrenceEvent.setAllday(ds.allDay);
          occurrenceEvent.setEndTime(ds.end);
          Database.getInstance().save(occurrenceEvent);
        }
      }

      // Exception dates are keyed by the parsed recurrence's own pk, so they are rewritten only
      // when it has one; the old rows are deleted first, so a shorter exdate list leaves no stale
      // rows behind.
      if (parsedRecurrence.getPk() > 0) {
        Database.getInstance().deleteWhere("fkParsedRecurrenceException=" + parsedRecurrence.getPk(), ParsedRecurrenceException.class, null);
        if (parsedRecurrence.get_exdateList() != null) {
          for (TitledDate date : parsedRecurrence.get_exdateList()) {
            Database.getInstance().save(new ParsedRecurrenceException(parsedRecurrence.getPk(), date.flag, date.title, date.date));
          }
        }
      }

    }
    return parsedRecurrence;
  }

  /**
   * Creates a recurrence exception to an event that was selected by the user.
   */
  @Override
  @SneakyThrows
  public Event createOccurrenceException(Event event, boolean ignoreUnmodifiedOccurrenceCheck) {
    // Lombok's SneakyThrows lets the checked AppThrowable leave without a throws clause. A copy is
    // made when the event allows a single exception or the caller forces it with
    // ignoreUnmodifiedOccurrenceCheck; otherwise AppThrowable is thrown at the end.
    if (event.isCanCreateSingleRecurrenceException() || ignoreUnmodifiedOccurrenceCheck) {
      Date startDate = event.getStartTime();

      // Starts from a copy of the user data, then clears the parsed recurrence and, further down,
      // the recurrence string, so the result is a single non-repeating event with the occurrence's
      // times.
      Event new_event = Event.eventInitWithUserDataOfEvent(event, translations, this);
      new_event.set_parsedRecurrence(null);
      new_event.setStartTime(event.getStartTime());
      new_event.setEndTime(event.getEndTime());

      new_event.setTitle(event.getTitle());
      new_event.setComment(event.getComment());
      new_event.setFkCalendar(event.getFkCalendar());

      Logger.getGlobal().info("createNewRecurrenceException " + event.getStartTime());

      // When the event allows a real exception, the copy keeps the series link plus the
      // occurrence's original start and all-day flag, the same fkOrigEvent and origStartTime pair
      // that getEventByUrl uses to find exceptions. On the forced path, an occurrence that can be
      // deleted is removed without notifications and the copy stands alone.
      if (event.isCanCreateSingleRecurrenceException()) {
        // Save the reference to the original event.
        new_event.setOrigEventDataFromEvent(event);
        new_event.setOrigStartTime(event.getStartTime());
        new_event.set_origAllDay(event.isAllday());

        Logger.getGlobal().info("createNewRecurrenceException2");

        event.isRecurrenceException();
      } else if (event.isCanCreateDeleteSingleRecurrenceException(this)) {
        deleteSingleOccurrence(event, false);
      } else {
        // Reached only when the check was forced but the event allows neither kind of exception.
        throw new AppThrowable();
      }

      new_event.setWeblink(event.getWeblink());
      new_event.setWebtype(event.getWebtype());
      new_event.set_androidCalendarId(event.get_androidCalendarId());
      new_event.setRecurrence(null);
      new_event.setExchangeIsResponseRequested(event.isExchangeIsResponseRequested());

      return new_event;
    }
    else {
      throw new AppThrowable();
    }
  }

  /**
   * Removes items that match any hide keyword; only SimpleEvents are checked. The one-element
   * array is the only channel back from KeywordCollector: a non-null first slot holds the items to
   * remove. If it stays null the same list object is returned, otherwise a filtered copy, and the
   * input list is never changed.
   */
  private <T extends CalendarItem> List<T> filterHiddenEvents(List<T> items) {
    // With no keywords registered the input is returned without a scan.
    if (KeywordRegistry.hasKeywords()) {
      ArrayList[] eventsToRemove = new ArrayList[]{null};

      for (T e : items) {
        if (e instanceof SimpleEvent) {

          KeywordRegistry.INSTANCE.forEachMatch(KeywordAction.KEYWORD_ACTION_TYPE.KA_HIDE.ordinal(), (SimpleEvent) e, new KeywordCollector(this, eventsToRemove, e));
        }
      }

      if (eventsToRemove[0] != null) {
        ArrayList<T> copy = new ArrayList<>(items);
        copy.removeAll(eventsToRemove[0]);
        return copy;
      }
    }

    return items;
  }

  /**
   * False both for an event whose calendar cannot be found and for a read-only calendar.
   */
  public boolean isEventWritable(SimpleEvent event) {
    Calendar calendar = getCalendarOf(event);
    if (calendar != null && calendar.isWritable()) {
      return true;
    }
    return false;
  }

  /**
   * Stops at the second visible account; for accounts [visible, hidden, visible] it returns true
   * while looking at the third.
   */
  public boolean hasMultipleVisibleAccounts() {
    int visibleAccounts = 0;
    for (Account account : getAccounts()) {
      if (account.isVisible()) {
        visibleAccounts++;
      }
      if (visibleAccounts > 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies first, so the list from getCalendarsOfAccount is left as it was.
   */
  public List<Calendar> getVisibleCalendarsOfAccount(Account account) {
    ArrayList<Calendar> calendars = new ArrayList<>(getCalendarsOfAccount(account));
    calendars.removeIf(calendar -> !calendar.isVisible());
    return calendars;
  }

  public List<Calendar> getVisibleCalendars() {
    return getVisibleCalendars(false);
  }

  /**
   * Unlike getVisibleCalendars(true), visibility of calendar and account is ignored and the order
   * is that of getCalendars.
   */
  public List<Calendar> getWritableCalendars() {
    List<Calendar> calendars = new ArrayList<>();
    for (Calendar calendar : getCalendars()) {
      if (calendar.isWritable()) {
        calendars.add(calendar);
      }
    }
    return calendars;
  }

  /**
   * A calendar is kept only if it is visible and its account exists and is visible; onlyWritable
   * also drops read-only calendars. The result is sorted with AllCalendarsComparator.
   */
  public List<Calendar> getVisibleCalendars(boolean onlyWritable) {
    List<Calendar> calendars = new ArrayList<>();
    for (Calendar calendar : getCalendars()) {
      if (calendar.isVisible()) {
        Account account = getAccountOfCalendar(calendar);
        if (account != null && account.isVisible() && (!onlyWritable || calendar.isWritable())) {
          calendars.add(calendar);
        }
      }
    }
    Collections.sort(calendars, new AllCalendarsComparator(this));
    return calendars;
  }

  @Override
  public List<Calendar> getAccountCalendars(Account account) {
    // Sorts the returned list in place without copying, so getCalendarsOfAccount has to return a
    // mutable list.
    List<Calendar> calendars = getCalendarsOfAccount(account);
    Collections.sort(calendars, new AccountCalendarsComparator(this));
    return calendars;
  }

  public List<Calendar> getSortedCalendars() {
    ArrayList<Calendar> calendars = new ArrayList<>(getCalendars());
    Collections.sort(calendars, new AllCalendarsComparator(this));
    return calendars;
  }

  private CalendarDataManager(ConvertTranslations translations, boolean isReaderMode, ResourceBundle bundle, CalendarActionsManager calendarActionsManager) {
    super(translations, bundle);

    // The task sync service is created with this manager and the caller's bundle and actions
    // manager before the instance is marked initialized.
    networkService = new TaskSyncManager(this, new UiUtils<>(), bundle, calendarActionsManager);
    initialized = true;
    viewHelper = new PopupButton();
    // Instance field initializers, selectedEvents included, run after super() and before this
    // body, so the list exists here; from now on every add or remove in the selection notifies
    // listChangeNotifier.
    selectedEvents.addListener((ListChangeListener<CalendarItem>) c -> {
      listChangeNotifier.notifyListeners();
    });
  }

  /**
   * Shared fixed pool sized to the processor count.
   */
  public static ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
  /**
   * Bounded pool: core and maximum size both equal the processor count, at most 50 queued tasks,
   * and BlockingRejectionHandler decides what happens to a task offered while the queue is full.
   * saveEventChanges posts its listener notifications here.
   */
  public static ExecutorService backgroundExecutor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(), 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(50), new BlockingRejectionHandler());

  public EditingEventStore downloadManager = new EditingEventStore(this);
  /**
   * Observable wrapper over a plain ArrayList, so selection changes reach the listener installed
   * in the constructor.
   */
  public final ObservableList<CalendarItem> selectedEvents = new ObservableListWrapper<>(new ArrayList<>());
  public final ChangeNotifier2 listChangeNotifier = new ChangeNotifier2();
  /**
   * Time of the last refresh; written under the instance lock in refresh.
   */
  private Date lastResetDate = new Date();
  public ModularLayoutView layoutView;
  private boolean initialized;

  public final ListenerRegistry<Event> eventUpdater = new ListenerRegistry<>();
  public final ObservableDbList<CalendarFolder> folderStore = new ObservableDbList<>(CalendarFolder.class);
  public static CalendarDataManager instance;

  PopupButton viewHelper;

  ReentrantLock lock = new ReentrantLock();

  /**
   * ThreadLocal because SimpleDateFormat keeps mutable state; addBirthdayEvents sets the time zone
   * on the per-thread instance before each use, since the same instance is reused across calls.
   */
  private static final ThreadLocal<SimpleDateFormat> dateFormatter = new MonthDayFormatHolder();
  /**
   * Guards the find-or-create step of getOrCreateSpecialAccount.
   */
  private final Object accountLock = new Object();

  public ChangeNotifier changeLog = new ChangeNotifier();

  /**
   * Strongly held listeners, iterated directly and without locking during notifications.
   */
  public Set<CalendarDataListener> calendarDataListeners = new HashSet<>();
  /**
   * Weakly held listeners in a synchronized set; notifications copy it under its lock before
   * iterating. A listener registered only here stops being called once nothing else references it.
   */
  private final Set<WeakReference<CalendarDataListener>> weakListeners = Collections.synchronizedSet(new HashSet<>());

  public final NotificationsManager notificationsManager = new NotificationsManager(this);

  @Override
  public Calendar getCalendarOf(SimpleEvent event) {
    // A null event has no calendar.
    if (event == null) {
      return null;
    }
    // For a macOS event whose calendar is missing from the cached list, the list is reloaded once
    // with a macOS refresh and the lookup retried; a second miss returns null.
    Calendar calendar = super.getCalendarOf(event);
    if (calendar == null && event.isMacEvent()) {
      reloadCalendarList(true);
      calendar = super.getCalendarOf(event);
    }

    return calendar;
  }

  @Override
  protected final void loadCalendars() {
    // Superclass hook; loads the stored calendars without a macOS refresh.
    reloadCalendarList(false);
  }

  /**
   * Starts from every stored calendar ("1=1" selects all rows). With updateMacCalendars the list
   * is passed to MacCalendars for each MAC_CALENDAR account, visible or not, before setCalendars
   * replaces the cached list.
   */
  public void reloadCalendarList(boolean updateMacCalendars) {
    List<Calendar> calendars = Database.getInstance().selectWhere(Calendar.class, "1=1", null);
    if (updateMacCalendars) {
      for (Account account : getAccounts()) {
        if (account.getAccountType() == Account.AccountType.MAC_CALENDAR) {
          refreshMacCalendars(calendars, account);
        }
      }
    }
    setCalendars(calendars);
  }




  /**
   * Gets the MacCalendars instance, refreshes and disposes it right after, the same
   * get-use-dispose pattern as getMacEvents.
   */
  private static void refreshMacCalendars(final List<Calendar> calendars, Account account) {
    MacCalendars macCalendars = MacCalendars.getInstance();
    macCalendars.refreshCalendars(calendars, account);
    macCalendars.dispose(true);
  }

  /**
   * Drops events whose calendar pk is in the set. A null or empty set returns the input list
   * itself; otherwise a copy is filtered. For set {3} and events in calendars 2, 3, 3 only the
   * event in calendar 2 remains.
   */
  public static List<SimpleEvent> excludeEventsOfCalendars(List<SimpleEvent> events, Set<Integer> selectedCalendars) {
    if (selectedCalendars != null && selectedCalendars.size() > 0) {
      events = new ArrayList<>(events);
      Iterator<SimpleEvent> it = events.iterator();
      while (it.hasNext()) {
        SimpleEvent entry = it.next();
        if (selectedCalendars.contains(entry.getFkCalendar())) {
          it.remove();
        }
      }
    }
    return events;
  }

  /**
   * Opposite sense: keeps only SimpleEvents whose calendar is in the set, and a null or empty set
   * yields an empty immutable list rather than everything.
   */
  public static List<SimpleEvent> filterEventsByCalendars(List<CalendarItem> events, Set<Integer> selectedCalendars) {
    if (selectedCalendars == null || selectedCalendars.size() == 0) {
      return Collections.emptyList();
    }
    else {
      List<SimpleEvent> filtered = new ArrayList<>();
      for (CalendarItem event : events) {
        if (event instanceof SimpleEvent && selectedCalendars.contains(((SimpleEvent) event).getFkCalendar())) {
          filtered.add((SimpleEvent) event);
        }
      }

      return filtered;
    }
  }

  /**
   * Same as excludeEventsOfCalendars for mixed items; entries that are not SimpleEvents always
   * stay.
   */
  public static List<? extends CalendarItem> excludeTypedEvents(List<? extends CalendarItem> events, Set<Integer> selectedCalendars) {
    if (selectedCalendars != null && selectedCalendars.size() > 0) {
      events = new ArrayList<>(events);
      Iterator<? extends CalendarItem> it = events.iterator();
      while (it.hasNext()) {
        CalendarItem entry = it.next();
        if (entry instanceof SimpleEvent && selectedCalendars.contains(((SimpleEvent) entry).getFkCalendar())) {
          it.remove();
        }
      }
    }
    return events;
  }




  /**
   * True only while the selection bar is shown and the calendar's key is in the filter set.
   */
  public boolean isCalendarFiltered(Calendar calendar) {
    if (calendarSelectionVisible && getFilterCalendarKeys().size() > 0 && getFilterCalendarKeys().contains(getCalendarFilterKey(calendar))) {
      return true;
    }

    return false;
  }

  /**
   * Requires layoutView; call it after the layout's modules change so that filtering follows
   * whether the bar is present.
   */
  public void updateCalendarSelectionState() {
    this.calendarSelectionVisible = layoutView.containsModuleType(CalendarSelectionBar.class);
  }

  /**
   * A key to identify calendars (that are used for filtering), made of the
   * calendar ID and the primary key.
   */
  private static String getCalendarFilterKey(Calendar calendar) {
    // Example: idurl "a;b" with pk 7 gives "a,b7", and a null idurl with pk 7 gives "(null)7".
    // Semicolons become commas so the key never contains ';', and the pk is appended with no
    // separator.
    return (StringUtils.defaultString(calendar.getIdurl(), "(null)").replace(';', ',') + calendar.getPk());
  }
  
  public List<SimpleEvent> filterEvents(List<SimpleEvent> events, boolean hideInActionbar) {
    // Filter according to the calendar selection bar.
    if (getFilterCalendarKeys().size() > 0 && calendarSelectionVisible) {
      // Each of the two filters copies the list before removing, so the caller's list is never
      // modified.
      events = new ArrayList<>(events);
      Iterator<SimpleEvent> it = events.iterator();
      while (it.hasNext()) {
        SimpleEvent e = it.next();
        // Events whose calendar cannot be resolved are kept.
        Calendar calendar = getCalendarOf(e);
        if (calendar != null && getFilterCalendarKeys().contains(getCalendarFilterKey(calendar))) {
          it.remove();
        }
      }
    }

    // A second filter (not using the keys from the calendar selection bar).
    if (PropertyUtils.getBooleanPropertyOrDefault("ebhideselcal", true)) {
      // "ebselcal" holds a set of calendar pks; with "ebhideselcal" on, the default, those
      // calendars are removed whether or not the selection bar is shown. An empty set skips the
      // copy.
      Set<Integer> idSet = PropertyUtils.getIntegerSetProperty("ebselcal", "");
      if (idSet.size() > 0) {
        events = new ArrayList<>(events);
        Iterator<SimpleEvent> it = events.iterator();
        while (it.hasNext()) {
          SimpleEvent e = it.next();
          if (idSet.contains(e.getFkCalendar())) {
            it.remove();
          }
        }
      }
    }

    return events;
  }


  /**
   * Same two filters as filterEvents over mixed items; anything that is not a SimpleEvent, such as
   * a task, passes both.
   */
  public List<CalendarItem> filterEventList(List<CalendarItem> events, boolean hideInActionbar) {
    // Filter according to the calendar selection bar.
    if (getFilterCalendarKeys().size() > 0 && calendarSelectionVisible) {
      events = new ArrayList<>(events);
      Iterator<CalendarItem> it = events.iterator();
      while (it.hasNext()) {
        CalendarItem e = it.next();
        if (e instanceof SimpleEvent) {
          Calendar calendar = getCalendarOf((SimpleEvent) e);
          if (calendar != null && getFilterCalendarKeys().size() > 0 && getFilterCalendarKeys().contains(getCalendarFilterKey(calendar))) {
            it.remove();
          }
        }
      }
    }

    // A second filter (not using the keys from the calendar selection bar).
    if (PropertyUtils.getBooleanPropertyOrDefault("ebhideselcal", true)) {
      Set<Integer> idSet = PropertyUtils.getIntegerSetProperty("ebselcal", "");
      if (idSet.size() > 0) {
        events = new ArrayList<>(events);
        Iterator<CalendarItem> it = events.iterator();
        while (it.hasNext()) {
          CalendarItem e = it.next();
          if (e instanceof SimpleEvent) {
            if (idSet.contains(((SimpleEvent) e).getFkCalendar())) {
              it.remove();
            }
          }
        }
      }
    }

    return events;
  }

  @Override
  public final List<SimpleEvent> getEventsForDay(Date day) {
    // Hybrid mode needs the "synchybrid" setting plus visible accounts of both GOOGLE_CALENDAR and
    // ANDROID_CALENDAR type. Inside its time window, database events from GOOGLE-type calendars
    // are dropped; outside the window, macOS events are skipped and all database events are kept.
    boolean hybridMode = PropertyUtils.getBooleanPropertyOrDefault("synchybrid", false) && hasVisibleAccountOfType(Account.AccountType.GOOGLE_CALENDAR) && hasVisibleAccountOfType(Account.AccountType.ANDROID_CALENDAR);

    boolean hybridInTimerange = false;
    if (hybridMode) {
      long lowerLimit;
      long upperLimit;
      // Window relative to now: setting 1 covers one day back onward with no upper end; any other
      // value covers 30 days either side. Example: default setting and a day 10 days ahead give ts
      // of about 864,000,000 ms, inside [-2,592,000,000, 2,592,000,000).
      switch (PropertyUtils.getIntegerProperty("synchybridtimerange", 0)) {
        case 1:
          lowerLimit = -24 * 60 * 60 * 1000L;
          upperLimit = Long.MAX_VALUE;
          break;
        default:
          lowerLimit = -30 * 24 * 60 * 60 * 1000L;
          upperLimit = (+30 * 24 * 60 * 60 * 1000L);
          break;
      }
      // Measured from the given day's own timestamp, so for a day start this is midnight of that
      // day minus now.
      long ts = day.getTime() - new Date().getTime();
      hybridInTimerange = (lowerLimit <= ts && ts < upperLimit);
    }

    List<SimpleEvent> events = new ArrayList<>();
    // Database-backed events come from the superclass only when a visible account of one of the
    // types in hasSyncableAccount exists.
    if (hasSyncableAccount()) {
      if (hybridMode && hybridInTimerange) {
        ArrayList<SimpleEvent> androidEvents = new ArrayList<>(super.getEventsForDay(day));
        Iterator<SimpleEvent> it = androidEvents.iterator();
        while (it.hasNext()) {
          SimpleEvent e = it.next();
          Calendar calendar = this.getCalendarOf(e);
          if (calendar != null && calendar.getCalendarType() == Calendar.CalendarType.GOOGLE) {
            it.remove();
          }
        }
        events.addAll(androidEvents);
      }
      else {
        events.addAll(super.getEventsForDay(day));
      }
    }

    // macOS events come from dayEventCache2 when present; otherwise they are gathered from every
    // visible MAC_CALENDAR account and the result, null when there is none, is cached for the day.
    // The first account's list is extended with the others, so that list has to be mutable.
    if (hasMacAccount() && (!hybridMode || hybridInTimerange)) {
      List<SimpleEvent> macEvents = dayEventCache2.get(day);

      if (macEvents == null) {
        ArrayList<Account> accounts = new ArrayList<>(getAccounts());
        for (Account account : accounts) {
          if (account.getAccountType() == Account.AccountType.MAC_CALENDAR && account.isVisible()) {
            if (macEvents == null) {
              macEvents = getMacEventsForDay(day, account);
            } else {
              macEvents.addAll(getMacEventsForDay(day, account));
            }
          }
        }

        dayEventCache2.put(day, macEvents);
      }
      if (macEvents != null) {
        events.addAll(macEvents);
      }
    }

    // Declined events are hidden only with "hidedeclined" on. Events in OWNER-access calendars are
    // always checked; others only when "hidedeclinedshared" is on, which defaults to the
    // "hidedeclined" value and is therefore true here unless set otherwise.
    boolean hideDeclined = PropertyUtils.getBooleanPropertyOrDefault("hidedeclined", false);

    if (hideDeclined) {
      boolean hideDeclinedShared = PropertyUtils.getBooleanPropertyOrDefault("hidedeclinedshared", PropertyUtils.getBooleanPropertyOrDefault("hidedeclined", false));
      Iterator<SimpleEvent> it = events.iterator();
      while (it.hasNext()) {
        SimpleEvent scheduledEvent = it.next();
        Calendar calendar = getCalendarOf(scheduledEvent);
        if (hideDeclinedShared || (calendar != null && calendar.getAccesslevel() == Calendar.Accesslevel.OWNER)) {
          if (scheduledEvent.isDeclinedByThisUser(calendar, translations, this)) {
            it.remove();
          }
        }
      }
    }

    // Automatically hide completed events.
    EventDisplayHelper.removeCompletedEvents(events);

    // Contact dates are added with no calendar filter (null).
    addContactEvents(day, events, null);

    // If this is today and the user wants to add the Evernote reminders, then add them here.
    if (PropertyUtils.getBooleanPropertyOrDefault("evernotereminderstoday", false) && hasEvernoteAccount() && isToday(day)) {
      // Open reminder notes of each EVERNOTE account become all-day events, only for today.
      // Calendars are mapped by idurl and notebooks by pk, so each reminder finds its calendar
      // through its notebook's identifier.
      for (Account account : getAccounts()) {
        if (account.getAccountType() == Account.AccountType.EVERNOTE) {

          Map<String, Calendar> calendarsByIdUrl = new HashMap<>();
          for (Calendar c : getCalendarsOfAccount(account)) {
            calendarsByIdUrl.put(c.getIdurl(), c);
          }


          Map<Integer, NoteBook> notebooksByPk = new HashMap<>();
          for (NoteBook notebook : Database.getInstance().selectWhereArgs(NoteBook.class, "fkAccount=?", String.valueOf(account.getPk()))) {
            notebooksByPk.put(notebook.getPk(), notebook);
          }

          // Selects reminders with non-zero order and zero done time from this account's
          // notebooks, in reminder order; with "evernotereminderstodaydue" on, the default, only
          // those with reminderTime 0 are taken. The single ? is bound to the account pk.
          String reminderWhere = "reminderOrder != 0 AND reminderDoneTime = 0 AND fkNoteBook IN (SELECT pk FROM NoteBook WHERE fkAccount=?) ORDER BY reminderOrder ASC";
          if (PropertyUtils.getBooleanPropertyOrDefault("evernotereminderstodaydue", true)) {
            reminderWhere = "reminderTime=0 AND " + reminderWhere;
          }
          List<Note> reminders = Database.getInstance().selectWhereArgs(Note.class, reminderWhere, String.valueOf(account.getPk()));
          for (Note reminder : reminders) {
            Calendar calendar = calendarsByIdUrl.get(notebooksByPk.get(reminder.getFkNoteBook()).getIdentifier());

            // Each reminder becomes an unsaved Event whose start and end both equal the day,
            // marked all-day and carrying the note's identifier.
            Event event = new Event();
            event.setFkCalendar(calendar.getPk());
            event.setIdentifier(reminder.getIdentifier());
            event.setTitle(reminder.getTitle());
            event.setStartTime(day);
            event.setEndTime(day);
            event.setAllday(true);

            events.add(event);
          }


        }
      }
    }

    // Countdown events are generated only for today and only with "gencountdownev" on.
    if (PropertyUtils.getBooleanPropertyOrDefault("gencountdownev", false) && isToday(day)) {
      addCountdownEvents(events, day, getVisibleCalendars());
    }

    // Keyword hiding runs after all sources are merged, followed by the final sort with
    // eventComparator.
    events = filterHiddenEvents(events);

    Collections.sort(events, eventComparator);

    return events;
  }

  @Override
  protected void addCountdownEvents(List<SimpleEvent> events, Date day, List<Calendar> visibleCalendars) {
    super.addCountdownEvents(events, day, visibleCalendars);

    ArrayList<Account> accounts = new ArrayList<>(getAccounts());
    for (Account account : accounts) {
      if (account.getAccountType() == Account.AccountType.ANDROID_CALENDAR && account.isVisible()) {
      }
    }
  }

  /**
   * Adds all birthday, anniversary and other date events, if the user wants them
   * to see them displayed.
   *
   * @param hiddenCalendars filter set of calendar IDs, null if no filters should be applied (default).
   */
  private void addContactEvents(Date day, List<SimpleEvent> events, Set<Integer> hiddenCalendars) {
    // Add birthday and anniversary events of the contacts
    boolean allowImport = PropertyUtils.getBooleanPropertyOrDefault("displaycontactsbirthdays", false);
    // Contact dates are considered when contact import is on or a SPECIAL_CALENDAR account exists.
    boolean dateEventPresent = hasSpecialAccount();
    if (allowImport || dateEventPresent) {

      // The three contact calendars are tried in order birthday, anniversary, other; any usable
      // one enables addBirthdayEvents, which then decides per calendar what to add. Only the
      // birthday check also requires a visible account, and with import on these getters may
      // create the calendars.
      Calendar birthdaycalendar = getBirthdayCalendar(allowImport);
      Account birthdayAccount = getAccountOfCalendar(birthdaycalendar);
      boolean birthdayCalendarOk = birthdaycalendar != null && birthdaycalendar.isVisible() && birthdayAccount != null && birthdayAccount.isVisible();
      boolean birthdayEnabled = birthdayCalendarOk;

      if (!birthdayEnabled) {
        birthdaycalendar = getAnniversaryCalendar(allowImport);
        birthdayEnabled = birthdaycalendar != null && birthdaycalendar.isVisible();
      }
      if (!birthdayEnabled) {
        birthdaycalendar = getOtherDatesCalendar(allowImport);
        birthdayEnabled = birthdaycalendar != null && birthdaycalendar.isVisible();
      }

      if (birthdayEnabled) {
        addBirthdayEvents(day, events, hiddenCalendars);
        // Sorted again because contact events are appended at the end.
        Collections.sort(events, eventComparator);
      }
    }
  }

  /**
   * Rebuilds the contact birthdays in a background thread.
   */
  public void syncBirthdays(boolean onlyNew) {
    // Only when contact import is on; the rebuild runs on a new unpooled thread through
    // UnlockAndNotifyTask, so the call returns immediately.
    boolean importBirthdays = PropertyUtils.getBooleanPropertyOrDefault("displaycontactsbirthdays", false);
    if (importBirthdays) {
      new Thread(new UnlockAndNotifyTask(this, true)).start();
    }
  }

  /**
   * Rebuilds the stored birthdays, anniversaries and other dates of the contacts.
   * <p>
   * Should only be called by {@link UnlockAndNotifyTask}
   */
  private void rebuildBirthdays() {
    boolean allowContactsImport = PropertyUtils.getBooleanPropertyOrDefault("displaycontactsbirthdays", false);


    Calendar birthdayCalendar = getBirthdayCalendar(allowContactsImport);
    Calendar anniversaryCalendar = getAnniversaryCalendar(allowContactsImport);
    Calendar otherCalendar = getOtherDatesCalendar(allowContactsImport);

    // Runs only if at least one of the three contact calendars exists and is visible; with contact
    // import on the getters create any missing calendar.
    if (birthdayCalendar != null && birthdayCalendar.isVisible() || anniversaryCalendar != null && anniversaryCalendar.isVisible() || otherCalendar != null && otherCalendar.isVisible()) {

      final Set<Integer> chosenGroups = PropertyUtils.getIntegerSetProperty("displaycontactsfiltergroups", "");

      ContactEventLoader birthdayLoader = new ContactEventLoader();
      new UiUtils<>();
      PropertyUtils.getBooleanPropertyOrDefault("displaycontactsstarred", false);
      // All three contact date lists are loaded before the transaction, so the database step only
      // stores already collected data.
      List<SimpleEvent> birthdays_with_age = birthdayLoader.getBirthdayEvents(this);
      ContactEventLoader anniversaryLoader = new ContactEventLoader();
      new UiUtils<>();
      List<SimpleEvent> anniversaries = anniversaryLoader.getAnniversaryEvents(this);
      ContactEventLoader otherLoader = new ContactEventLoader();
      new UiUtils<>();
      List<SimpleEvent> otherDates = otherLoader.getOtherEvents(this);

      Logger.getGlobal().info("Rebuilding birthdays");

      // The account manager is reset, then BirthdaySyncTask replaces the stored rows inside one
      // database transaction.
      AccountManager.getInstance(bundle).reset();

      Database.getInstance().runInTransaction(new BirthdaySyncTask(this, birthdays_with_age, anniversaries, otherDates));

      // Clearing only birthdayEvents is enough: addBirthdayEvents rebuilds all three maps when any
      // of them is null.
      synchronized (cacheLock2) {
        // Make sure the list of birthdays will be reloaded with the next call
        // to addBirthdayEvents
        this.birthdayEvents = null;
      }
    }

  }

  /**
   * cacheLock2 guards reads and writes of the three map fields; birthdayLock lets only one thread
   * rebuild the maps at a time.
   */
  private final Object cacheLock2 = new Object();
  private final Object birthdayLock = new Object();


  // Try to avoid loading the complete Birthday list for every single call to
  // addBirthdayEvents.
  private Map<String, List<SimpleEvent>> birthdayEvents;
  /**
   * Anniversary and other-date maps, keyed by the same formatted day string as birthdayEvents and
   * published together with it.
   */
  private Map<String, List<SimpleEvent>> anniversaryEvents;
  private Map<String, List<SimpleEvent>> otherDateEvents;

  /**
   * Adds all contacts with birthday, anniversary, etc. to the current day.
   *
   * @param forDay         the day to look the birthdays up for.
   * @param events         the list the events are added to
   * @param hiddenCalendar filter set of calendar IDs, null if no filter should be used.
   */
  private void addBirthdayEvents(Date forDay, List<SimpleEvent> events, Set<Integer> hiddenCalendar) {
    long startTime = System.currentTimeMillis();



    // These calls create missing calendars, so the checks below see non-null calendars; the
    // account of the birthday calendar decides visibility for all three.
    Calendar birthdayCalendar = getBirthdayCalendar(true);
    Calendar anniversaryCalendar = getAnniversaryCalendar(true);
    Calendar otherCalendar = getOtherDatesCalendar(true);
    Account account = getAccountOfCalendar(birthdayCalendar);
    if (account.isVisible() && (birthdayCalendar.isVisible() || anniversaryCalendar.isVisible() || otherCalendar.isVisible())) {
      // The time zone is set on the per-thread formatter before use, so keys built for the maps
      // and the lookup key for forDay use the same zone.
      SimpleDateFormat formatter = dateFormatter.get();
      formatter.setTimeZone(getTimeZone());

      // Local copies are used from here on, so a concurrent clear of the fields does not affect
      // this call.
      Map<String, List<SimpleEvent>> birthdayEvents = this.birthdayEvents;
      Map<String, List<SimpleEvent>> anniversaryEvents = this.anniversaryEvents;
      Map<String, List<SimpleEvent>> otherDateEvents = this.otherDateEvents;

      // Double-checked rebuild: under birthdayLock the fields are read again, since another thread
      // may have finished building while this one waited; only if they are still incomplete are
      // the maps rebuilt from the Birthday table.
      if (birthdayEvents == null || anniversaryEvents == null || otherDateEvents == null) {
        synchronized (this.birthdayLock) {

          synchronized (cacheLock2) {
            if (this.birthdayEvents != null && this.anniversaryEvents != null) {
              birthdayEvents = this.birthdayEvents;
              anniversaryEvents = this.anniversaryEvents;
              otherDateEvents = this.otherDateEvents;
            }
          }

          if (birthdayEvents == null || anniversaryEvents == null || otherDateEvents == null) {
            birthdayEvents = new HashMap<>();
            anniversaryEvents = new HashMap<>();
            otherDateEvents = new HashMap<>();

            List<Birthday> storedBirthdays = Database.getInstance().selectWhere(Birthday.class, "1=1", null);
            // An empty Birthday table triggers a synchronous rebuild from the contacts and a
            // second read; if that is still empty the maps stay empty.
            if (storedBirthdays.size() == 0) {
              rebuildBirthdays();
              storedBirthdays = Database.getInstance().selectWhere(Birthday.class, "1=1", null);
            }


            List<SimpleEvent> birthdays = new ArrayList<>();
            List<SimpleEvent> allDateEvents = new ArrayList<>();
            List<SimpleEvent> other = new ArrayList<>();
            // Each stored row becomes a template event with pk -1: anniversaries go to one list,
            // untyped dates to birthdays, and typed dates to the other list, titled with the type
            // alone or "Name (type)" depending on "displaycontactsonlylabel".
            for (Birthday birthday : storedBirthdays) {
              SimpleEvent event = new SimpleEvent();
              event.setPk(-1);
              event.setTitle(birthday.getName());
              event.setStartTime(birthday.getBirthday());
              event.setEndTime(birthday.getBirthday());
              event.setAllday(true);
              event.set_contactId(birthday.getContactId());

              if (!birthday.isAnniversary()) {
                if (StringUtils.isEmpty(birthday.getType())) {
                  birthdays.add(event);
                }
                else {
                  if (PropertyUtils.getBooleanPropertyOrDefault("displaycontactsonlylabel", false)) {
                    event.setTitle(birthday.getType());
                  }
                  else {
                    event.setTitle(birthday.getName() + " (" + birthday.getType() + ")");
                  }
                  other.add(event);
                }
              } else {
                allDateEvents.add(event);
              }
            }

            // Templates are grouped under their formatted day string, the same formatter later
            // used for forDay. Birthdays without a start time are skipped; the other two lists are
            // formatted without that check.
            for (SimpleEvent event : birthdays) {
              if (event.getStartTime() != null) {
                String eventDay = formatter.format(event.getStartTime());
                List<SimpleEvent> birthdayList = birthdayEvents.get(eventDay);
                if (birthdayList == null) {
                  birthdayList = new ArrayList<>();
                }
                birthdayList.add(event);
                birthdayEvents.put(eventDay, birthdayList);
              }
            }
            for (SimpleEvent event : allDateEvents) {
              String eventDay = formatter.format(event.getStartTime());
              List<SimpleEvent> anniversaryList = anniversaryEvents.get(eventDay);
              if (anniversaryList == null) {
                anniversaryList = new ArrayList<>();
              }
              anniversaryList.add(event);
              anniversaryEvents.put(eventDay, anniversaryList);
            }

            for (SimpleEvent event : other) {
              String eventDay = formatter.format(event.getStartTime());
              List<SimpleEvent> otherdateList = otherDateEvents.get(eventDay);
              if (otherdateList == null) {
                otherdateList = new ArrayList<>();
              }
              otherdateList.add(event);
              otherDateEvents.put(eventDay, otherdateList);
            }
          }
        }

        // The built maps are published only if no other thread published meanwhile; a thread
        // losing that race still uses its own locals for this call.
        synchronized (cacheLock2) {
          if (this.birthdayEvents == null) {
            this.birthdayEvents = birthdayEvents;
            this.anniversaryEvents = anniversaryEvents;
            this.otherDateEvents = otherDateEvents;
          }
        }
      }

      String dayString = formatter.format(forDay);

      // firstly add birthdays and then anniversaries.
      if (birthdayCalendar.isVisible() && (hiddenCalendar == null || hiddenCalendar.contains(birthdayCalendar.getPk()))) {
        // A non-null hiddenCalendar works as an allow list here: a calendar contributes only if
        // its pk is in the set.
        List<SimpleEvent> birthdaysOfDay = birthdayEvents.get(dayString);
        addBirthdaysForCalendar(forDay, events, birthdayCalendar, birthdaysOfDay);
      }
      if (anniversaryCalendar.isVisible() && (hiddenCalendar == null || hiddenCalendar.contains(anniversaryCalendar.getPk()))) {
        List<SimpleEvent> anniversariesOfDay = anniversaryEvents.get(dayString);
        addBirthdaysForCalendar(forDay, events, anniversaryCalendar, anniversariesOfDay);
      }
      if (otherCalendar.isVisible() && (hiddenCalendar == null || hiddenCalendar.contains(otherCalendar.getPk()))) {
        List<SimpleEvent> otherdatesOfDay = otherDateEvents.get(dayString);
        addBirthdaysForCalendar(forDay, events, otherCalendar, otherdatesOfDay);
      }
    }
  }

  /**
   * Add the given birthdays from the list to the given calendar.
   *
   * @param day            only used to determine the year of this day, so the age can be
   *                       calculated
   */
  private void addBirthdaysForCalendar(Date day, List<SimpleEvent> events, Calendar birthdaycalendar, List<SimpleEvent> birthdaysOfDay) {
    // Nothing is added for a null or empty list. day supplies only the year; each template keeps
    // its own month and day.
    if (birthdaysOfDay != null && birthdaysOfDay.size() > 0) {
      java.util.Calendar calendar = getCalendar();
      calendar.setTime(day);
      int yearofday = calendar.get(java.util.Calendar.YEAR);
      // Example: displayed year 2030, template year 1990, both settings on: the title becomes
      // "Name *1990 (40)".
      boolean addyear = (PropertyUtils.getBooleanPropertyOrDefault("displaycontactsbirthdaysbirthyear", true));
      boolean addage = (PropertyUtils.getBooleanPropertyOrDefault("displaycontactsbirthdaysage", true));

      for (SimpleEvent birthdayEvent : birthdaysOfDay) {
        SimpleEvent copy = new SimpleEvent();
        calendar.setTime(birthdayEvent.getStartTime());

        String eventTitle = birthdayEvent.getTitle();
        int yearofperson = calendar.get(java.util.Calendar.YEAR);
        // Year 1900 counts as an unknown birth year and years up to 1800 are never shown; the age
        // is left out for 1900 and for ages of 200 or more.
        if (yearofperson != 1900 && yearofperson > 1800 && addyear) {
          eventTitle += " *" + yearofperson;
        }
        int age = yearofday - yearofperson;
        // A negative age, meaning a template year after the displayed year, drops the entry
        // entirely.
        if (age >= 0) {
          if (addage && yearofperson != 1900 && age < 200) {
            eventTitle += " (" + age + ")";
          }
          copy.setTitle(eventTitle);

          // The copy starts on the template's month and day in the displayed year and ends one day
          // later, as an all-day event in the given calendar with the contact id and label carried
          // over.
          calendar.set(java.util.Calendar.YEAR, yearofday);
          copy.setStartTime(calendar.getTime());
          calendar.add(java.util.Calendar.DATE, 1);
          copy.setEndTime(calendar.getTime());

          copy.setAllday(true);

          copy.setFkCalendar(birthdaycalendar.getPk());
          copy.set_contactId(birthdayEvent.get_contactId());
          copy.set_contactLabel(birthdayEvent.get_contactLabel());

          events.add(copy);
        }
      }
    }
  }

  /**
   * Enabling makes the three contact calendars downloadable and visible, saving only those that
   * change, then makes the shared special account visible and registers it, and starts a birthday
   * sync.
   */
  public void setBirthdaysEnabled(boolean enabled) {
    if (enabled) {
      Calendar birthdayCalendar = getBirthdayCalendar(true);
      // Inside this branch enabled is true, so the conditional picks DOWNLOAD_VISIBLE.
      if (birthdayCalendar.isVisible() != enabled) {
        birthdayCalendar.setDownloadconfig(enabled ? Downloadconfig.DOWNLOAD_VISIBLE : Downloadconfig.NO_DOWNLOAD_INVISIBLE);
        Database.getInstance().save(birthdayCalendar);
      }

      Calendar anniversaryCalendar = getAnniversaryCalendar(true);
      if (anniversaryCalendar.isVisible() != enabled) {
        anniversaryCalendar.setDownloadconfig(enabled ? Downloadconfig.DOWNLOAD_VISIBLE : Downloadconfig.NO_DOWNLOAD_INVISIBLE);
        Database.getInstance().save(anniversaryCalendar);
      }

      Calendar otherDateCalendar = getOtherDatesCalendar(true);
      if (otherDateCalendar.isVisible() != enabled) {
        otherDateCalendar.setDownloadconfig(enabled ? Downloadconfig.DOWNLOAD_VISIBLE : Downloadconfig.NO_DOWNLOAD_INVISIBLE);
        Database.getInstance().save(otherDateCalendar);
      }

      // The other-dates calendar lives in the SPECIAL_CALENDAR account shared by all three contact
      // calendars.
      Account account = getAccountOfCalendar(otherDateCalendar);
      if (!account.isVisible()) {
        account.setVisible(true);
        AccountManager.getInstance(bundle).addAccount(account);
      }

      syncBirthdays(true);
    }
    else {
      Calendar birthdayCalendar;
      // Each type is looked up and deleted up to five times, stopping as soon as the lookup
      // returns null.
      for (int i = 0; i < 5 && (birthdayCalendar = getBirthdayCalendar(false)) != null; i++) {
        deleteCalendar(birthdayCalendar);
      }
      Calendar anniversaryCalendar;
      for (int i = 0; i < 5 && (anniversaryCalendar = getAnniversaryCalendar(false)) != null; i++) {
        deleteCalendar(anniversaryCalendar);
      }
      Calendar anotherDateCalendar;
      for (int i = 0; i < 5 && (anotherDateCalendar = getOtherDatesCalendar(false)) != null; i++) {
        deleteCalendar(anotherDateCalendar);
      }

      // Only the first SPECIAL_CALENDAR account is examined, and it is removed only when no
      // calendars remain in it; a weather calendar, for example, keeps it alive.
      Account otherDateAccount = null;
      for (Account account : getAccounts()) {
        if (account.getAccountType() == Account.AccountType.SPECIAL_CALENDAR) {
          List<Calendar> cals = getCalendarsOfAccount(account);
          if (cals.size() == 0) {
            otherDateAccount = account;
            break;
          } else {
            break; // There are other calendars, so don't delete this account.
          }
        }
      }
      if (otherDateAccount != null) {
        syncAccount(otherDateAccount);
      }
    }
  }

  /**
   * Removes the account through AccountManager, passing this manager.
   */
  public void syncAccount(Account account) {
    AccountManager.getInstance(bundle).removeAccount(account, this);
  }

  /**
   * Returns the cached calendar when set, even with autoCreate false; otherwise it is looked up or
   * created only when autoCreate is true. Each of the three contact getters has its own lock, so
   * their lookups do not block one another.
   */
  private Calendar getBirthdayCalendar(boolean autoCreate) {
    synchronized (birthdaysLock) {
      if (birthdaysCalendar == null && autoCreate) {
        birthdaysCalendar = getOrCreateCalendar(autoCreate, Calendar.CalendarType.BIRTHDAYS, bundle.getString("birthdays"), UiUtils.toOpaqueArgb(0, 180, 0));
      }
      return birthdaysCalendar;
    }
  }

  private Calendar getAnniversaryCalendar(boolean autoCreate) {
    synchronized (anniversariesLock) {
      if (anniversariesCalendar == null && autoCreate) {
        anniversariesCalendar = getOrCreateCalendar(autoCreate, Calendar.CalendarType.ANNIVERSARIES, bundle.getString("anniversaries"), UiUtils.toOpaqueArgb(0, 100, 0));
      }
      return anniversariesCalendar;
    }
  }

  private Calendar getOtherDatesCalendar(boolean autoCreate) {
    synchronized (otherDatesLock) {
      if (otherDatesCalendar == null && autoCreate) {
        otherDatesCalendar = getOrCreateCalendar(autoCreate, Calendar.CalendarType.OTHERDATES, bundle.getString("otherdates"), UiUtils.toOpaqueArgb(255, 187, 60));
      }
      return otherDatesCalendar;
    }
  }

  /**
   * Checks whether a Special account (in this case the
   * birthday / other date) account exists.
   */
  private boolean hasSpecialAccount() {
    // Works on a copy of the account list, like the other account helpers here.
    ArrayList<Account> accounts = new ArrayList<>(getAccounts());
    for (Account account : accounts) {
      if (account.getAccountType() == Account.AccountType.SPECIAL_CALENDAR) {
        return true;
      }
    }

    return false;
  }

  /**
   * Gets the calendar of the Special account with the specified calendarType.
   * If no such calendar exists, it returns null when autoCreate is false,
   * otherwise it creates a calendar in the Special account with the name
   * title, the color specified by color. When creating, the calendar is set
   * to be visible and selected.
   *
   * @param autoCreate     when true, then create the calendar if it doesn't exist yet.
   * @param calendarType   the type of the calendar to be created
   * @param title          the display name, if the calendar is created.
   * @param color          the color of the calendar, if the calendar is created.
   * @return The calendar specified by the parameters.
   */
  private Calendar getOrCreateCalendar(boolean autoCreate, Calendar.CalendarType calendarType, String title, int color) {

    // create the Special account if needed
    Account otherDateAccount = getOrCreateSpecialAccount(autoCreate);
    // Without a special account there is no calendar; with autoCreate the account is created first
    // so a new calendar can reference its pk.
    if (otherDateAccount == null) {
      return null;
    }

    // check if the calendarType exists and has the right fkAccount
    Calendar otherDateCalendar = null;
    // The first calendar of the given type inside the special account is used; calendars of that
    // type in other accounts are ignored.
    for (Calendar c : getCalendars()) {
      if (c.getCalendarType() == calendarType
              && c.getFkAccount() == otherDateAccount.getPk()) {
        otherDateCalendar = c;
        break;
      }
    }

    // if the calendar doesn't exist create a new calendar if autoCreate is true
    if (otherDateCalendar == null) {
      if (!autoCreate) {
        return null;
      }
      otherDateCalendar = new Calendar();
      otherDateCalendar.setFkAccount(otherDateAccount.getPk());
      otherDateCalendar.setCalendarType(calendarType);
      otherDateCalendar.setName(title);
      otherDateCalendar.setDownloadconfig(Downloadconfig.DOWNLOAD_VISIBLE);
      otherDateCalendar.setSelected(true);
      // Red and green come from UiUtils, blue is the low byte of the packed color (color & 0xff).
      otherDateCalendar.setColorR(UiUtils.red(color));
      otherDateCalendar.setColorG(UiUtils.green(color));
      otherDateCalendar.setColorB(color & 0xff);
      this.addCalendar(otherDateCalendar);
    }

    return otherDateCalendar;
  }

  /**
   * Returns the Special account or creates a new one if it doesn't exist yet.
   *
   * @param autoCreate when true creates
   */
  public @Nullable Account getOrCreateSpecialAccount(boolean autoCreate) {
    // Holding accountLock makes find-then-create one step for callers of this method, so two
    // threads here cannot each add a special account. A new account is saved before AccountManager
    // registers it.
    synchronized (accountLock) {
      Account account = null;
      for (Account specialAccount : getAccounts()) {
        if (specialAccount.getAccountType() == Account.AccountType.SPECIAL_CALENDAR) {
          account = specialAccount;
          break;
        }
      }
      if (account == null) {
        if (!autoCreate) {
          return null;
        }
        account = new Account();
        account.setName("PrileLia");
        account.setAccountType(Account.AccountType.SPECIAL_CALENDAR);
        account.setVisible(true);

        Database.getInstance().save(account);

        AccountManager.getInstance(bundle).addAccount(account);
      }
      return account;
    }
  }

  /**
   * Gets an existing or creates a new Weather calendar.
   */
  public Calendar getOrCreateWeatherCalendar(boolean autoCreate, String title, int color) {
    // Same find-or-create as getOrCreateCalendar but for the WEATHER type, and a created calendar
    // gets READ access level, unlike the contact calendars.
    Calendar.CalendarType calendarType = Calendar.CalendarType.WEATHER;
    Account account = getOrCreateSpecialAccount(autoCreate);
    if (account == null) {
      return null;
    }

    // check if the calendarType exists and has the right fkAccount
    Calendar otherDateCalendar = null;
    for (Calendar c : getCalendars()) {
      if (c.getCalendarType() == calendarType
              && c.getFkAccount() == account.getPk()) {
        otherDateCalendar = c;
        break;
      }
    }

    // if the calendar doesn't exist create a new calendar if autoCreate is true
    if (otherDateCalendar == null) {
      if (!autoCreate) {
        return null;
      }
      otherDateCalendar = new Calendar();
      otherDateCalendar.setFkAccount(account.getPk());
      otherDateCalendar.setCalendarType(calendarType);
      otherDateCalendar.setName(title);
      otherDateCalendar.setDownloadconfig(Downloadconfig.DOWNLOAD_VISIBLE);
      otherDateCalendar.setSelected(true);
      otherDateCalendar.setColorR(UiUtils.red(color));
      otherDateCalendar.setColorG(UiUtils.green(color));
      otherDateCalendar.setColorB(color & 0xff);
      otherDateCalendar.setAccesslevel(Calendar.Accesslevel.READ);
      this.addCalendar(otherDateCalendar);
    }

    return otherDateCalendar;
  }

  /**
   * Returns the events of a given day for the event list. If the initial day
   * should not be included, events that are not all-day and start before this
   * day are excluded.
   *
   * @param day             the day to get the events for
   * @param excludeFirstDay true, if such events should be excluded when the
   *                        property overnight1stday is set.
   * @return the list of events
   */
  private List<SimpleEvent> getEventsForDate(Date day, boolean excludeFirstDay) {

    // getEventsForDay always returns a list built by this class, so removing from it here is
    // allowed. With "overnight1stday" on, timed events that began before day are removed, so an
    // overnight event appears only on its later days.
    List<SimpleEvent> events = getEventsForDay(day);
    if (excludeFirstDay && PropertyUtils.getBooleanPropertyOrDefault("overnight1stday", false)) {
      Iterator<SimpleEvent> it = events.iterator();
      while (it.hasNext()) {
        SimpleEvent currEvent = it.next();
        if (!currEvent.isAllday() && currEvent.getStartTime().before(day)) {
          it.remove();
        }
      }
    }
    return events;
  }

  /**
   * Checks whether a visible account of a type whose events are loaded by the superclass exists.
   */
  private boolean hasSyncableAccount() {
    // Account types whose events come from the superclass store; a visible account of any of them
    // enables that path. MAC_CALENDAR and ANDROID_CALENDAR are not among them.
    ArrayList<Account> accounts = new ArrayList<>(getAccounts());
    return accounts.stream().anyMatch((account) -> ((account.getAccountType() == Account.AccountType.GOOGLE_CALENDAR) || account.getAccountType() == Account.AccountType.LOCAL_CALENDAR || account.getAccountType() == Account.AccountType.LOCAL_SYNC || account.getAccountType() == Account.AccountType.WEBCAL_CALENDAR || account.getAccountType() == Account.AccountType.EVERNOTE || account.getAccountType() == Account.AccountType.SPECIAL_CALENDAR || account.getAccountType() == Account.AccountType.CALDAV_CALENDAR || account.getAccountType() == Account.AccountType.EXCHANGE_EWS_CALENDAR) && account.isVisible());
  }

  /**
   * The end bound is day plus one calendar day with the hour set to 0; minutes and seconds come
   * from day, so day should be a day start.
   */
  private List<SimpleEvent> getMacEventsForDay(Date day, Account account) {
    java.util.Calendar calendar = getCalendar();
    calendar.setTime(day);
    calendar.add(java.util.Calendar.DATE, 1);
    calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
    
    return getMacEvents(day, calendar.getTime(), account, null);
  }

  /**
   * The MacCalendars instance is disposed in finally, even when the query throws; hiddenCalendar
   * is passed through as its calendar filter.
   */
  private List<SimpleEvent> getMacEvents(Date start, Date end, Account account, Set<Integer> hiddenCalendar) {
    MacCalendars macCalendars = MacCalendars.getInstance();
    try {
      return macCalendars.getEvents(start, end, hiddenCalendar, this, account);
    }
    finally {
      macCalendars.dispose(true);
    }
  }

  /**
   * Describes the stored events that belong to a recurring event.
   */
  public List<String> getOccurrenceDescriptions(SimpleEvent event) {
    // Only for non-macOS recurring events, listing the stored rows linked through fkOrigEvent.
    // Each line reads like "DELETED: (origDate origTime)date time: title", each part present only
    // when its flag or time exists.
    List<String> list = new ArrayList<>();
    if (!event.isMacEvent() && event.isRecurring()) {
      List<SimpleEvent> simpleEvents = Database.getInstance().selectWhereArgs(SimpleEvent.class, "fkOrigEvent=?", String.valueOf(event.getPk()));
      DateFormat df = getShortDateFormat();
      DateFormat timeFormat = CalendarEventStore.createTimeFormat(getTimeZone());
      for (SimpleEvent e : simpleEvents) {
        StringBuilder s = new StringBuilder();
        if (e.isDeleted()) {
          s.append("DELETED: ");
        }
        if (e.getOrigStartTime() != null) {
          s.append("(").append(df.format(e.getOrigStartTime())).append(" ").append(timeFormat.format(e.getOrigStartTime())).append(")");
        }
        if (e.getStartTime() != null) {
          s.append(df.format(e.getStartTime())).append(" ").append(timeFormat.format(e.getStartTime())).append(": ");
        }
        s.append(e.getTitle());
        list.add(s.toString());
      }
    }

    return list;
  }

  public Event getEventByUrl(String url) throws ParseException {
    if (url != null && url.startsWith("g://")) {
      url = url.substring(4);
      String[] values = url.split("/");
      if (values.length >= 2) {
        int accountPk = Integer.parseInt(values[0]);
        Event event = loadEventWithRecurrence(Integer.parseInt(values[1]));

        // If there is a timestamp, fetch the event of that occurrence.
        if (values.length >= 3) {
          // With a timestamp on a recurring event that is not itself an exception, the event is
          // moved to that occurrence keeping its length: its own end minus start when the stored
          // start differs, otherwise the parsed recurrence's length. Example: stored 9:00 to 10:00
          // and ts at 9:00 on a later day give 9:00 to 10:00 on that day.
          long ts = Long.parseLong(values[2]);
          if (event != null && event.isRecurring() && !event.isRecurrenceException()) {
            if (event.getStartTime() != null && event.getStartTime().getTime() != ts) {
              long duration = event.getEndTime().getTime() - event.getStartTime().getTime();
              event.setStartTime(new Date(ts));
              event.setEndTime(new Date(ts + duration));
            }
            else {
              // Use the duration of the parsed recurrence.
              long duration = event.get_parsedRecurrence().getEndDateTime().getTime() - event.get_parsedRecurrence().getStartDateTime().getTime();
              event.setStartTime(new Date(ts));
              event.setEndTime(new Date(ts + duration));
            }


            // A stored exception whose origStartTime equals the occurrence start replaces the
            // generated occurrence; the first match wins.
            List<Event> exceptions = Database.getInstance().selectWhereArgs(Event.class, "fkOrigEvent=? AND origStartTime=?", event.getPk(), event.getStartTime());
            if (exceptions.size() > 0) {
              return exceptions.get(0);
            }
          }
        }

        return event;
      }
    }

    if (url != null && url.startsWith("c://")) {
      url = url.substring(4);
      String[] values = url.split("/");
      // A contact URL yields an unsaved Event carrying only the contact id and, if present, the
      // calendar pk.
      Event e = new Event();
      e.set_contactId(values[0]);
      if (values.length >= 2) {
        e.setFkCalendar(Integer.parseInt(values[1]));
      }
      return e;
    }

    if (url != null && url.startsWith("a://")) {
      url = url.substring(4);
      String[] values = url.split("/");

      // All four parts are required; fewer throw ArrayIndexOutOfBoundsException.
      int pk = Integer.parseInt(values[0]);
      String calId = values[1];
      String eventId = values[2];
      Long time = Long.parseLong(values[3]);

      return MacCalendars.getInstance().findEventByUrl(eventId, new Date(time), this, pk, calId);
    }
    return null;
  }

  @Override
  public void saveEvent(Event event) {
    // All options on: notify listeners, invalidate the cache and adjust the day filter.
    saveEventChanges(event, true, true, true);
  }

  /**
   * Saves the event.
   *
   * @param event                         the event to be saved
   * @param sendDataUpdatedNotifications  true, if the listeners should be notified
   *                                      about the changes in the background.
   * @param invalidateCache               true, if the cache entries of the event
   *                                      should be removed
   * @param adjustDayFilter               passed on when saving the event in the database
   */
  public void saveEventChanges(Event event, boolean sendDataUpdatedNotifications, boolean invalidateCache, boolean adjustDayFilter) {
    // The modification date is set before routing. ANDROID-type calendars are written through
    // MacCalendars; other types reach the superclass only when their type is saved in the
    // database, with true as the local flag for the LOCAL type.
    event.setModificationDate(new Date());

    Calendar calendar = getCalendarOf(event);
    if (calendar.getCalendarType() == Calendar.CalendarType.ANDROID) {
      MacCalendars.getInstance().saveEvent(event, this);
    } else {
      if (calendar.getCalendarType().isSavedInDB()) {
        super.saveEventWithOptions(event, calendar.getCalendarType() == Calendar.CalendarType.LOCAL, adjustDayFilter);
      }
    }

    if (invalidateCache) {
      invalidateCacheFor(event);
    }

    // Notification runs on backgroundExecutor, so it happens after this method returns and on
    // another thread; notifyDaysChanged with no days makes every listener reload fully.
    if (sendDataUpdatedNotifications) {
      CalendarDataManager.backgroundExecutor.execute(() -> {
        notifyDaysChanged();

      });
    }
  }

  @Override
  public Event findOriginalEvent(SimpleEvent event, Calendar calendar, Account account) {
    if (calendar.getCalendarType() == Calendar.CalendarType.ANDROID) {
      Event originalEvent = null;
      try {
        PrileLiaHelper.logInfo("PrileLia", "Searching original event " + event.getFkOrigEventID());
        int accountPk = account.getPk();
        String calendarIdurl = calendar.getIdurl();
        String eventId = event.getFkOrigEventID() != null ? event.getFkOrigEventID() : event.get_androidId();
        // Android calendars are not read here, so no event is found.
        originalEvent = null;
      } catch (NumberFormatException nfe) {
        try {
          account.getPk();
          calendar.getIdurl();
          event.getFkOrigEventID();
          originalEvent = null;
        } catch (Exception exc2) {
          exc2.printStackTrace();
        }
      }
      return originalEvent;
    }
    return super.findOriginalEvent(event, calendar, account);
  }

  /**
   * Returns startDate's day, or today when it is null, at the current hour rounded up to a full
   * hour. Examples: now 14:20 gives 15:00, now 14:00 gives 14:00, now 23:30 rounds to 24 which is
   * capped to 23:00.
   */
  public Date startOfDayCalendar(Date startDate) {
    java.util.Calendar calendar = getCalendar();
    calendar.setTime(getNow());
    int hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);

    // Only minutes are looked at, so 14:00:45 still gives 14:00.
    if (calendar.get(java.util.Calendar.MINUTE) > 0) {
      hour++;
    }
    if (hour == 24) {
      // The rounded up hour must stay within the day.
      hour = 23;
    }
    if (startDate != null) {
      calendar.setTime(startDate);
    }
    DateUtils.clearTimeOfDay(calendar);
    calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);

    return calendar.getTime();
  }

  /**
   * @param days number of days after {@code day}
   * @param day a day start
   * @return the milliseconds from now until the start of the day {@code days} days after {@code day}
   */
  public long getMillisUntilDay(int days, Date day) {
    // Negative when that day has already begun.
    return addDays(days, day).getTime() - System.currentTimeMillis();
  }

  public String getGoogleAccountEmail(Calendar calendar) {
    Account account = getAccountOfCalendar(calendar);
    if (account != null && account.getAccountType() == Account.AccountType.GOOGLE_CALENDAR) {
      return account.getUserEmail();
    }
    return "";
  }

  public void processCalendarEvents(Calendar calendar, SimpleEventListener listener) {
    if (calendar.getCalendarType() == Calendar.CalendarType.ANDROID) {
      String[] selectionArgs = new String[]{calendar.getIdurl()};
      getAndroidEvents(listener);
    } else {
      // Each event of the calendar is passed to the listener one at a time.
      for (SimpleEvent event : super.getEventsForCalendar(calendar)) {
        listener.onEvent(event);
      }
    }
  }

  @Override
  public List<SimpleEvent> getEventsForCalendar(Calendar calendar) {
    // ANDROID-type calendars yield an empty list.
    if (calendar.getCalendarType() == Calendar.CalendarType.ANDROID) {
      String[] selectionArgs = new String[]{calendar.getIdurl()};
      return getAndroidEvents(null);
    } else {
      return super.getEventsForCalendar(calendar);
    }
  }

  // Android calendars are not read on the desktop, so no events are delivered.
  private static List<SimpleEvent> getAndroidEvents(final SimpleEventListener listener) {
    List<SimpleEvent> events = new ArrayList<>();

    if (listener != null) {
      return null;
    } else {
      return events;
    }
  }

  /**
   * Loaded once from "generalfiltercalendars" and then changed in place by addCalendarFilter and
   * removeCalendarFilter; the set is written back only by notifyFilterChanged, so changes made
   * with updateImmediately false stay unsaved until a later notify.
   */
  public Set<String> getFilterCalendarKeys() {
    if (this.filterCalendarKeys == null) {
      this.filterCalendarKeys = PropertyUtils.getStringSetProperty("generalfiltercalendars", "");
    }
    return this.filterCalendarKeys;
  }

  private Set<String> filterCalendarKeys = null;

  public void addCalendarFilter(Calendar calendar, boolean updateImmediately) {
    getFilterCalendarKeys().add(getCalendarFilterKey(calendar));
    if (updateImmediately) {
      notifyFilterChanged();
    }
  }

  public void removeCalendarFilter(Calendar calendar, boolean updateImmediately) {
    getFilterCalendarKeys().remove(getCalendarFilterKey(calendar));
    if (updateImmediately) {
      notifyFilterChanged();
    }
  }

  public boolean hasGoogleDriveAccount() {
    Account googleDriveAccount = getGoogleDriveAccount();
    return googleDriveAccount != null;
  }

  public boolean hasMacAccount() {
    return hasVisibleAccountOfType(Account.AccountType.MAC_CALENDAR);
  }

  /**
   * Counts any EVERNOTE account, visible or not, unlike hasMacAccount.
   */
  public boolean hasEvernoteAccount() {
    return hasAccountOfType(Account.AccountType.EVERNOTE);
  }

  private boolean hasAccountOfType(Account.AccountType type) {
    ArrayList<Account> accounts = new ArrayList<>(getAccounts());
    for (Account account : accounts) {
      if (account.getAccountType() == type) {
        return true;
      }
    }
    return false;
  }

  private boolean hasVisibleAccountOfType(Account.AccountType type) {
    ArrayList<Account> accounts = new ArrayList<>(getAccounts());
    for (Account account : accounts) {
      if (account.getAccountType() == type && account.isVisible()) {
        return true;
      }
    }
    return false;
  }

  public void addListener(CalendarDataListener listener) {
    // Held only weakly, so the caller must keep its own reference or the listener stops being
    // called once it is collected.
    this.weakListeners.add(new WeakReference<>(listener));
  }

  public void removeListener(CalendarDataListener listener) {
    // Compares by identity; passing null removes all references already cleared.
    this.weakListeners.removeIf(reference -> reference.get() == listener);
  }

  /**
   * Strong listeners are called first and directly, so an exception there stops the notification.
   * Weak listeners are called on a snapshot taken under the set's lock, each in its own try, so
   * one failure is logged and the rest still run. With days given, CalendarDaysListener
   * implementations get only those days; every other listener gets calendarDataChanged.
   */
  public void notifyDaysChanged(DayEntry... affectedDays) {
    for (CalendarDataListener listener : calendarDataListeners) {
      if ((affectedDays.length > 0) && (listener instanceof CalendarDaysListener)) {
        ((CalendarDaysListener) listener).changedDays(affectedDays);
      }
      else {
        listener.calendarDataChanged();
      }
    }


    List<WeakReference<CalendarDataListener>> listenersToNotify;
    synchronized (weakListeners) {
      listenersToNotify = new ArrayList<>(weakListeners);
    }

    for (Iterator<WeakReference<CalendarDataListener>> iterator = listenersToNotify.iterator(); iterator.hasNext(); ) {
      WeakReference<CalendarDataListener> ref = iterator.next();
      CalendarDataListener listener = ref.get();
      if (listener != null) {
        try {
          if ((affectedDays.length > 0) && (listener instanceof CalendarDaysListener)) {
            ((CalendarDaysListener) listener).changedDays(affectedDays);
          }
          else {
            listener.calendarDataChanged();
          }
        }
        catch (Exception e) {
          e.printStackTrace();
          Logger.getGlobal().warning(e.getLocalizedMessage());
        }
      }
      else {
        iterator.remove();
      }
    }
  }

  /**
   * The filter keys are persisted before any listener runs, so a listener reading the setting sees
   * the new state; strong listeners are called before weak ones.
   */
  public void notifyFilterChanged() {
    PropertyUtils.setStringCollectionProperty("generalfiltercalendars", getFilterCalendarKeys());
    for (CalendarDataListener listener : calendarDataListeners) {
      listener.calendarDataFilterChanged();
    }

    List<WeakReference<CalendarDataListener>> listenersToNotify;
    synchronized (weakListeners) {
      listenersToNotify = new ArrayList<>(weakListeners);
    }

    for (Iterator<WeakReference<CalendarDataListener>> iterator = listenersToNotify.iterator(); iterator.hasNext(); ) {
      WeakReference<CalendarDataListener> ref = iterator.next();
      CalendarDataListener listener = ref.get();
      if (listener != null) {
        listener.calendarDataFilterChanged();
      }
      else {
        iterator.remove();
      }
    }
  }

  /**
   * After the superclass caches its range, macOS events of all visible MAC_CALENDAR accounts are
   * fetched once for the range and split per day into dayEventCache2, so later getEventsForDay
   * calls for those days find them cached.
   */
  @Override
  public void cacheEventsUntil(java.util.Calendar start, Date end) {
    super.cacheEventsUntil(start, end);
    List<SimpleEvent> macEvents = null;

    ArrayList<Account> accounts = new ArrayList<>(getAccounts());
    for (Account account : accounts) {
      if (account.getAccountType() == Account.AccountType.MAC_CALENDAR && account.isVisible()) {
        if (macEvents == null) {
          macEvents = getMacEvents(start.getTime(), end, account, null);
        } else {
          macEvents.addAll(getMacEvents(start.getTime(), end, account, null));
        }
      }
    }
    
    if (macEvents == null) {
      macEvents = new ArrayList<>();
    }

    // Clones start so the caller's Calendar is not moved. Each step advances one day with the hour
    // reset to 0; an event goes into every day it overlaps, so multi-day events appear on each,
    // and days without events get an empty list.
    java.util.Calendar cal = (java.util.Calendar) start.clone();
    while (cal.getTime().before(end)) {
      // iterate over all days
      Date s = cal.getTime();
      cal.add(java.util.Calendar.DATE, 1);
      cal.set(java.util.Calendar.HOUR_OF_DAY, 0);

      Date e = cal.getTime();
      // Split up into multiple lists
      List<SimpleEvent> dayEvents = new ArrayList<>();
      for (SimpleEvent event : macEvents) {
        if (DateUtils.overlapsNullable(s, e, event.getStartTime(), event.getEndTime())) {
          dayEvents.add(event);
        }
      }
      dayEventCache2.put(s, dayEvents);
    }
  }

  @Override
  public void refresh() {
    // Clears the macOS day cache and the birthday maps under the instance lock and records the
    // reset time.
    super.refresh();


    synchronized (this) {
      dayEventCache2.clear();
      AccountManager.getInstance(bundle);
      synchronized (this.cacheLock2) {
        // Make sure the list of birthdays will be reloaded with the next call
        // to addBirthdayEvents
        this.birthdayEvents = null;
      }
      lastResetDate = new Date();
    }
  }


  @Override
  protected void invalidateCacheDay(Date day) {
    super.invalidateCacheDay(day);
    dayEventCache2.invalidate(day);
  }

  @Override
  public void deleteEvent(Event e) {
    // A new event not marked as macOS is still sent to MacCalendars when its calendar is ANDROID
    // type; all others go to the superclass. Notifications are cleaned up afterwards in both
    // cases.
    PrileLiaHelper.logInfo("PrileLia", "Deleting Android event id=" + e.get_androidId());
    boolean isMacEvent = e.isMacEvent();
    if (!isMacEvent && e.isNew()) {
      Calendar calendar = getCalendarOf(e);
      if (calendar != null && calendar.getCalendarType() == Calendar.CalendarType.ANDROID) {
        isMacEvent = true;
      }
    }
    if (isMacEvent) {
      MacCalendars.getInstance().deleteEvent(e);
    }
    else {
      super.deleteEvent(e);
    }
    notificationsManager.cleanUpNotifications();
  }

  /**
   * For a recurring macOS occurrence that cannot become a single exception, its start is added as
   * an exclusion date to the series master, which is then saved; otherwise the native event is
   * removed through its proxy. Both recurring paths return null. A non-recurring macOS event is
   * deleted outright and returned; other events use the superclass.
   */
  @Override
  public Event deleteSingleOccurrence(Event deletedOccurrence, boolean sendNotifications) {
    Event cv = null;
    if (deletedOccurrence.isMacEvent()) {
      if (deletedOccurrence.isRecurring()) {

        if (!deletedOccurrence.isCanCreateSingleRecurrenceException()) {
          try {
            Account account = getAccountOf(deletedOccurrence);
            Calendar calendar = getCalendarOf(deletedOccurrence);
            int accountPk = account.getPk();
            String calendarIdurl = calendar.getIdurl();
            deletedOccurrence.get_androidId();

            Event masterEvent = MacCalendars.getInstance().findEventByUrl(deletedOccurrence.get_androidId(), null, this, accountPk, calendarIdurl);
            masterEvent.set_parsedRecurrence(this.parseRecurrence(masterEvent));
            masterEvent.get_parsedRecurrence().addExdate(new TitledDate(true, null, deletedOccurrence.getStartTime()));
            this.saveEvent(masterEvent);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          MacCalendars macCalendars = MacCalendars.getInstance();
          Proxy proxy = macCalendars.findEventProxy(deletedOccurrence.getStartTime(), deletedOccurrence.get_androidId());
          if (proxy != null) {
            // Sends "removeEvent:span:commit:error:" with the arguments proxy, 0, TRUE and null;
            // nothing happens when no proxy is found.
            macCalendars.nativeProxy.send("removeEvent:span:commit:error:", new Object[] { proxy, 0, Boolean.TRUE, null });
          }
        }
      } else {
        deletedOccurrence.setSendNotifications(sendNotifications);
        deleteEvent(deletedOccurrence);
        cv = deletedOccurrence;
      }
    }
    else {
      cv = super.deleteSingleOccurrence(deletedOccurrence, sendNotifications);
    }
    notificationsManager.cleanUpNotifications();
    return cv;
  }

  @Override
  public List<SimpleEvent> searchEvents(CharSequence pattern) {
    List<SimpleEvent> events = super.searchEvents(pattern);

    // Add Mac Events to the search
    if (hasVisibleAccountOfType(Account.AccountType.MAC_CALENDAR)) {
      // "searchlocation" turns on matching the location, "searchdescription" the comment, and
      // "searchmacrange" sets the months searched on either side of today (default 12).
      boolean includeDescription = PropertyUtils.getBooleanPropertyOrDefault("searchlocation", false);
      boolean includeComments = PropertyUtils.getBooleanPropertyOrDefault("searchdescription", false);
      int months = PropertyUtils.getIntegerProperty("searchmacrange", 12);

      ArrayList<Account> accounts = new ArrayList<>(getAccounts());
      for (Account account : accounts) {
        if (account.getAccountType() == Account.AccountType.MAC_CALENDAR) {
          MacCalendars macCalendars = MacCalendars.getInstance();
          String searchpattern = pattern.toString();
          Date earlyDate = addMonths(-months, getTodayStart());
          Date lateDate = addMonths(months, getTodayStart());
          boolean comments = includeComments;
          boolean locations = includeDescription;
          
          Date start = earlyDate;
          Date end = lateDate;

          // The text matched is the title with location and comment appended directly, without
          // separator, when enabled and present; "searchandor" is passed as the matcher's second
          // argument.
          SearchSQLUtil searchUtil = new SearchSQLUtil(searchpattern, PropertyUtils.getBooleanPropertyOrDefault("searchandor", false));
          List<SimpleEvent> result = macCalendars.getEvents(start, end, null, this, account);
          for (SimpleEvent e : result) {
            String toSearch = e.getTitle();
            if (locations && e.isHasLocation()) {
              toSearch += e.getLocation();
            }
            if (comments && e.isHasComment()) {
              toSearch += e.getComment();
            }

            if (searchUtil.isMatching(toSearch)) {
              events.add(e);
            }
          }
        }
      }

    }


    // and the Birthday, Anniversary and other date event
    boolean allowImport = PropertyUtils.getBooleanPropertyOrDefault("displaycontactsbirthdays", false);
    // Contact dates for search are loaded fresh from the contacts, not from the Birthday table,
    // and each list only if its calendar is visible.
    Calendar birthdayCalendar = getBirthdayCalendar(allowImport);
    Calendar anniversaryCalendar = getAnniversaryCalendar(allowImport);
    Calendar otherDateCalendar = getOtherDatesCalendar(allowImport);
    if ((birthdayCalendar != null && birthdayCalendar.isVisible()) || (anniversaryCalendar != null && anniversaryCalendar.isVisible()) || (otherDateCalendar != null && otherDateCalendar.isVisible())) {

      final Set<Integer> chosenGroups = PropertyUtils.getIntegerSetProperty("displaycontactsfiltergroups", "");

      List<SimpleEvent> birthdays;
      List<SimpleEvent> anniversaries;
      List<SimpleEvent> otherDatesList;
      if (birthdayCalendar != null && birthdayCalendar.isVisible()) {
        ContactEventLoader loader = new ContactEventLoader();
        new UiUtils<>();
        PropertyUtils.getBooleanPropertyOrDefault("displaycontactsstarred", false);
        birthdays = loader.getBirthdayEvents(this);
      } else {
        birthdays = new ArrayList<>();
      }
      if (anniversaryCalendar != null && anniversaryCalendar.isVisible()) {
        ContactEventLoader loader = new ContactEventLoader();
        new UiUtils<>();
        PropertyUtils.getBooleanPropertyOrDefault("displaycontactsstarred", false);
        anniversaries = loader.getAnniversaryEvents(this);
      } else {
        anniversaries = new ArrayList<>();
      }
      if (otherDateCalendar != null && otherDateCalendar.isVisible()) {
        ContactEventLoader loader = new ContactEventLoader();
        new UiUtils<>();
        PropertyUtils.getBooleanPropertyOrDefault("displaycontactsstarred", false);
        otherDatesList = loader.getOtherEvents(this);
      } else {
        otherDatesList = new ArrayList<>();
      }


      SearchSQLUtil searchUtil = new SearchSQLUtil(pattern.toString(), PropertyUtils.getBooleanPropertyOrDefault("searchandor", false));

      // Other-date titles receive their labels before matching, so a label can be searched for;
      // all matches are dated in the current year through addBirthdaysForCalendar.
      this.addMatchingEvents(events, birthdayCalendar, birthdays, searchUtil);
      this.addMatchingEvents(events, anniversaryCalendar, anniversaries, searchUtil);
      appendContactLabels(otherDatesList);
      this.addMatchingEvents(events, otherDateCalendar, otherDatesList, searchUtil);
    }

    // Final order by start time, so database, macOS and contact results are interleaved.
    Collections.sort(events, startTimeComparator);
    return events;
  }

  /**
   * With "displaycontactsonlylabel" on the title becomes the label alone; otherwise it becomes
   * "Title (label)".
   */
  private static void appendContactLabels(List<SimpleEvent> otherContacts) {
    // Append the label to the titles so the user knows what kind of date this is.
    for (SimpleEvent o : otherContacts) {
      if (PropertyUtils.getBooleanPropertyOrDefault("displaycontactsonlylabel", false)) {
        o.setTitle(o.get_contactLabel());
      }
      else {
        o.setTitle(o.getTitle() + " (" + o.get_contactLabel() + ")");
      }
    }
  }

  /**
   * Keeps events whose title matches and adds them with now as the reference day, so ages are
   * computed against the current year and entries with a later birth year are dropped.
   */
  private void addMatchingEvents(List<SimpleEvent> events, Calendar fkCalendar, List<SimpleEvent> loaded_birthdays, SearchSQLUtil searchUtil) {
    List<SimpleEvent> birthdays = new ArrayList<>();
    for (SimpleEvent event : loaded_birthdays) {
      String toSearch = event.getTitle();

      if (searchUtil.isMatching(toSearch)) {
        birthdays.add(event);
      }
    }
    addBirthdaysForCalendar(new Date(), events, fkCalendar, birthdays);
  }

  /**
   * Reschedules an event or creates a replacement for the event
   *
   * @param simpleEvent the event to be moved to the new start time
   */
  public Event rescheduleEvent(SimpleEvent simpleEvent, Date startTime, boolean updateMaster, boolean editing, @Nullable String newTitle) throws AppThrowable {
    // resolveEvent overlays the occurrence's times, so length and the checks below refer to the
    // occurrence that was moved.
    Event e = resolveEvent(simpleEvent);

    // An unmodified occurrence becomes a new recurrence exception at startTime with the original
    // length; 9:00 to 10:30 moved to 14:00 gives 14:00 to 15:30. It is flagged for upload, the
    // whole cache is cleared and it is saved with full notification. If no exception can be
    // created, the AppThrowable from createOccurrenceException propagates.
    if (e.isRecurring() || e.isUnmodifiedCustomOccurrence()) {
      // This is if we have an unedited occurrence.

      long length = e.getEndTime().getTime() - e.getStartTime().getTime();

      Event recurrenceException = this.createOccurrenceException(e, false);
      recurrenceException.setUploadError(false);
      recurrenceException.setNeedsUpload(true);

      // Set the desired data of the new event.
      recurrenceException.setStartTime(startTime);
      recurrenceException.setEndTime(new Date(startTime.getTime() + length));

      if (newTitle != null) {
        recurrenceException.setTitle(newTitle);
      }

      this.clearCache();

      // The new event contains the appropriate occurrence event data.
      recurrenceException.setSendNotifications(updateMaster);

      saveEvent(recurrenceException);

      return recurrenceException;
    } else {
      // Invalidating before and after the change, and collecting the days covered by both the old
      // and new times, lets listeners redraw every affected day, including the days the event
      // left.
      invalidateCacheFor(e);

      // Collect the days the event covers before the change.
      List<DayEntry> cachedValues = new ArrayList<>(DayEntry.expandEventDays(e, this));

      long length = e.getEndTime().getTime() - e.getStartTime().getTime();
      e.setStartTime(startTime);
      e.setEndTime(new Date(startTime.getTime() + length));
      e.setSendNotifications(updateMaster);
      e.setUploadError(false);

      if (newTitle != null) {
        e.setTitle(newTitle);
      }

      invalidateCacheFor(e);

      // Also collect the days the event covers after the change.
      cachedValues.addAll(DayEntry.expandEventDays(e, this));

      // Saved without its own notification or invalidation, since both are done here; the single
      // notifyDaysChanged call then carries all collected days. It goes through the static
      // instance, which is this object when created through getInstance.
      saveEventChanges(e, false, false, true);

      instance.notifyDaysChanged(cachedValues.toArray(new DayEntry[0]));

      return e;
    }
  }

  /**
   * Loads the full event, from MacCalendars by id and start or from the database by pk, then
   * overlays the occurrence's times, all-day flag and comment, so an occurrence of a series yields
   * an Event for that occurrence rather than the series start. Null when nothing is found.
   */
  public Event resolveEvent(SimpleEvent simpleEvent) {
    Event event;
    if (simpleEvent.isMacEvent()) {
      Calendar calendar = getCalendarOf(simpleEvent);
      event = MacCalendars.getInstance().findEventByUrl(simpleEvent.get_androidId(), simpleEvent.getStartTime(), instance, calendar.getFkAccount(), calendar.getIdurl());
    } else {
      event = getEventByPk(simpleEvent.getPk());
    }

    if (event != null) {
      event.setStartTime(simpleEvent.getStartTime());
      event.setEndTime(simpleEvent.getEndTime());
      event.setAllday(simpleEvent.isAllday());
      event.setCommentAndParseEmbeddedObjects(simpleEvent.getCommentWithEmbeddedObjects(), this);
    }

    return event;
  }

  /**
   * Equal to resolveEvent, but copies only times
   */
  public Event resolveEventTimes(SimpleEvent simpleEvent) {
    // Same lookup as resolveEvent, but the stored comment is kept.
    Event event;
    if (simpleEvent.isMacEvent()) {
      Calendar calendar = getCalendarOf(simpleEvent);
      event = MacCalendars.getInstance().findEventByUrl(simpleEvent.get_androidId(), simpleEvent.getStartTime(), instance, calendar.getFkAccount(), calendar.getIdurl());
    } else {
      event = getEventByPk(simpleEvent.getPk());
    }

    if (event != null) {
      event.setStartTime(simpleEvent.getStartTime());
      event.setEndTime(simpleEvent.getEndTime());
      event.setAllday(simpleEvent.isAllday());
    }

    return event;
  }

  public Event resolveEventWithComment(SimpleEvent event) throws ParseException {
    // resolveRecurringEvent yields null for macOS events, so only stored events get the overlay
    // below.
    Event newEvent = resolveRecurringEvent(event);

    if (newEvent != null) {
      newEvent.setStartTime(event.getStartTime());
      newEvent.setEndTime(event.getEndTime());
      newEvent.setAllday(event.isAllday());
      newEvent.setCommentAndParseEmbeddedObjects(event.getCommentWithEmbeddedObjects(), this);
    }

    return newEvent;
  }

  /**
   * Stored recurring events get their parsed recurrence attached; when the stored start is null,
   * start, end and all-day come from it.
   */
  public Event resolveRecurringEvent(SimpleEvent event) {
    Event finalEvent;
    if (event.isMacEvent()) {
      Calendar calendar = getCalendarOf(event);
      int pk = calendar.getFkAccount();
      String androidCalendarId = event.get_androidCalendarId();
      event.get_androidId();
      // Mac events are not looked up here.
      finalEvent = null;
    } else {
      finalEvent = getEventByPk(event.getPk());
    }

    if (finalEvent != null && finalEvent.isRecurring()) {
      ParsedRecurrence newParsedRecurrence = parseRecurrence(finalEvent);
      finalEvent.set_parsedRecurrence(newParsedRecurrence);
      if (finalEvent.getStartTime() == null) {
        finalEvent.setStartTime(newParsedRecurrence.getStartDateTime());
        finalEvent.setEndTime(newParsedRecurrence.getEndDateTime());
        finalEvent.setAllday(!newParsedRecurrence.isStartHasTime());
      }
    }

    return finalEvent;
  }

  public void moveEventToDate(SimpleEvent item, Date date) {
    moveEventToDateWithOptions(item, date, false);
  }

  /**
   * Saves a copy of the resolved event at date, detached from any series (no fkOrigEvent or
   * original id) and keeping the item's length. With moveRecurrence the item's recurrence is
   * reparsed, shifted to the new start and end and written as a new recurrence string, and any
   * failure becomes a RuntimeException. Every customer notification of the copy is reset to
   * NOT_SEND.
   */
  public void moveEventToDateWithOptions(SimpleEvent item, Date date, boolean moveRecurrence) {
    Event e = resolveEvent(item);

    Event newevent = com.prilelia.desktop.model.db.Event.eventInitWithUserDataOfEvent(e, translations, this);
    newevent.setFkOrigEventID(null);
    newevent.setFkOrigEvent(0);
    newevent.set_parsedRecurrence(null);

    long duration = item.getEndTime().getTime() - item.getStartTime().getTime();
    newevent.setStartTime(date);
    newevent.setEndTime(new Date(date.getTime() + duration));

    if (moveRecurrence) {
      try {
        ParsedRecurrence recurrenceData = parseRecurrence(item);
        recurrenceData.setEndDateTime(new Date(date.getTime() + (item.getEndTime().getTime() - item.getStartTime().getTime())));
        recurrenceData.setStartDateTime(date);
        newevent.setRecurrence(recurrenceData.createRecurrenceString(newevent, this));
      } catch (Exception pe) {
        throw new RuntimeException(pe);
      }
    } else {
      newevent.setRecurrence(null);
    }


    for (CustomerNotification customerNotification : newevent.getCustomerNotifications()) {
      customerNotification.setStatus(CustomerNotification.Status.NOT_SEND);
    }

    saveEvent(newevent);
  }

  /**
   * Deletes the occurrence or deletes the event (calls either <TT>deleteSingleOccurrence</TT>
   * or <TT>deleteEvent</TT>).
   *
   * @param e the event to be deleted
   * @param sendNotifications true, if notifications should be sent
   * @param forBackground true, if the listeners should be notified afterwards.
   * @return the result of the deletion, or the unchanged event on read-only calendars (where nothing can be deleted).
   */
  public Event deleteSingleEvent(Event e, boolean sendNotifications, boolean forBackground) throws AppThrowable {
    // Only writable calendars are touched; a null or read-only calendar returns e unchanged.
    // Recurring events go through deleteSingleOccurrence; others get the notification flag set on
    // the event and go through deleteEvent.
    Calendar calendar = getCalendarOf(e);
    // Check if the event is editable
    if (calendar != null && calendar.isWritable()) {
      e.getAttendees(translations, this);

      Logger.getGlobal().info("deleteSingleEvent");

      Event result;
      if (e.isRecurring()) {
        Logger.getGlobal().info("deleteSingleEvent2");
        result = deleteSingleOccurrence(e, sendNotifications);
      } else {
        e.setSendNotifications(sendNotifications);
        deleteEvent(e);
        result = e;
      }

      if (forBackground) {
        notifyDaysChanged();
      }

      return result;
    }

    return e;
  }

  /**
   * Gets all events for a given date, including the task list entries for
   * this date.
   *
   * @param day the day to get the events for
   * @param excludeFirstDay If this is true and the option 'Show overnight events only the second and following days' is activated, events starting before the specified day won't be returned
   * @param tasksAtEnd if true and the task section is enabled, then the tasks section is located at the end of the list
   */
  public List<CalendarItem> getAllEventsForDay(Date day, boolean excludeFirstDay, boolean tasksAtEnd, boolean incompleteBeforeToday) {
    List<SimpleEvent> tempEvents = getEventsForDate(day, excludeFirstDay);

    // Tasks are included only when the task service has a visible account; with
    // incompleteBeforeToday and today, tasks without a day are added as well.
    List<CalendarItem> tasks = null;
    if (getNetworkService().hasVisibleAccount()) {
      tasks = new ArrayList<>(getNetworkService().getTasksForDay(day, true, PropertyUtils.getBooleanPropertyOrDefault("taskshidecompletedcalendar", false), false));
      if (incompleteBeforeToday && isToday(day)) {
        tasks.addAll(getNetworkService().getTasksForDay(null, false, true, false));
      }
    }
    List<CalendarItem> events;
    boolean taskSectionPresent = tasks != null && tasks.size() != 0;

    if (taskSectionPresent) {
      events = new ArrayList<>(tempEvents);
      int index = 0;

      // Example: events [all-day A, all-day B, 9:00 C] with tasksAtEnd false give index 2, so
      // tasks land between B and C; with tasksAtEnd true they follow C. Counting stops at the
      // first timed event, so only the leading run of all-day events is passed.
      if (tasksAtEnd) {
        index = events.size();
      } else {
        Iterator<CalendarItem> it = events.iterator();
        while (it.hasNext()) {
          CalendarItem tempEvent = it.next();
          if (((SimpleEvent) tempEvent).isAllday()) {
            index++;
          } else {
            break;
          }
        }
      }

      events.addAll(index, tasks);
    } else {
      events = new ArrayList<>(tempEvents);
    }
    return events;
  }

  /**
   * Hex form of the MD5 digest of the string's bytes in the platform default charset; null gives
   * null. BigInteger drops leading zeros, so the result is left-padded to 32 digits; a digest
   * whose first byte is 0x0a prints 31 digits and gets one "0".
   */
  public static String md5Hash(String md5) throws NoSuchAlgorithmException {
    if (md5 == null) return null;
    MessageDigest md;
    md = MessageDigest.getInstance("MD5");
    md.reset();
    md.update(md5.getBytes());
    byte[] array = md.digest();
    BigInteger bi = new BigInteger(1, array);
    String hex = bi.toString(16);
    while (hex.length() < 32) hex = "0" + hex;
    return hex;
  }






  /**
   * Checks today, then tomorrow, then yesterday; any other day is formatted with dateFormat.
   */
  public static String formatDayLabel(CalendarDataManager dataManager, Date day, ResourceBundle resources, DateFormat dateFormat) {
    String currentDayLabel;
    if (dataManager.isToday(day)) {
      currentDayLabel = DateUtils.todayLabel(resources);
    } else if (dataManager.isTomorrow(day)) {
      currentDayLabel = DateUtils.tomorrowLabel(resources);
    } else if (dataManager.isYesterday(day)) {
      currentDayLabel = DateUtils.yesterdayLabel(resources);
    } else {
      currentDayLabel = dateFormat.format(day);
    }
    return currentDayLabel;
  }

  @Override
  public List<IdSets> getOccurrencesByDay(java.util.Calendar monthStart, java.util.Calendar monthEnd, Set<Integer> disabledCalendar, boolean includeAllDay, boolean includeNonAllDay) {
    // Merges macOS events and contact dates into the superclass's per-day IdSets: selectedIds
    // receives each event's calendar pk and, with "yearviewcolortype" 1 (the default), expandedIds
    // receives its display color. Day i of the range adds to result entry i, or appends a new set
    // when the superclass returned fewer days.
    List<IdSets> result = super.getOccurrencesByDay(monthStart, monthEnd, disabledCalendar, includeAllDay, includeNonAllDay);
    java.util.Calendar cal = (java.util.Calendar) monthStart.clone();
    Date end = monthEnd.getTime();

    List<SimpleEvent> macEvents = new ArrayList<>();
    ArrayList<Account> accounts = new ArrayList<>(getAccounts());
    for (Account account : accounts) {
      // disabledCalendar is passed to MacCalendars as its calendar filter; all-day or timed events
      // are then dropped according to the two include flags.
      if (account.isVisible() && account.getAccountType() == Account.AccountType.MAC_CALENDAR) {
        List<SimpleEvent> bulkEvents = getMacEvents(monthStart.getTime(), monthEnd.getTime(), account, disabledCalendar);
        Iterator<SimpleEvent> it = bulkEvents.iterator();
        while (it.hasNext()) {
          SimpleEvent event = it.next();
          if ((!includeAllDay && event.isAllday()) || (!includeNonAllDay && !event.isAllday())) {
            it.remove();
          }
        }
        macEvents.addAll(bulkEvents);
      }
    }


    int dayindex = 0;
    while (cal.getTime().before(end)) {
      // iterate over all days

      if (cal.get(java.util.Calendar.HOUR_OF_DAY) == 1) { // reset the hour to 0 if it is 1
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
      }
      Date s = cal.getTime();
      cal.add(java.util.Calendar.DATE, 1);

      // Set the hour to 0 again, if we "skipped" the night from 2am to 3am
      if (cal.get(java.util.Calendar.HOUR_OF_DAY) == 1) {
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
      }

      Date e = cal.getTime();
      // Split up into multiple lists
      List<SimpleEvent> dayEvents = new ArrayList<>();
      for (SimpleEvent event : macEvents) {
        if (DateUtils.overlapsNullable(s, e, event.getStartTime(), event.getEndTime())) {
          dayEvents.add(event);
        }
      }

      // Also add contact events
      addContactEvents(s, dayEvents, disabledCalendar);

      boolean proprietaryColors = PropertyUtils.getBooleanPropertyOrDefault("proprietarycolors", false);
      boolean taskFeatureEnabled = EventDisplayHelper.isTaskFeatureEnabled();
      boolean colors = PropertyUtils.getIntegerProperty("yearviewcolortype", 1) == 1;
      IdSets set = new IdSets();
      for (SimpleEvent event : dayEvents) {
        set.selectedIds.add(event.getFkCalendar());
        if (colors) {
          int color = EventDisplayHelper.getEventColor(event, proprietaryColors, getCalendarOf(event), taskFeatureEnabled);
          set.expandedIds.add(color);
        }
      }
      if (result.size() > dayindex) {
        result.get(dayindex).selectedIds.addAll(set.selectedIds);
        result.get(dayindex).expandedIds.addAll(set.expandedIds);
      } else {
        result.add(set);
      }
      dayindex++;
    }

    return result;
  }


  public void refreshCalendar(Calendar saved) {
    this.refreshCalendars(Collections.singletonList(saved));
  }

  /**
   * Resets each calendar for a full resync: last check, sync token, sync state and channel data
   * are cleared and a full sync is requested, and FORCE_REDOWNLOAD_VISIBLE becomes
   * DOWNLOAD_VISIBLE. After saving, all stored events of the calendar are deleted. Orphaned data
   * is then cleared, caches refreshed and listeners told.
   */
  public void refreshCalendars(List<Calendar> saved) {
    for (Calendar calendar : saved) {
      calendar.setLastmodifiedChecked(null);
      calendar.setSyncToken(null);
      calendar.setSyncState(null);
      calendar.setForceFullSync(true);
      calendar.setChannelExpiration(null);
      calendar.setChannelId(null);

      if (calendar.getDownloadconfig() == Downloadconfig.FORCE_REDOWNLOAD_VISIBLE) {
        calendar.setDownloadconfig(Downloadconfig.DOWNLOAD_VISIBLE);
      }
      Database.getInstance().save(calendar);
      Database.getInstance().deleteWhere("fkCalendar=" + calendar.getPk(), Event.class, null);
    }

    AccountCleanupUtils.clearOrphanedData(bundle);

    refresh();
    notifyDaysChanged();
  }

  /**
   * Saves the calendar, reloads the list from the database without a macOS refresh and notifies
   * all listeners.
   */
  public void updateCalendar(Calendar saved) {
    Database.getInstance().save(saved);
    reloadCalendarList(false);
    notifyDaysChanged();

  }

  /**
   * Saves all given calendars in one transaction, then reloads the list and notifies listeners.
   */
  public void mergeRecurrenceExceptions(List<Calendar> saved) {
    Database.getInstance().runInTransaction(() -> {
      for (Calendar calendar : saved) {
        Database.getInstance().save(calendar);
      }
    });

    reloadCalendarList(false);
    notifyDaysChanged();
  }

  @NotNull
  public Date getEventsInRange(Date rangeStart, Date rangeEnd) {
    // Both values are read in this store's calendar; rangeStart 08:00 on day D and rangeEnd 17:30
    // on day E give 17:30 on day D.
    java.util.Calendar end = getCalendar();
    end.setTime(rangeEnd);

    java.util.Calendar start = getCalendar();
    start.setTime(rangeStart);

    // Combine the date of rangeStart with the time of rangeEnd.
    end.set(start.get(java.util.Calendar.YEAR), start.get(java.util.Calendar.MONTH), start.get(java.util.Calendar.DAY_OF_MONTH));

    return end.getTime();
  }

  /**
   * First visible account that supports Google Drive, or null when there is none.
   */
  public @Nullable Account getGoogleDriveAccount() {
    Account googleDriveAccount = null;
    for (Account account : getAccounts()) {
      if (account.isVisible() && account.isSupportsGoogleDrive()) {
        googleDriveAccount = account;
        break;
      }
    }
    return googleDriveAccount;
  }

  public Event moveEventToCalendar(int calendarPK, Event eventToMove, boolean moveRecurrence, String origCalendarId) {
    Event createdExceptionEvent = null;

    // A recurrence exception is first retargeted to calendarPK; a copy of it is placed back in the
    // original calendar, detached from its series, and that copy is what this method returns once
    // the retargeted exception is deleted.
    if (eventToMove.isRecurrenceException()) {

      int fkOrigCalendar = eventToMove.getFkCalendar();
      eventToMove.setFkCalendar(calendarPK);

      createdExceptionEvent = Event.eventInitWithUserDataOfEvent(eventToMove, translations, this);
      createdExceptionEvent.setFkCalendar(fkOrigCalendar);
      createdExceptionEvent.setFkOrigEvent(0);
      createdExceptionEvent.setFkOrigEventID(null);

    }

    ParsedRecurrence parsedRecurrence = null;
    // With moveRecurrence a clone of the parsed recurrence with pk 0 is attached, so it is stored
    // as a new row instead of overwriting the source's; without it the moved event gets no parsed
    // recurrence. A failed clone is printed and leaves it null.
    if (moveRecurrence) {
      try {
        parsedRecurrence = (ParsedRecurrence) eventToMove.get_parsedRecurrence().clone();
        parsedRecurrence.setPk(0);
      } catch (CloneNotSupportedException e) {
        e.printStackTrace();
      }
    }

    Calendar targetCalendar = this.getCalendarByPk(calendarPK);
    Calendar fromCalendar = this.getCalendarByPk(eventToMove.getFkCalendar());
    // When both calendars are GOOGLE type and in the same account, the event keeps its identity
    // and only the target calendar id is set; any other pair gets a fresh copy from the user data.
    // fromCalendar is read from the event's current calendar, which for a recurrence exception was
    // already set to calendarPK above.
    if (targetCalendar != null && fromCalendar != null && targetCalendar.getCalendarType() == Calendar.CalendarType.GOOGLE && fromCalendar.getCalendarType() == Calendar.CalendarType.GOOGLE && targetCalendar.getFkAccount() == fromCalendar.getFkAccount()) {
      // Within the same Google account the event is moved by setting the target calendar ID.
      eventToMove.setOrigCalendarId(targetCalendar.getIdurl());
    }
    else {
      eventToMove = Event.eventInitWithUserDataOfEvent(eventToMove, translations, this);
    }
    eventToMove.set_parsedRecurrence(parsedRecurrence);

    Event resultingEvent = eventToMove;

    // If deleting the retargeted exception throws AppThrowable, an error dialog is shown and null
    // returned.
    if (createdExceptionEvent != null) {
      try {
        deleteSingleEvent(eventToMove, false, true);
        resultingEvent = createdExceptionEvent;
      } catch (AppThrowable appThrowable) {
        DialogUtils.showError(bundle.getString("cannotcreaterecurrenceexception"));
        appThrowable.printStackTrace();
        return null;
      }
    } else if (StringUtils.isBlank(eventToMove.getOrigCalendarId())) { // only delete the original event when it was not moved by its calendar ID
      try {
        // origCalendarId is parsed as an event URL by getEventByUrl; a URL that resolves to
        // nothing only logs, and a ParseException is printed.
        Event fullOriginalEvent = getEventByUrl(origCalendarId);
        if (fullOriginalEvent != null) {
          deleteEvent(fullOriginalEvent);
        } else {
          PrileLiaHelper.printInfo("When moving an event from one calendar to another the original event was not found.");
        }
      } catch (ParseException pe) {
        pe.printStackTrace();
      }
    }

    return resultingEvent;
  }

  /**
   * Package-level static entry point to the private rebuildBirthdays.
   */
  static void rebuildBirthdaysOf(CalendarDataManager dataManager) {
    dataManager.rebuildBirthdays();
  }

  // used by common/exchange, network
  /**
   * Reloads the cached calendar data and tells the listeners (the views) that it changed.
   */
  public void refreshViews() {
    refresh();
    notifyDaysChanged();
  }

  /**
   * @return whether the timed event starts on one day and ends on the next, within 24 hours
   */
  public static boolean isOvernightEvent(SimpleEvent event) {
    // Example: 22:00 to 06:00 the next day lasts 8 hours and ends on another day, so true; 23:00
    // to midnight is false because one millisecond is taken off the end before comparing days.
    // All-day events and events missing a time are never overnight. isSameDay compares in the JVM
    // default time zone.
    Date start = event.getStartTime();
    Date end = event.getEndTime();
    return !event.isAllday() && start != null && end != null && end.getTime() - start.getTime() < 24 * 60 * 60 * 1000L
        && !org.apache.commons.lang.time.DateUtils.isSameDay(start, new Date(end.getTime() - 1));
  }

  /**
   * An all-day date is stored as midnight GMT: returns midnight of the same day in the local calendar's time zone.
   */
  public static Date convertAllDayDate(java.util.Calendar local, java.util.Calendar gmt, Date date) {
    // Reads year, month and day of date in gmt's zone and rebuilds midnight of that day in local's
    // zone; both passed Calendar objects are modified. Null gives null.
    if (date == null) {
      return null;
    }
    gmt.setTime(date);
    local.clear();
    local.set(gmt.get(java.util.Calendar.YEAR), gmt.get(java.util.Calendar.MONTH), gmt.get(java.util.Calendar.DAY_OF_MONTH));
    return local.getTime();
  }

  /**
   * @return whether tasks are shown on the day
   */
  public boolean hasTasksOn(Date day) {
    // Tasks are queried only when the task service has a visible account.
    return getNetworkService().hasVisibleAccount() && !getNetworkService().getTasksForDay(day, false, false, false).isEmpty();
  }

  /**
   * Tells the calendar that the contacts changed, so that their birthdays and other dates are rebuilt.
   */
  public void setContactsChanged(boolean changed) {
    // true starts the background birthday rebuild, which itself still depends on the contact
    // import setting.
    if (changed) {
      syncBirthdays(false);
    }
  }

  /** The entry selected in a view. */
  public final javafx.beans.property.ObjectProperty<SelectionEntry> selectionEntry = new javafx.beans.property.SimpleObjectProperty<>();

  /**
   * Kept in a field so the same Redrawable object is registered for every key.
   */
  private final Redrawable autoRefresher = this::refreshViews;

  /**
   * Turns on (or off) that the views are refreshed when a setting changes what the data shows
   * (all-day dates in GMT, weekend days, contact birthdays).
   */
  public void enableAutoRefresh(boolean enabled) {
    // Registers for the three keys only when enabled is true.
    if (enabled) {
      PropertyUtils.registerRedrawableForKeys(autoRefresher, "alldaygmt", "generalweekenddays", "displaycontactsbirthdays");
    }
  }
}
