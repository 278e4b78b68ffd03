package com.prilelia.desktop.model.db;

import app.content.UiUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.TaskUpdate;
import com.prilelia.desktop.model.TaskUpdate.Type;
import com.prilelia.desktop.network.GoogleTasksManager;
import com.prilelia.desktop.network.TaskProcessor2;
import com.prilelia.desktop.network.TaskSyncManager;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.LoadListener;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.macos.MacCalendars;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

import unnamed.PrileLiaHelper;

/**
 * A tasks list has tasks.
 */
@Entity
public class GTasksList implements TaskList, PrimaryKeyed, LoadListener {

    /**
     * The primary key - required by hibernate.
     */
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


    /**
     * The name of the task list.
     */
    @Column(length=32000)
    private String name;

    /**
     * The name property.
     */
    @SuppressWarnings("unused")
    @Transient
    public final StringProperty _nameProperty = new SimpleStringProperty();

    /**
     * The identifier.
     */
    private String identifier;

    /**
     * TRUE, if the task list was deleted.
     */
    private boolean deleted;

    /**
     * TRUE -- if the task list was changed.
     */
    private boolean modified;

    /**
     * The sort position.
     */
    private int sortpos;

    /**
     * TRUE -- the tasks list is minimized.
     */
    private boolean minimized;

    /**
     * The primary key of the account.
     */
    private int fkAccount;

    /**
     * The color of the tasks list (if supported).
     */
    private int color = 0;

    /**
     * The color property.
     */
    @SuppressWarnings("unused")
    @Transient
    public final ObjectProperty<Color> _colorProperty = new SimpleObjectProperty<>(DialogUtils.toColor(0));

    private String updated;

    /**
     * The getctag value.
     */
    private String getctag;

    /**
     * All tasks in this task list.
     */
    @Transient
    private List<GTasksTask> _tasks = new ArrayList<GTasksTask>();

    /**
     * The reference to the manager.
     */
    @Transient
    private GoogleTasksManager _googleTasksManager;

    /**
     * The source identifier.
     */
    @Transient
    private String _ekSourceIdentifier;

    /**
     * The count of completed tasks on macOS.
     */
    private CompletableFuture<Integer> _cached_macOSCompletedCount;

    /**
     * Are completed tasks showing?
     */
    private boolean showCompleted;

    /**
     * The completed tasks on macOS.
     */
    private CompletableFuture<List<GTasksTask>> _completedMacOSTasks;

    /**
     * The constructor.
     * @param googleTasksManager The tasks manager.
     * @param fkAccount The account key.
     */
    public GTasksList(final GoogleTasksManager googleTasksManager, final int fkAccount) {
        super();
        _googleTasksManager = googleTasksManager;
        this.fkAccount = fkAccount;
    }

    /**
     * The empty constructor for Hibernate.
     */
    @SuppressWarnings("unused")
    public GTasksList() {
        super();
    }

    /**
     * Copies all attributes to this task list.
     * @param gTasksList The other GTasks list.
     */
    public void takeAttributesFrom(final GTasksList gTasksList) {
        // pk, identifier, account, getctag and the tasks are not copied.
        setColor(gTasksList.getColor());
        setDeleted(gTasksList.isDeleted());
        setMinimized(gTasksList.isMinimized());
        setModified(gTasksList.isModified());
        setName(gTasksList.getName());
        setSortpos(gTasksList.getSortpos());
        setUpdated(gTasksList.getUpdated());
    }

    /**
     * The constructor.
     * @param name The name of the task list.
     * @param identifier The identifier.
     * @param googleTasksManager The manager.
     */
    public GTasksList(final String name, final String identifier, final GoogleTasksManager googleTasksManager, final int fkAccount, final String updated) {
        super();
        setName(name);
        this.identifier = identifier;
        _googleTasksManager = googleTasksManager;
        this.fkAccount = fkAccount;
        this.updated = updated;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void addTasksToTop(final List<? extends TaskItem> tasks) {
        // The elements must be GTasksTask; the cast is unchecked. The chain is rebuilt afterwards,
        // which saves every shifted task.
        _tasks.addAll(0, (Collection<? extends GTasksTask>) tasks);
        fixPrevTaskConnections(true, true);
    }

    @Override
    public List<? extends TaskItem> getTasks() {
        return get_tasks();
    }


    /**
     * Sets a new name.
     * @param name The new name.
     */
    public void setName(final String name) {
        this.name = name;
        _nameProperty.set(name);
    }

    /**
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }
    /**
     * @param identifier the identifier to set
     */
    public void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }
    /**
     * @return the deleted
     */
    public boolean isDeleted() {
        return deleted;
    }
    @Override
    public void setDeleted(final boolean deleted) {
        this.deleted = deleted;
    }
    /**
     * @return the modified
     */
    public boolean isModified() {
        return modified;
    }
    /**
     * @param modified the modified to set
     */
    @Override
    public void setModified(final boolean modified) {
        this.modified = modified;
    }

