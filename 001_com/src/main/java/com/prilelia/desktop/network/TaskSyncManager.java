/*
 * Keeps the task accounts, their task lists and their tasks in step for the desktop app, and tells
 * the views when that data changes. The account list is backed by the database. Each account owns
 * a tasks manager, and the lists of all those managers are merged, filtered to visible accounts
 * and sorted by sort position for display. Syncing runs account by account and ends on the FX
 * thread with a rebuild of the lists and a reset of every manager. Every change ends in
 * onEntriesUpdated, which notifies the calendar listeners and dataChangeEvents. onTaskChanged
 * moves or copies a task together with its subtasks, rewiring parent and predecessor links and
 * snoozed reminders.
 */
package com.prilelia.desktop.network;

import app.content.UiUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.TasksListSource;
import com.prilelia.common.http.HttpStatusException;
import com.prilelia.common.tasks.events.TaskChangeListener;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.MergedObservableList;
import com.prilelia.desktop.foundation.ListenerRegistry;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.SignInException;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.TaskUpdate;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.SnoozedReminder;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.tasks.TaskUtils;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.ObservableDbList;
import com.prilelia.desktop.persistency.ObservableEntityList;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.tasks.TaskListEntry2;
import com.prilelia.desktop.persistency.tasks.TasksSyncService;
import com.prilelia.desktop.persistency.toodledo.ToodledoException;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;

import javax.annotation.Nullable;

import kotlin.Unit;

import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import unnamed.PrileLiaHelper;

public final class TaskSyncManager implements TasksListSource, TaskChangeListener {
    private CalendarDataManager database;
    private UiUtils accountStore;
    private ResourceBundle resources;
    /**
     * Calendar listeners registered through addCalendarListener; onEntriesUpdated walks a copy of
     * this set, so a listener may register or unregister from inside its callback.
     */
    private Set<CalendarDataListener> calendarListeners = new HashSet<CalendarDataListener>();
    /**
     * Fired on every onEntriesUpdated, with whatever filters were passed, including none.
     */
    public ListenerRegistry<TaskFilter> dataChangeEvents = new ListenerRegistry<TaskFilter>();
    private final LayoutContext modularLayout;

    /**
     * Merges the task list collections of every account's manager, hidden accounts included;
     * rebuildLists replaces its sources whenever the account list changes.
     */
    private final MergedObservableList<GTasksList> listSource = new MergedObservableList<>(true);
    /**
     * Keeps a list only while its account can be found by pk and is visible, so lists whose
     * account is hidden or gone drop out of the view.
     */
    private final FilteredList<GTasksList> visibleLists = new FilteredList<GTasksList>(listSource, list -> {
        TasksAccount account;
        if ((account = getAccountByPk(list.getFkAccount())) != null && account.isVisible()) {
            return true;
        }
        return false;
    });
    /**
     * Orders the visible lists by ascending sort position. The raw cast exposes the GTasksList
     * view as an ObservableList of TaskList for callers.
     */
    public final ObservableList<TaskList> taskLists = (ObservableList) new SortedList<GTasksList>(visibleLists, (list, b) -> {
        if (list.getSortpos()<b.getSortpos()) {
            return -1;
        }
        else {
            return 1;
        }
    });


    /**
     * Database-backed account list: additions and updates go through saveAccount, so new accounts
     * also get a tasks manager.
     */
    public final ObservableDbList<TasksAccount> accounts = new ObservableDbList<>(TasksAccount.class, null, it -> {
        saveAccount(it);
        return Unit.INSTANCE;
    }, it -> {
        // Removal runs in dependency order: the account row first, then lists whose account no
        // longer exists, then tasks whose list no longer exists. Each subquery relies on the
        // previous delete having run, so reordering these would leave orphan rows.
        Database.getInstance().deleteWhere("pk=" + it.getPk(), TasksAccount.class, null);
        Database.getInstance().deleteWhere("fkAccount NOT IN (SELECT pk FROM TasksAccount)", GTasksList.class, null);
        Database.getInstance().deleteWhere("fkTasksList NOT IN (SELECT pk FROM GTasksList)",  GTasksTask.class, null);
        return Unit.INSTANCE;
    }, it -> {
        saveAccount(it);
        return Unit.INSTANCE;
    });

    /**
     * Both listeners are attached before initAccounts runs, so the first rebuild of the merged
     * lists already notifies views through onEntriesUpdated.
     */
    public TaskSyncManager(CalendarDataManager database, UiUtils accountStore, ResourceBundle resources, final CalendarActionsManager calendarActionsManager) {
        this.database = database;
        this.accountStore = accountStore;
        this.resources = resources;
        this.modularLayout = new LayoutContext(resources, database, calendarActionsManager);
        accounts.getItems().addListener((ListChangeListener<TasksAccount>)(c -> rebuildLists()));
        listSource.addListener((ListChangeListener<GTasksList>) c -> {
            onEntriesUpdated();
        });

        initAccounts();
    }

    /**
     * Synchronized, so two syncs never overlap on this manager. Hidden and LOCAL accounts are
     * skipped. IOExceptions and sign-in failures of one account are reported to the optional
     * listener, and the loop goes on to the next account.
     */
    public synchronized final void syncAccounts(final UiUtils uiUtils, boolean storeInDatabase, final ConvertTranslations translations, @Nullable final SyncListener syncListener, final LayoutContext layoutContext, @NotNull SyncType syncType) {
        // Evaluated once, before the loop. Only timed syncs are throttled by the stored
        // "lastgsynct" time; manual and startup syncs always run.
        final boolean dueForSync = syncType!=SyncType.SYNC_TIMED || Utils.isDueForSync("lastgsynct", false);
        for (TasksAccount account: new ArrayList<>(accounts.getItems())) {
            if (!account.isVisible() || account.getAccountType() == TasksAccount.TasksAccountType.LOCAL) {
                continue;
            }

            if (!dueForSync) {
                continue;
            }

            // Recorded per account and before the attempt, so a failed sync still counts as the
            // last sync time. Because dueForSync was already computed, this does not stop the
            // later accounts in the same call.
            PropertyUtils.setDateProperty("lastgsynct", new Date());

            try {
                TasksSyncService service = account.get_tasksManager();

                PrileLiaHelper.printInfo("Tasks: checking lists started");
                List<TaskListEntry2> taskLists = null;
                // When the service is not already syncing, the list entries are fetched through
                // the service with the UI helpers; otherwise the entries are taken from
                // getTaskListEntriesFor for this account.
                if (!service.isSyncing()) {
                    taskLists = service.getTaskListEntries(uiUtils, translations);
                }
                else {
                    taskLists = service.getTaskListEntriesFor(account);
                }
                // For GOOGLE_TASKS_NEW accounts on manual or startup syncs, the entries are
                // dropped, so syncTaskLists receives null instead of a list.
                if (account.getAccountType()==TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW) {
                    if (syncType== SyncType.SYNC_MANUAL || syncType==SyncType.SYNC_ON_STARTUP) {
                        taskLists = null;
                    }
                }
                PrileLiaHelper.printInfo("Tasks: sync");
                // A copy of the entries is handed over, so the service never holds the list built
                // here.
                service.syncTaskLists(uiUtils, translations, database, taskLists != null ? new ArrayList<>(taskLists) : null, true, syncListener, layoutContext);

            } catch (IOException e) {
                e.printStackTrace();

                if (syncListener != null) {
                    syncListener.syncProgressMsg("Error: "+e.getLocalizedMessage());
                }
                // A 401 status is treated as bad credentials and also triggers wrongPassword, on
                // top of the error message sent above.
                if (e instanceof HttpStatusException) {
                    HttpStatusException statusException = (HttpStatusException) e;
                    if (statusException.getStatusCode()==401) {
                        if (syncListener!=null) {
                            syncListener.wrongPassword(account);
                        }
                    }
                }
            } catch (SignInException | AutodiscoverLocalException | ToodledoException e) {
                if (syncListener!=null) {
                    syncListener.wrongPassword(account);
                }
            }
        }

        // Runs once after all accounts, on the FX thread. It rebuilds the merged lists, and
        // onTasksUpdated with no updates reloads every visible account's manager and fires
        // onEntriesUpdated with no filters.
        Platform.runLater(() -> {
            rebuildLists();
            new ConvertTranslations();
            onTasksUpdated();
        });


    }

    @Override
    public final void reset() {
        for (TasksAccount account: new ArrayList<>(accounts.getItems())) {
            if (!account.isVisible()) {
                continue;
            }

            if (account.get_tasksManager()!=null) {
                account.get_tasksManager().reload();
            }
        }
    }