    /**
     * Returns the sort position.
     * @return The sort position.
     */
    @Override
    public int getSortpos() {
        return sortpos;
    }

    /**
     * Sets the sort position.
     * @param sortpos The sort position.
     */
    @Override
    public void setSortpos(final int sortpos) {
        this.sortpos = sortpos;
    }

    /**
     * @return the ekSourceIdentifier
     */
    @SuppressWarnings("unused")
    public String get_ekSourceIdentifier() {
        return _ekSourceIdentifier;
    }

    /**
     * @param ekSourceIdentifier the ekSourceIdentifier to set
     */
    @SuppressWarnings("unused")
    public void set_ekSourceIdentifier(final String ekSourceIdentifier) {
        _ekSourceIdentifier = ekSourceIdentifier;
    }

    /**
     * Adds a new task to the end of a list.
     * @param newTask The new task.
     */
    public synchronized void addTask(final GTasksTask newTask) {
        // Both the current and the old list key are set to this list's pk. The prev chain is left
        // as it is.
        _tasks.add(newTask);
        newTask.setFkTasksList(getPk(), this);
        newTask.setOldfkTasksList(getPk());
    }

    /**
     * Returns the tasks.
     * @return The tasks.
     */
    @Override
    public List<GTasksTask> get_tasks() {
        return _tasks;
    }

    /**
     * Sets the tasks.
     * @param tasks The tasks.
     */
    public void set_tasks(final List<GTasksTask> tasks) {
        this._tasks = tasks;
    }

    @Override
    public boolean isMinimized() {
        return minimized;
    }

    /**
     * Sets minimization.
     * @param minimized The new minimization value.
     */
    public void setMinimized(final boolean minimized) {
        this.minimized = minimized;
    }

    /**
     * Returns the task with a given primary key or null if no task is found.
     * @param primaryKey The primary key.
     * @return The task.
     */
    public GTasksTask getTaskWithPk(final int primaryKey) {
        for (final GTasksTask task : get_tasks()) {
            if (task.getPk() == primaryKey) {
                return task;
            }
        }
        return null;
    }