    /**
     * Returns the tasks assigned to a specific day.
     * @param reference
     * @return A list of CalendarEntries. Can be TaskItem or GTasksTask.
     */
    public final List<TaskItem> getTasksForDay(Date reference, boolean includeOverdue, boolean hideCompleted, boolean viewMode) {
        System.currentTimeMillis();

    /* Task list */
        List<TaskItem> taskEvents = new ArrayList<>();

        // Each visible account adds its display tasks for the reference day. Filtering and sorting
        // then act on the combined list, so tasks from different accounts are ordered together.
        for (TasksAccount account: new ArrayList<>(accounts.getItems())) {
            if (!account.isVisible()) {
                continue;
            }
            List<TaskItem> tasks = new ArrayList<>(account.get_tasksManager().getDisplayTasks(reference, database.getTimeZone(), database));

            // Overdue handling runs only when the caller asks for it and the "tasksoverduetoday"
            // setting is on.
            if (includeOverdue && PropertyUtils.getBooleanPropertyOrDefault("tasksoverduetoday", false)) {
                // When "tasksoverdueoriginal" is off, unfinished tasks due before today's start
                // are dropped from the day's tasks. Example: an open task due yesterday is removed
                // from yesterday's results and appears only through the today branch below.
                boolean alwaysStartDate = !PropertyUtils.getBooleanPropertyOrDefault("tasksoverdueoriginal", true);
                if (alwaysStartDate) {
                    tasks = new ArrayList<>(tasks);
                    for(Iterator<TaskItem> iterator = tasks.iterator(); iterator.hasNext();) {
                        TaskItem taskItem = iterator.next();
                        Date due = taskItem.getDueDateAsDate(database.getTimeZone());
                        if (due!=null && due.before(database.getTodayStart()) && !taskItem.isCompleted()) {
                            iterator.remove();
                        }
                    }
                }

                // The tasks from getTasksForDate are added only when the reference day is today.
                // Their position does not matter, since the whole list is sorted at the end.
                if (database.isToday(reference)) {
                    taskEvents.addAll(account.get_tasksManager().getTasksForDate(reference, database.getTimeZone(), database));
                }
            }

            taskEvents.addAll(tasks);
        }

        if (hideCompleted) {
            taskEvents.removeIf(TaskItem::isCompleted);
        }

        // When "tasksshowcollcal" is off, tasks whose own list is minimized are removed. Only
        // GTasksTask items carry a list, so other TaskItem kinds stay.
        if (!PropertyUtils.getBooleanPropertyOrDefault("tasksshowcollcal", true)) {
            for(Iterator<TaskItem> iterator = taskEvents.iterator(); iterator.hasNext();) {
                TaskItem taskItem = iterator.next();
                if (taskItem instanceof GTasksTask) {
                    if (((GTasksTask) taskItem).get_thistaskslist().isMinimized()) {
                        iterator.remove();
                    }
                }
            }
        }

        // The sort mode comes from the "taskssortcalendarviews" setting. In VIEW mode the result
        // is sorted again by list, which decides the final order.
        TaskUtils.sortTasks(taskEvents, currentViewType(), database, false, false);
        if (currentViewType()==TaskUtils.ViewType.VIEW) {
            //Sorting invoked twice!
            Collections.sort(taskEvents, new TaskByListComparator(this));
        }

        return taskEvents;
    }

    /**
     * Reads the task sort setting used in the calendar views.
     * @return
     */
    private static TaskUtils.ViewType currentViewType() {
        // A missing setting reads as 0, which maps to VIEW.
        int taskSorting = PropertyUtils.getIntegerProperty("taskssortcalendarviews", 0);
        return viewTypeFromSetting(taskSorting);
    }

    /**
     * Maps the stored integer to a sort mode. Example: 4 gives SORT_PRIORITY, 11 gives
     * SORT_DUEDATE_REMINDER, and 0 or any unlisted value such as 99 gives VIEW.
     */
    private static TaskUtils.ViewType viewTypeFromSetting(int taskSorting) {
        switch (taskSorting) {
            case 1:
                return TaskUtils.ViewType.SORT_DUEDATE;
            case 2:
                return TaskUtils.ViewType.SORT_COMPLETED_DUE_REVERSE;
            case 3:
                return TaskUtils.ViewType.SORT_ALPHABETICALLY;
            case 4:
                return TaskUtils.ViewType.SORT_PRIORITY;
            case 5:
                return TaskUtils.ViewType.SORT_COMPLETED;
            case 6:
                return TaskUtils.ViewType.SORT_COMPLETED_DUE;
            case 7:
                return TaskUtils.ViewType.SORT_COMPLETED_DUE_REVERSE;
            case 8:
                return TaskUtils.ViewType.SORT_COMPLETED_DUE_PRIORITY;
            case 9:
                return TaskUtils.ViewType.SORT_COMPLETED_DUE_REVERSE_PRIORITY;
            case 10:
                return TaskUtils.ViewType.SORT_COMPLETED_DUEDATE_REMINDER;
            case 11:
                return TaskUtils.ViewType.SORT_DUEDATE_REMINDER;
            case 12:
                return TaskUtils.ViewType.SORT_PRIORITY_DUE;
            case 13:
                return TaskUtils.ViewType.SORT_DUEDATE_REMINDER_PRIORITY;
            case 14:
                return TaskUtils.ViewType.SORT_COMPLETED_NODUEDATE;
            case 0:
            default:
                return TaskUtils.ViewType.VIEW;
        }
    }

    /**
     * True as soon as one account is visible. An empty account list gives false.
     */
    public final boolean hasVisibleAccount() {
        for (TasksAccount account: new ArrayList<>(accounts.getItems())) {
            if (account.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs a full syncAll on each visible non-LOCAL account in turn, in the database time zone.
     * Unlike syncAccounts it catches nothing, so an exception from one account stops the loop.
     */
    public final void updateAccounts(final UiUtils uiUtils, final ConvertTranslations translations) {
        for (TasksAccount account: new ArrayList<>(accounts.getItems())) {
            if (!account.isVisible() || account.getAccountType() == TasksAccount.TasksAccountType.LOCAL) {
                continue;
            }

            account.get_tasksManager().syncAll(uiUtils, translations, database.getTimeZone());
        }
    }

    @Override
    public final void onTasksUpdated(TaskUpdate... updates) {
        // The work runs on the shared thread pool, so callers are not blocked by saving. The
        // listener notification is posted back to the FX thread afterwards.
        CalendarDataManager.threadPool.submit(() -> {
            // With no updates, every visible manager is reloaded through reset on the FX thread.
            // Otherwise only the lists named by the updates are saved, through their account's
            // manager.
            if (updates.length == 0) {
                Platform.runLater(this::reset);
            } else {
                for (TaskUpdate update : updates) {
                    TaskList list = update.getTaskList(this);
                    TasksAccount account = getAccountByPk(list.getFkAccount());
                    if (account.isVisible()) {
                        if (account.get_tasksManager() != null) {
                            account.get_tasksManager().saveTaskList((GTasksList) list);
                        }
                    }
                }
            }
            Platform.runLater(() -> {
                // TaskUpdate objects are passed on as filters, since onEntriesUpdated takes
                // TaskFilter varargs, so listeners learn which tasks changed.
                onEntriesUpdated(updates);
            });
        });
    }

    public final void addCalendarListener(CalendarDataListener listener) {
        calendarListeners.add(listener);
    }

    @Override
    public final void onEntriesUpdated(TaskFilter... filters) {
        // Calendar listeners are notified only when DialogUtils.isNotEmpty accepts the filters;
        // dataChangeEvents is fired in every case.
        if (DialogUtils.isNotEmpty(filters)) {
            for (CalendarDataListener calendarDataListener : new ArrayList<>(calendarListeners)) {
                calendarDataListener.calendarDataChanged();
            }
        }

        dataChangeEvents.fireChanged(filters);
    }

    private void rebuildLists() {
        // Takes every account's task lists, hidden ones included, since visibility is filtered
        // later by visibleLists. It requires that every account already has a tasks manager.
        listSource.setSourceLists(accounts.getItems().stream().map(account -> account.get_tasksManager().getTaskLists()).collect(Collectors.toList()));
    }


    /**
     * Returns a new list on each call with the lists of visible accounts, sorted by
     * TaskListSortComparator. Accounts without a manager or without lists add nothing.
     */
    public final List<TaskList> getTaskLists() {
        List<TaskList> lists = new ArrayList<>();
        for (TasksAccount account: new ArrayList<>(accounts.getItems())) {
            if (!account.isVisible()) {
                continue;
            }

            if (account.get_tasksManager()!=null && account.get_tasksManager().getTaskLists() != null) {
                lists.addAll(account.get_tasksManager().getTaskLists());
            }
        }

        sortTaskLists(lists);

        return lists;
    }


    /**
     * A null taskList syncs every visible account; otherwise only the visible account that owns
     * the list is synced. Returns true when no account reported failure. Example: with two visible
     * accounts and one failure, it returns false, though the other account still synced.
     */
    public final boolean syncList(final UiUtils uiUtils, final ConvertTranslations convertTranslations, @Nullable final TaskList taskList) {
        boolean error = false;
        for (TasksAccount account: new ArrayList<>(accounts.getItems())) {
            if (!account.isVisible()) {
                continue;
            }

            if (taskList!=null && taskList.getFkAccount()!=account.getPk()) {
                continue;
            }

            if (!(account.get_tasksManager().syncTaskList(uiUtils, convertTranslations, taskList))) {
                error = true;
            }
        }

        onEntriesUpdated();

        return !error;
    }


    /**
     * Returns the first task, in sorted list order, whose intent pk equals the argument, or null
     * when none does. Each task must have a non-null intent pk.
     */
    public final TaskItem findTaskByIntentPk(String pk) {
        for (TaskList taskList: getTaskLists()) {
            for (TaskItem t: taskList.getTasks()) {
                if (t.getIntentPk().equals(pk)) {
                    return t;
                }
            }
        }
        return null;
    }

    private void sortTaskLists(List<TaskList> lists) {
        Collections.sort(lists, new TaskListSortComparator(this));
    }



    @Override
    public final void onReset() {
        fixSortPositions(getTaskLists());
    }

    /**
     * Positions must rise strictly in list order; equal or falling neighbours force a full
     * renumbering, and each list is saved. Example: 0,3,3 becomes 0,1,2, while 0,5,9 is left as
     * is, with no saves.
     */
    public static void fixSortPositions(List<? extends TaskList> taskLists) {
        //Fix the sort positions, but not unnecessarily.
        boolean needsFixing = false;
        TaskList before = null;
        for (TaskList taskList: taskLists) {
            if (before!=null && taskList.getSortpos()<=before.getSortpos()) {
                needsFixing = true;
                break;
            }
            before = taskList;
        }
        if (needsFixing) {
            for (int i = 0; i < taskLists.size(); i++) {
                TaskList taskList = taskLists.get(i);
                taskList.setSortpos(i);
                Database.getInstance().save(taskList);
            }
        }
    }



    public final ObservableEntityList<TasksAccount> getAccounts() {
        return accounts.getItems();
    }



    private void initAccounts() {
        boolean macOSFound = false;
        // Keeps only the first MACOS account and removes later ones from the list. An account
        // whose manager setup throws UnsatisfiedLinkError is removed as well, so every account
        // that remains has a manager.
        for(Iterator<TasksAccount> iterator = getAccounts().iterator(); iterator.hasNext();) {
            TasksAccount account = iterator.next();
            if (account.getAccountType()==TasksAccount.TasksAccountType.MACOS) {
                if (macOSFound) {
                    iterator.remove();
                    account = null;
                }
                macOSFound = true;
            }
            try {
                if (account != null) {
                    account.initTasksManager(this, accountStore, database, modularLayout);
                }
            } catch (UnsatisfiedLinkError t) {
                t.printStackTrace();
                iterator.remove();
            }
        }
        // After the managers exist, the native library load is attempted on the FX thread, and the
        // merged lists are rebuilt whether or not it loads.
        DialogUtils.runOnFxThread(() -> {
            try {
                DialogUtils.loadNativeLibrary();
            }
            catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
            rebuildLists();
        });
    }

    @Nullable
    public final TasksAccount getAccountByPk(final int pk) {
        // Searches a copy of the accounts, hidden ones included. Returns null when no account has
        // the pk.
        for (TasksAccount account: new ArrayList<>(getAccounts())) {
            if (account.getPk()==pk) {
                return account;
            }
        }

        return null;
    }


    @Override
    public final GTasksList getTasksList(final int pk) {

        GTasksList tl = null;
        for(Iterator<TasksAccount> iterator = getAccounts().iterator(); iterator.hasNext();) {
            TasksAccount account = iterator.next();
            if (!account.isVisible()) {
                continue;
            }

            tl = account.get_tasksManager().findTaskList(pk);
            if (tl != null) {
                break;
            }
        }

        return tl;
    }

    /**
     * The target list is the one the task currently points to, so the task's list key must be set
     * before this is called; it moves rather than copies.
     */
    public final void moveTask(final TaskList oldList, final GTasksTask change, final GTasksTask overList, int indentation) {
        onTaskChanged(change, overList, indentation, oldList, getTasksList(change.getFkTasksList()), false);
    }

    @Override
    public final void onTaskChanged(GTasksTask change, @Nullable GTasksTask overList, int indentation, TaskList oldList, final GTasksList newList, final boolean copy) {

        TasksAccount oldAccount = null;
        if (oldList!=null) {
            oldAccount = getAccountByPk(oldList.getFkAccount());
        }
        final TasksAccount newAccount = getAccountByPk(newList.getFkAccount());

        // A task dropped on a different list is duplicated into it and the original deleted,
        // because a list change cannot be done in place.
        boolean copyTask = (oldList!=null && oldList.getPk()!=newList.getPk());

        // Collects the task's subtasks in the old list. When the drop target is one of them, the
        // move is refused, since a task cannot be placed under its own descendant.
        List<GTasksTask> tasksFollowing = (oldList!=null?oldList.getArrayWithChildrenOf(change):new ArrayList<>());
        if (tasksFollowing.contains(overList)) {
            //Move within same hierarchy
            return;
        }

        // The task goes first, followed by its subtasks; every step below moves the group as one
        // unit.
        tasksFollowing.add(0, change);
        if (oldList!=null) {
            if (copyTask || copy) {
                List<GTasksTask> tasksFollowingCopies = new ArrayList<>();
                Map<GTasksTask, GTasksTask> copyToOld = new HashMap<>();
                Map<Integer, GTasksTask> oldToCopy = new HashMap<>();
                //Store the copies connections.
                for (GTasksTask gTasksTask: tasksFollowing) {
                    // Each copy is saved before its pk is put in oldToCopy, since the link
                    // rewiring below uses those pks.
                    GTasksTask newTask = GTasksTask.newTaskWithUserDataOf(gTasksTask);
                    newTask.setFkTasksList(newList.getPk(), newList);

                    newTask.setOldfkTasksList(newList.getPk());
                    Database.getInstance().save(newTask);

                    copyToOld.put(newTask, gTasksTask);
                    oldToCopy.put(gTasksTask.getPk(), newTask);

                    tasksFollowingCopies.add(newTask);
                }
                // Both task collections are locked while the links are rewired. Predecessor and
                // parent pks that point inside the moved group are redirected to the matching
                // copies; links to tasks outside the group are kept as they are.
                synchronized (oldList.get_tasks()) {
                    synchronized (newList.get_tasks()) {
                        for (GTasksTask newTask: tasksFollowingCopies) {
                            GTasksTask oldTask = copyToOld.get(newTask);
                            if (oldTask.getPrevTaskPk()!=0) {
                                GTasksTask prevTask = oldToCopy.get(oldTask.getPrevTaskPk());
                                if (prevTask != null) {
                                    newTask.setPrevTaskPk(prevTask.getPk());
                                }
                            }

                            if (oldTask.getParentId() != 0) {
                                GTasksTask parentTask = oldToCopy.get(oldTask.getParentId());
                                if (parentTask != null) {
                                    newTask.setParentId(parentTask.getPk());
                                }
                            }
                        }
                    }
                }

                if (!copy) {
                    //Copy then delete.

                    for (GTasksTask gTasksTask: tasksFollowing) {
                        gTasksTask.setFkTasksList(oldList.getPk(), (GTasksList) oldList);
                    }
                    oldList.deleteTasks(tasksFollowing, this);

                    newList.removeAllTasks(tasksFollowing);

                    newList.fixPrevTaskConnections(true, true);

                    //And now move all existing reminders to the new events!
                    for (SnoozedReminder reminder: Database.getInstance().selectWhere(SnoozedReminder.class, "1=1", null)) {
                        for (GTasksTask gTasksTask: tasksFollowing) {
                            if (gTasksTask.getIntentPk().equals(reminder.getEventPk())) {
                                GTasksTask newTask = oldToCopy.get(gTasksTask.getPk());
                                reminder.setEventPk(newTask.getIntentPk());
                                Database.getInstance().save(reminder);
                            }
                        }
                    }
                }

                // From here on the copies are placed, and change refers to the copy of the dragged
                // task.
                tasksFollowing = tasksFollowingCopies;
                change = tasksFollowing.get(0);
            } else {
                // Same-list move: the group is taken out of the list and reinserted below at its
                // new position.
                oldList.removeAllTasks(tasksFollowing);
            }
        }


        if (overList!=null) {
            GTasksTask parent = null;
            // Deeper indentation than the target makes the task a child of the target. Equal
            // indentation makes it a sibling and moves the insertion point after the target's last
            // subtask. Shallower indentation climbs the parents.
            if (indentation > overList.getIndent()) {
                parent = overList;
            } else if (indentation == overList.getIndent()) {
                parent = overList.getParent();
                List<GTasksTask> subtasks = overList.get_thistaskslist().getArrayWithChildrenOf(overList);
                if (subtasks.size() > 0) {
                    overList = subtasks.get(subtasks.size() - 1);
                }
            } else {
                // Example: target at indent 2, drop at indent 1: levelsUp is 1, so the climb goes
                // from the target's indent-1 parent to the indent-0 task, which becomes the new
                // parent. A drop at indent 0 climbs to null, giving a top-level task.
                int levelsUp = overList.getIndent()-indentation;
                parent = overList.getParent();
                for (int i = 0; i < levelsUp; i++) {
                    parent = parent.getParent();
                }
            }

            // The old parent is kept next to the new one before the task is flagged for upload.
            change.setOldparentId(change.getParentId());
            change.setParentId(parent != null?parent.getPk():0);
            change.setNeedsUpload(true);

            newList.addTasksAfterTask(overList, tasksFollowing);
        }
        else {
            //Add to beginning of list.
            change.setParentId(0);

            newList.get_tasks().addAll(0, tasksFollowing);

            // When the list held other tasks, the task that now follows the group is passed to the
            // new account's manager with the group to arrange its subtask links, and is then
            // saved.
            if (newList.get_tasks().size()>tasksFollowing.size()) {
                synchronized (newList.get_tasks()) {
                    GTasksTask firstTask = newList.get_tasks().get(tasksFollowing.size());
                    newAccount.get_tasksManager().arrangeSubtasks(firstTask, tasksFollowing);
                    Database.getInstance().save(firstTask);
                }
            }

        }

        // Every manager is flushed before the moved tasks are handed to the target account below.
        for (TasksAccount account : getAccounts()) {
            account.get_tasksManager().flush();
        }

        // Each moved task is bound to the target list, flagged for upload and passed to the target
        // account's manager.
        for (GTasksTask changedTask: tasksFollowing) {
            changedTask.setFkTasksList(newList.getPk(), newList);
            changedTask.setNeedsUpload(true);
            getAccountByPk(newList.getFkAccount()).get_tasksManager().moveTaskToList(changedTask, newList);
        }
    }

    private void saveAccount(TasksAccount account) {
        Logger.getGlobal().log(Level.INFO, "Saving task account pk="+account.getPk()+".");
        // A new account, pk 0, or one without a manager is saved first and then given a manager.
        // Existing accounts are only saved.
        if (account.getPk()==0 || account.get_tasksManager()==null) {
            Database.getInstance().save(account);
            account.initTasksManager(this, accountStore, database, modularLayout);
        }
        else {
            Database.getInstance().save(account);
        }
        // MACOS accounts are reloaded after each save.
        if (account.getAccountType()== TasksAccount.TasksAccountType.MACOS) {
            ((MacOSTasksManager)account.get_tasksManager()).reload();
        }
        Logger.getGlobal().log(Level.INFO, "Task account saved.");
    }

    /**
     * Splits the text on spaces and keeps tasks where every term occurs in the name or the note,
     * ignoring case. Example: "buy milk" matches a task named "Buy fresh milk", but not one named
     * "Buy bread".
     */
    public final List<TaskItem> searchTasks(CharSequence text) {
        List<TaskItem> tasks = new ArrayList<>();

        String[] queries = text.toString().split(" ");

        for (TaskList taskList : getTaskLists()) {
            for (TaskItem taskItem : taskList.getTasks()) {
                boolean match = true;
                for (String query : queries) {
                    if (!StringUtils.containsIgnoreCase(taskItem.getName(), query) && !StringUtils.containsIgnoreCase(taskItem.getNote(), query)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    tasks.add(taskItem);
                }
            }
        }

        return tasks;
    }


    /**
     * Changes ces in place: after each task it inserts that task's subtasks that have no due date,
     * leaving out completed ones when asked. It returns the inserted pairs. Each task must be a
     * GTasksTask in a list of a visible account.
     */
    public final List<TaskPair> expandSubtasks(List<CalendarItem> ces, boolean hideCompleted) {
        List<TaskPair> taskPairs = new ArrayList<>();

        for (int i = 0; i < ces.size(); i++) {
            CalendarItem ce = ces.get(i);
            if (!(ce instanceof TaskItem)) {
                continue;
            }
            TaskItem taskItem = (TaskItem) ce;

            GTasksList taskList = getTasksList(taskItem.getFkTasksList());
            int addAfter = i+1;

            List<GTasksTask> subtasks = taskList.getArrayWithChildrenOf((GTasksTask) taskItem);

            for (GTasksTask subtask: subtasks) {
                if (subtask.isHasDueDate()) {
                    continue;
                }
                if (hideCompleted && subtask.isCompleted()) {
                    continue;
                }

                // i moves forward with each insert, so inserted subtasks are not expanded again.
                // Example: [A,B] where A has undated a1 and dated a2 becomes [A,a1,B], with one
                // pair (A,a1).
                ces.add(addAfter, subtask);
                taskPairs.add(new TaskPair(taskItem, subtask));

                addAfter++;
                i++;
            }
        }

        return taskPairs;
    }

    public final void saveTask(GTasksTask task) {
        // The task is handed to its own list's account manager through the network service,
        // keeping its current list.
        database.getNetworkService().getAccountByPk(task.get_thistaskslist().getFkAccount()).get_tasksManager().moveTaskToList(task, task.get_thistaskslist());
    }

    public final void uploadCompletedTasks(TaskList taskList) {

        List<TaskUpdate> updates = new ArrayList<>();

        // Marks each completed task of the list as not completed, flags it for upload, saves it
        // and records a modify update with its due date.
        for (GTasksTask task: taskList.get_tasks()) {
            if (!task.isCompleted()) {
                continue;
            }
            task.setCompleted(false);
            task.setNeedsUpload(true);
            updates.add(new TaskUpdate(TaskUpdate.Type.MODIFY, task, task.getDueDateAsDate(database.getTimeZone())));

            Database.getInstance().save(task);
        }

        // Only GTasksList instances are uploaded and reported; for other list types the changes
        // stay saved locally.
        if (taskList instanceof GTasksList) {
            GTasksList gtasksList = (GTasksList) taskList;
            gtasksList.performUpload(new UiUtils(), new ConvertTranslations(), database.getTimeZone());
            new ConvertTranslations();
            onTasksUpdated(updates.toArray(new TaskUpdate[updates.size()]));
        }

    }

    public final void saveTaskList(GTasksList list) {
        // The list is stored first and then given to its account's manager to save.
        Database.getInstance().save(list);
        getAccountByPk(list.getFkAccount()).get_tasksManager().saveTaskList(list);
    }

    public final void deleteList(GTasksList list) {
        // After the account's manager deletes the list, listeners are notified with no filters.
        getAccountByPk(list.getFkAccount()).get_tasksManager().deleteTaskList(list);
        onEntriesUpdated();
    }

    public final void deleteTask(GTasksTask task) {
        // A soft delete: the task is flagged deleted and for upload, then saved through the
        // network service.
        task.setDeleted(true);
        task.setNeedsUpload(true);
        database.getNetworkService().saveTask(task);
    }

    /**
     * Finds the tasks that have a reminder on a specific date.
     *
     * @param date
     * @param includeCompleted
     * @return
     */
    public final List<GTasksTask> getRemindersForDate(Date date, boolean includeCompleted) {
        final GregorianCalendar dateCal = new GregorianCalendar();
        dateCal.setTime(date);
        final TimeZone timeZone = database.getTimeZone();

        final List<GTasksTask> tasks = new ArrayList<>();
        forEachVisibleTask((account, tasksList, taskItem) -> {
            List<Date> dates = taskItem.getReminders(timeZone, database, false, null);
            if (dates != null && dates.stream().anyMatch(d -> {

                // The 26-hour window is a cheap first check. The match itself is same day, month
                // and year in the default time zone. Example: a date of 10 March 00:00 and a
                // reminder at 23:30 that day differ by 23.5 hours and share the calendar date, so
                // the task matches.
                if (Math.abs(d.getTime() - dateCal.getTimeInMillis()) < 26 * 60 * 60 * 1000) {

                    GregorianCalendar taskCal = new GregorianCalendar();
                    taskCal.setTime(d);

                    if (dateCal.get(Calendar.DAY_OF_MONTH) == taskCal.get(Calendar.DAY_OF_MONTH) && dateCal.get(Calendar.MONTH) == taskCal.get(Calendar.MONTH) && dateCal.get(Calendar.YEAR) == taskCal.get(Calendar.YEAR)) {
                        return true;
                    }
                }

                return false;
            })) {
                // Completed tasks are skipped unless includeCompleted is set; a task with no
                // reminders never matches.
                if (!includeCompleted && taskItem.isCompleted()) {
                    return;
                }
                tasks.add((GTasksTask) taskItem);
            }
        });

        return tasks;
    }

    /**
     * Goes through the task lists of all visible accounts and gives the callback one task at a time.
     * @param consumer
     */
    public final void forEachVisibleTask(TaskProcessor consumer) {
        // The lists come from the network service, and lists whose account is missing or hidden
        // are skipped. Each list's tasks are copied first, so the callback may change the lists.
        for (TaskList tasksList : database.getNetworkService().getTaskLists()) {
            final TasksAccount account = database.getNetworkService().getAccountByPk(tasksList.getFkAccount());
            if (account == null || !account.isVisible()) {
                continue;
            }

            for (TaskItem taskItem : copyTasks(tasksList)) {
                consumer.processTask(account, tasksList, taskItem);
            }
        }
    }

    @NotNull
    private static List<GTasksTask> copyTasks(TaskList tasksList) {
        // Tries up to five copies 100 ms apart if the list is changed mid-copy. After the fifth
        // failure it returns the live list itself.
        int retry = 5;
        while (retry > 0) {
            retry--;
            try {
                return new ArrayList<>(tasksList.get_tasks());
            } catch (ConcurrentModificationException e) {
                Utils.sleepQuietly(100);
            }
        }
        return tasksList.get_tasks();
    }

    /**
     * Gathers the direct children only, by parent id, across all visible lists. A list is copied
     * once more if the first copy hits a concurrent change.
     */
    public final List<TaskItem> getChildTasks(final GTasksTask task) {
        final List<TaskItem> children = new ArrayList<>();
        for (TaskList tasksList : getTaskLists()) {
            try {
                collectChildren(task, tasksList, children);
            } catch (ConcurrentModificationException e) {
                collectChildren(task, tasksList, children);
            }
        }
        return children;
    }

    private static void collectChildren(GTasksTask task, TaskList tasksList, List<TaskItem> children) {
        for (TaskItem item : new ArrayList<>(tasksList.getTasks())) {
            // The parentId > 0 check keeps top-level tasks, whose parent id is 0, from matching a
            // task whose pk is 0.
            if (item.getParentId() > 0 && item.getParentId() == task.getPk()) {
                children.add(item);
            }
        }
    }

    @Nullable
    public final TasksAccount getAccountForTask(TaskItem task) {
        // Null when the task's list is not found among the visible accounts, or when its account
        // cannot be found.
        final GTasksList tasksList = getTasksList(task.getFkTasksList());
        if (tasksList != null) {
            return getAccountByPk(tasksList.getFkAccount());
        } else {
            return null;
        }
    }

    @Override
    public TaskList findTaskList(int fkTasksList) {
        return getTasksList(fkTasksList);
    }

    @Override
    public final void tasksChanged() {
        onTasksUpdated();
    }

    /** Adds the task list to the lists of its account. */
    public final void addTaskList(GTasksList list) {
        // The list's account must exist, since its manager is called without a null check.
        getAccountByPk(list.getFkAccount()).get_tasksManager().addTaskList(list);
    }

    /** Stores all task lists. */
    public final void saveTaskLists() {
        // Saves only the lists of visible accounts, in sorted order.
        for (TaskList list : getTaskLists()) {
            Database.getInstance().save(list);
        }
    }
}