    /**
     * Returns a task with a given identifier.
     * @param objectIdentifier The identifier.
     * @return The task or null.
     */
    public GTasksTask getTaskWithIdentifier(final String objectIdentifier) {
        for (final GTasksTask task : get_tasks()) {
            if (StringUtils.equals(task.getIdentifier(), objectIdentifier)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Sets whether the task is completed.
     * @param nnewCompleted The new completed flag.
     * @param canvasActions The canvas actions.
     * @param imageContainer The image container, if any.
     * @param calendarDataManager The calendar data manager.
     * @param reloadIfNeeded TRUE -- if the updates are to be announced and uploaded, FALSE -- if the entries are updated only.
     */
    public void setCompletedAndPerformUpload(final GTasksTask task, final boolean nnewCompleted, final UiUtils canvasActions, final ConvertTranslations imageContainer, final CalendarDataManager calendarDataManager, final boolean reloadIfNeeded) {
        // Does nothing when the flag is unchanged. Two updates are recorded, one before and one
        // after the change, because completing may move the due date through recurrence or the
        // tasksduedatecomp setting.
        if (task.isCompleted() != nnewCompleted) {
            final List<TaskFilter> _modifiedTasks = new ArrayList<TaskFilter>();
            PrileLiaHelper.logInfo("PrileLia", "Task save completed " + nnewCompleted + ": " + task.getName());
            _modifiedTasks.add(new TaskUpdate(Type.MODIFY, task, task.getDueDateAsDate(calendarDataManager.getTimeZone())));

            task.setCompletedAndCheckRecurrence(nnewCompleted, calendarDataManager);

            task.setNeedsUpload(true);
            if (task.isCompleted() && PropertyUtils.getBooleanPropertyOrDefault("tasksduedatecomp", false)) {
                task.setDueDateFromDate(calendarDataManager.getTodayStart(), false);
            }
            _modifiedTasks.add(new TaskUpdate(Type.MODIFY, task, task.getDueDateAsDate(calendarDataManager.getTimeZone())));
            calendarDataManager.getNetworkService().saveTask(task);

			iterateSubTasks(task, new TaskCompletionProcessor(this, nnewCompleted, _modifiedTasks, task, calendarDataManager));

            final TasksAccount account = calendarDataManager.getNetworkService().getAccountByPk(getFkAccount());
            // Completed reminders of a macOS account leave _tasks and join the completed list;
            // uncompleting reverses this. The completed list and count are adjusted only when that
            // list was already loaded. Calling complete on a finished future leaves its value as
            // it was; the change shows only because the same list object is edited in place.
            if (account.getAccountType() == TasksAccount.TasksAccountType.MACOS) {
                if (nnewCompleted) {
                    _tasks.remove(task);
                    if (_completedMacOSTasks != null && _completedMacOSTasks.isDone()) {
                        try {
                            final List<GTasksTask> completeList = _completedMacOSTasks.get();
                            completeList.add(task);
                            _completedMacOSTasks.complete(completeList);
                            addMacOSCompletedCount(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    _tasks.add(task);
                    if (_completedMacOSTasks != null && _completedMacOSTasks.isDone()) {
                        try {
                            final List<GTasksTask> completeList = _completedMacOSTasks.get();
                            completeList.remove(task);
                            _completedMacOSTasks.complete(completeList);
                            addMacOSCompletedCount(-1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The listener of the manager takes precedence, and the network service is the
            // fallback. An upload then runs, which does nothing without a manager.
            if (reloadIfNeeded) {
                if (_googleTasksManager != null) {
                    _googleTasksManager.getUpdateListener().onTasksUpdated(_modifiedTasks.toArray(new TaskUpdate[_modifiedTasks.size()]));
                } else {
                    calendarDataManager.getNetworkService().onTasksUpdated(_modifiedTasks.toArray(new TaskUpdate[_modifiedTasks.size()]));
                }
                performUpload(canvasActions, imageContainer, calendarDataManager.getTimeZone());
            }
        }
    }

    /**
     * A null count means it was never requested, so there is nothing to adjust. Otherwise the
     * future is replaced by a new finished one; get() blocks until the old count is known.
     */
    private void addMacOSCompletedCount(final int i) throws InterruptedException, ExecutionException {
        if (_cached_macOSCompletedCount != null) {
            final CompletableFuture<Integer> integerCompletableFuture = new CompletableFuture<>();
            integerCompletableFuture.complete(_cached_macOSCompletedCount.get() + i);
            _cached_macOSCompletedCount = integerCompletableFuture;
        }
    }

    /**
     * Uploads all tasks list objects.
     * @param canvasActions The canvas actions.
     * @param imageContainer The image container (if any).
     * @param calendarDataManager The time zone.
     */
    public void performUpload(final UiUtils canvasActions, final ConvertTranslations imageContainer, final TimeZone calendarDataManager) {
        if (_googleTasksManager != null) {
            _googleTasksManager.syncAll(canvasActions, imageContainer, calendarDataManager);
        }
    }

    /**
     * Iterates over all subtasks of a tasks.
     * @param task The parent.
     * @param taskProcessor The task processor.
     */
    private void iterateSubTasks(final GTasksTask task, final TaskProcessor2 taskProcessor) {
        iterateSubTasks(task, taskProcessor, new HashSet<>());
    }

    /**
     * Iterates over all subtasks of a tasks.
     * @param task The parent.
     * @param taskProcessor The task processor.
     * @param done The set with tasks that were processed.
     */
    private void iterateSubTasks(final GTasksTask task, final TaskProcessor2 taskProcessor, final Set<Integer> done) {
        // Tasks with a pk of 0 or below never collect subtasks. The done set stops repeated
        // descent through a parent cycle. Process still runs before that check.
        final int pk = task.getPk();
        if (pk > 0) {
            for (final GTasksTask subtask : get_tasks()) {
                if (subtask.getParentId() == pk) {
                    taskProcessor.process(subtask);
                    if (!done.contains(subtask.getPk())) {
                        done.add(subtask.getPk());
                        iterateSubTasks(subtask, taskProcessor, done);
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the task object with the given pk index. Goes through the list of tasks. (Use
     * {@link #getTaskWithPk(int)} if you just want the task for a pk value.)
     * @param primaryKey The primary key.
     * @return the index of the task or -1 if the object could not be found
     */
    public int indexOfTaskObjectWithPk(final int primaryKey) {
        final List<GTasksTask> tasks = get_tasks();
        final int count = tasks.size();
        for (int i = 0; i < count; i++) {
            final GTasksTask sTask = tasks.get(i);
            if (sTask.getPk() == primaryKey) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the google tasks manager
     */
    public GoogleTasksManager get_googleTasksManager() {
        return _googleTasksManager;
    }

    /**
     * @param googleTasksManager the google tasks manager to set
     */
    public void set_googleTasksManager(final GoogleTasksManager googleTasksManager) {
        this._googleTasksManager = googleTasksManager;
    }

    @Override
    public List<GTasksTask> getArrayWithChildrenOf(final GTasksTask task) {
        final List<GTasksTask> subtaskArray = new ArrayList<GTasksTask>();
        iterateSubTasks(task, new TaskListCollector(this, subtaskArray));
        return subtaskArray;
    }

    /**
     * Deletes the tasks from the calendar.
     * @param gtasks The tasks to delete.
     */
    public void deleteTasks(final List<GTasksTask> gtasks) {
        // Each task is flagged and saved before it leaves the list, and the remaining tasks are
        // then rechained.
        for (final GTasksTask task : gtasks) {
            task.setDeleted(true);
            task.setNeedsUpload(true);
            Database.getInstance().save(task);
        }
        get_tasks().removeAll(gtasks);
        fixPrevTaskConnections(true, true);
    }
    /**
     * Removes the tasks from this task list without marking them as deleted.
     * @param gtasks The tasks to remove.
     */
    public void removeAllTasksWithoutNeedsUpload(final List<GTasksTask> gtasks) {
        get_tasks().removeAll(gtasks);
        // Upload marking follows the manager's localOnly flag, so a manager must be set.
        fixPrevTaskConnections(!_googleTasksManager.localOnly, true);
    }

    /**
     * Fixes prev task connections.
     */
    public void fixPrevTaskConnections(final boolean setNeedsUpload, final boolean save) {
        // Rewrites the chain so that each task's prev key is the pk of the task before it, and the
        // first task's prev key is 0. Only tasks whose list key or prev key differ are touched,
        // marked for upload and saved.
        int prevId = 0;
        synchronized (get_tasks()) {
            for (final GTasksTask task : get_tasks()) {
                if (task.getFkTasksList() != getPk() || task.getPrevTaskPk() != prevId) {
                    task.setFkTasksList(getPk(), this);
                    // The old prev key must be recorded before it is overwritten.
                    task.setOldPrevTaskPk(task.getPrevTaskPk());
                    task.setPrevTaskPk(prevId);
                    if (setNeedsUpload) {
                        task.setNeedsUpload(true);
                    }
                    if (save) {
                        Database.getInstance().save(task);
                    }
                }
                prevId = task.getPk();
            }
        }
    }

    /**
     * Adds the tasks after a given task.
     * @param afterTask The task after wich the new tasks are added to the list.
     * @param taskList The task list with the tasks to add.
     */
    public void addTasksAfterTask(final TaskItem afterTask, final List<GTasksTask> taskList) {
        synchronized (get_tasks()) {
            // If afterTask is not in the list, the index -1 plus 1 gives 0, so the tasks go to the
            // top.
            get_tasks().addAll(indexOfTaskObjectWithPk(afterTask.getPk()) + 1, taskList);
            fixPrevTaskConnections(true, true);
        }
    }

    /**
     * Rebuilds the task order from the prevTaskPk chain, where a prev key of 0 marks the head.
     * Each task is indexed by its prev key, so if two tasks share a prev key, only the later one
     * stays in the map.
     */
    public synchronized void orderTasksAccordingToPrevIds() {
        final Map<Integer, GTasksTask> prevIdToTaskMap = new HashMap<Integer, GTasksTask>();
        final List<GTasksTask> tasks = new ArrayList<GTasksTask>(get_tasks());
        final int listLength = tasks.size();
        for (final GTasksTask task : tasks) {
            if (prevIdToTaskMap.containsKey(task.getPrevTaskPk()) && task.getPrevTaskPk() != 0) {
                System.out.println("Error");
            }
            task.setFkTasksList(getPk(), this);
            prevIdToTaskMap.put(task.getPrevTaskPk(), task);
        }

        // Example: A(pk 1, prev 0), B(pk 2, prev 1), C(pk 3, prev 9). The first walk yields A, B.
        // C's prev 9 is not among the remaining keys, so C gets prev 2, is saved and is appended.
        final List<GTasksTask> order = new ArrayList<GTasksTask>();

        GTasksTask firstObject = prevIdToTaskMap.get(0);
        while (firstObject != null) {
            order.add(firstObject);
            firstObject = prevIdToTaskMap.get(firstObject.getPk());
        }

        // Each round picks a leftover task whose prev is 0 or points outside the leftovers and
        // attaches its whole chain after the current tail. If no such task exists, the loop stops,
        // and only the tasks already placed end up in _tasks.
        while (order.size() < listLength) {
            tasks.removeAll(order);

            final Set<Integer> keys = new HashSet<Integer>();
            for (final GTasksTask time : tasks) {
                keys.add(time.getPk());
            }
            boolean success = false;
            for (GTasksTask time : tasks) {
                if (time.getPrevTaskPk() == 0 || !keys.contains(time.getPrevTaskPk())) {
                    success = true;
                    if (order.size() > 0) {
                        // The new head is relinked to the current tail, so the chain stays
                        // unbroken after the repair.
                        time.setPrevTaskPk(order.get(order.size() - 1).getPk());
                    } else {
                        time.setPrevTaskPk(0);
                    }
                    Database.getInstance().save(time);
                    while (time != null) {
                        order.add(time);
                        time = prevIdToTaskMap.get(time.getPk());
                    }
                    break;
                }
            }
            if (!success) {
                PrileLiaHelper.printInfo("Tasklist inconsistency problem");
                break;
            }
        }
        _tasks = order;
    }

    /**
     * Removes all deleted tasks and fixes the order connections.
     */
    public synchronized void removeDeleted() {
        for (final Iterator<GTasksTask> taskIterator = _tasks.iterator(); taskIterator.hasNext(); ) {
            final GTasksTask aTask = taskIterator.next();
            if (aTask.isDeleted()) {
                taskIterator.remove();
            }
        }
        fixPrevTaskConnections(true, true);
    }

    /**
     * Notifies the task list about a change in a due date.
     * @param task The task.
     */
    public void dueDateModified(final GTasksTask task) {
        if (_googleTasksManager != null) {
            /** The data manager. */
            final GoogleTasksManager googleTasksManager = _googleTasksManager;
            // Only clears the manager's tasksByDate; without a manager nothing happens.
            googleTasksManager.tasksByDate = null;
        }
    }

    /**
     * @return the fkAccount
     */
    @Override
    public int getFkAccount() {
        return fkAccount;
    }

    /**
     * @param fkAccount the fkAccount to set
     */
    public void setFkAccount(final int fkAccount) {
        this.fkAccount = fkAccount;
    }

    /**
     * @return the color
     */
    @Override
    public int getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    @Override
    public void setColor(final int color) {
        this.color = color;
        _colorProperty.set(DialogUtils.toColor(color));
    }

    /**
     * @return the updated
     */
    public String getUpdated() {
        return updated;
    }

    /**
     * @param updated the updated to set
     */
    public void setUpdated(final String updated) {
        this.updated = updated;
    }

    /**
     * @return the getctag
     */
    public String getGetctag() {
        return getctag;
    }

    /**
     * @param getctag the getctag to set
     */
    public void setGetctag(final String getctag) {
        this.getctag = getctag;
    }

    /**
     * Deletes the tasks from the calendar.
     * @param gtasks The tasks to delete.
     * @param executorService The task sync manager.
     */
    @Override
    public void deleteTasks(final List<GTasksTask> gtasks, final TaskSyncManager executorService) {
        for (final GTasksTask task : gtasks) {
            task.setDeleted(true);
            task.setNeedsUpload(true);
            executorService.saveTask(task);
        }
        get_tasks().removeAll(gtasks);
        fixPrevTaskConnections(true, true);
    }

    /**
     * Removes all tasks with the given PK locally from the task list.
     * @param tasks The list of all tasks.
     */
    @Override
    public void removeAllTasks(final List<GTasksTask> tasks) {
        // Tasks match by pk when it is positive and otherwise by identity, because unsaved tasks
        // all share a pk of 0. The prev chain is not repaired here.
        synchronized (_tasks) {
            for (final Iterator<GTasksTask> taskIterator = _tasks.iterator(); taskIterator.hasNext(); ) {
                final GTasksTask aTask = taskIterator.next();
                for (final GTasksTask task : tasks) {
                    if ((aTask.getPk() > 0 && aTask.getPk() == task.getPk()) || aTask == task) {
                        taskIterator.remove();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getNumberOfUncompletedTasks() {
        int count = 0;
        // Counts over a copy, so changes to the list during the count do not disturb the loop.
        for (final GTasksTask task : new ArrayList<>(get_tasks())) {
            if (!task.isCompleted()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Future<Integer> get_macOSCompletedCount() {
        // Created once and filled by the native reminder count on the thread pool. A failure
        // completes the future exceptionally, and later calls return the same future rather than
        // retrying.
        if (_cached_macOSCompletedCount == null) {
            _cached_macOSCompletedCount = new CompletableFuture<>();
            CalendarDataManager.threadPool.submit(() -> {
                try {
                    MacCalendars macCalendars = MacCalendars.getInstance();
                    return _cached_macOSCompletedCount.complete(macCalendars.getNativeLibrary().getCompletedEkRemindersCount(Pointer.nativeValue(macCalendars.eventStore.getPeer()), getIdentifier()));
                } catch (Throwable t) {
                    return _cached_macOSCompletedCount.completeExceptionally(t);
                }
            });
        }
        return _cached_macOSCompletedCount;
    }

    /**
     * @param taskList An object to compare.
     * @return True if they are the same.
     */
    public boolean isSameAs(final GTasksList taskList) {
        // Equal when both have the same non-blank identifier, or when both share a positive pk. &&
        // binds tighter than ||, so the blank check only guards the identifier test.
        if (!StringUtils.isBlank(identifier) && StringUtils.equals(identifier, taskList.identifier) || (pk > 0 && pk == taskList.getPk())) {
            return true;
        }
        return false;
    }

    /**
     * Will be called after object instance has been read from the database.
     * Specifically useful when beans need further instance setup like interface initialization.
     */
    @Override
    public void hasLoaded() {
        // Hibernate fills the fields directly, so name and color are set again here to fill the
        // transient JavaFX properties.
        setName(name);
        setColor(color);
    }

    /**
     * Without aftertask, the new task goes straight after pretask. Otherwise the scan starts at
     * aftertask and tracks the parent ids seen. The new task is inserted before the first item
     * that starts a level not nested below them, that is, after aftertask's subtree, or at the end
     * of the list.
     */
    public void addTaskOnSameLevelAfter(GTasksTask newtask, GTasksTask aftertask, final GTasksTask pretask) {
        if (aftertask == null) {
            addTasksAfterTask(pretask, Collections
                    .singletonList(newtask));
            return;
        }
        List<? extends TaskItem> tasks = getTasks();
        TaskItem lastItem = null;
        Set<Integer> level = new HashSet<>();
        for (int i = tasks.indexOf(aftertask); i < tasks.size(); ++i) {
            TaskItem item = tasks.get(i);
            if (level.contains(item.getParentId())) {
                // Probably continuing...
                if (item.getParentId() == lastItem.getPk() || item.getParentId() == lastItem.getParentId()) {
                    // OK, continuing.
                } else {
                    level.remove(lastItem.getParentId());
                }
            } else {
                if (lastItem == null) {
                    // Nothing to do.
                } else if (item.getParentId() == lastItem.getPk()) {
                    // Also nothing to do.
                } else {
                    // This item.getParentId() is a new level.
                    addTasksAfterTask(lastItem, Collections
                            .singletonList(newtask));
                    return;
                }
                level.add(item.getParentId());
            }
            lastItem = item;
        }
        addTasksAfterTask(lastItem, Collections
                .singletonList(newtask));
        return;
    }

    @Override
    public boolean isShowCompleted() {
        return showCompleted;
    }

    @Override
    public void setShowCompleted(final boolean showCompleted) {
        this.showCompleted = showCompleted;
    }

    @Override
    @SuppressWarnings("unused")
    public Future<List<GTasksTask>> get_completedMacOSTasks() {
        if (_completedMacOSTasks != null) {
            // When no completed list was set, an empty immutable list is returned, and that list
            // must not be edited.
            return _completedMacOSTasks;
        }
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    @SuppressWarnings("unused")
    public void set_completedMacOSTasks(CompletableFuture<List<GTasksTask>> completedMacOSTasks) {
        this._completedMacOSTasks = completedMacOSTasks;
    }
}
