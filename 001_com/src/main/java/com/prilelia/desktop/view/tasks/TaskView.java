/*
 * Shows task lists as a vertical stack of rows and lets the user reorder tasks by drag and drop.
 * reloadTaskData rebuilds every row from the sync service, either as one merged sorted list or per
 * list with a header, the open tasks and a trailing blank row for adding a task. The rebuild is
 * deferred while a drag target is set or while an editing row suppresses refresh, and
 * isEditingSuppressRefresh replays it. Completed tasks are fetched on a background thread and
 * inserted on the FX thread in place of a loading placeholder. Drag-over handlers choose a target
 * row, a drop position and an indent, and draw a marker in an overlay; the drop handler then
 * passes the move to the sync service.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.controller.EditTaskListController;
import com.prilelia.desktop.controller.TaskSortOrderController;
import com.prilelia.desktop.foundation.Debouncer;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.TaskDragData;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.TaskSyncManager;
import com.prilelia.desktop.network.tasks.TaskUtils;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.ReorderableListView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToolBar;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;
import javafx.stage.Stage;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Main Task view page.
 */
public class TaskView extends DefaultCalendarView implements TaskEditListener {
    /**
     * This is the scroll pane that contains the TaskListEntries
     */
    public ScrollPane scrollPane;

    /**
     * This is a hint that indicates that no task lists are configured
     */
    public StackPane stackPaneEmptyHint;
    /**
     * Callback to reload the data on changes
     */
    private final Redrawable reloadCallback = this::reloadTaskData;
    /**
     * The entry where the drag target is
     */
    private TaskListEntry dragTargetEntry;
    /**
     * Indent level if the target is a place between two tasks
     */
    private int dropIndent;
    /**
     * Resource bundle
     */
    private ResourceBundle resourceBundle;

    /**
     * View type property
     */
    ObjectProperty<TaskUtils.ViewType> viewTypeProperty = PropertyUtils.enumPreference(TaskUtils.ViewType.values(), "tasksviewtype", PropertyUtils.TASKS_VIEW_TYPE_DEFAULT);
    /**
     * Whether the lists are shown separately with headers (otherwise as one combined list)
     */
    private BooleanProperty showAllListsProperty = PropertyUtils.booleanPreference("tasksviewalllists", false, true);

    /**
     * This VBox contains the entries
     */
    final VBox entriesBox;
    /**
     * This is where a new task is currently in edit. Allows to automatically create a new task when
     * the current task is complete
     */
    private GTasksList editingList;
    /**
     * Suppresses the refresh.
     */
    private boolean suppressRefresh;
    /**
     * A reload was requested while the refresh was suppressed.
     */
    private boolean reloadPending;
    /**
     * Layout context, needed when re-loading the data.
     */
    LayoutContext layoutContext;
    /**
     * This is the overlay that is drawn over the entriesBox to draw dragging logic over the tasks.
     * Is on top of the entriesBox in a StackPane
     */
    private AnchorPane dragOverlay;
    /**
     * Shapes in the dragOverlay. Used for deleting them on the next mouse move
     */
    private List<Shape> dragOverlayShapes = new ArrayList<>();

    /**
     * Debouncer (prevents too many updates)
     */
    Debouncer debouncer = new Debouncer(1000, false, true);

    /**
     * A stage with the managed lists
     */
    private Stage manageListsStage;

    /**
     * scrollPane is used right after the super call and is never assigned in this class, so it
     * must already be non-null when the superclass constructor returns.
     */
    public TaskView(LayoutContext layoutContext) {
        super(layoutContext.bundle, null);
        this.layoutContext = layoutContext;
        resourceBundle = layoutContext.bundle;
        getStyleClass().add("taskview");
        entriesBox = new VBox();
        StackPane centerStackPane = new StackPane();
        dragOverlay = new AnchorPane();
        // The overlay is stacked above entriesBox so drop lines draw over the rows; disabling it
        // keeps it from taking the mouse events meant for the rows below.
        dragOverlay.setDisable(true);
        centerStackPane.getChildren().add(entriesBox);
        centerStackPane.getChildren().add(dragOverlay);
        scrollPane.setFitToWidth(true);
        scrollPane.setContent(centerStackPane);
        // Changing either view option rebuilds at once, unless reloadTaskData defers the rebuild.
        showAllListsProperty.addListener((observable, oldValue, newValue) -> reloadTaskData());
        viewTypeProperty.addListener((observable, oldValue, newValue) -> reloadTaskData());
        // Register the options that should trigger a reload of the data
        PropertyUtils.registerRedrawableForKeys(reloadCallback,
                "taskshidecompleted",
                "tasksshownotestasklist",
                "taskslistcoloruseforfont",
                "tasksfont",
                "tasksshowcollapsebuttons",
                "tasksnotesfont",
                "tasksmaccomabun",
                "taskshidefuture",
                "taskslinksnotes"
        );
    }

    @Override
    public final String getXMLFilename() {
        // Classpath resource path of the layout for this view.
        return "/com/prilelia/desktop/controller/taskview.fxml";
    }

    /**
     * The filter-based reload does nothing here; rows are rebuilt only through reloadTaskData.
     */
    @Override
    public void reloadData(TaskFilter... extraFilters) {
        // Do nothing
    }

    /**
     * Fills the data
     */
    public void reloadTaskData() {
        // While a drag target row is set or editing has suppressed refresh, only a flag is
        // recorded. isEditingSuppressRefresh(false) replays the pending rebuild.
        if (dragTargetEntry != null || suppressRefresh) {
            reloadPending = true;
        } else {
            // Only TaskListEntry rows get setTaskViewEditMode(null) before they are discarded;
            // headers and placeholders are skipped.
            for (Node node : entriesBox.getChildren()) {
                if (node instanceof TaskListEntry) {
                    TaskListEntry taskListEntry = (TaskListEntry) node;
                    taskListEntry.setTaskViewEditMode(null);
                }
            }
            // Every child is removed, including headers, loading placeholders and blank new-task
            // rows.
            entriesBox.getChildren().setAll(new ArrayList<>());
            // These preferences are read once per rebuild so that every entry built below shares
            // the same settings; the second argument is the default used when the key is unset.
            boolean showNotes = PropertyUtils.getBooleanPropertyOrDefault("tasksshownotestasklist", true);
            boolean tasksListColorUsedForFont = PropertyUtils.getBooleanPropertyOrDefault("taskslistcoloruseforfont", false);
            boolean hideFuture = PropertyUtils.getBooleanPropertyOrDefault("taskshidefuture", false);

            // When the show-all-lists option is off, tasks from all lists are merged into one
            // sorted list with no headers and no blank new-task rows.
            if (!showAllListsProperty.get()) {
                // Create a combined list
                List<TaskItem> combinedList = new ArrayList<>();
                // A list contributes only if it is not minimized and its account is visible. The
                // tasks are copied as they are, and hiding of completed and future tasks is left
                // to sortTasks.
                for (TaskList taskList : calendarData.getNetworkService().getTaskLists()) {
                    if (!isListMinimized(taskList)) {
                        TasksAccount tasksAccount = calendarData.getNetworkService().getAccountByPk(taskList.getFkAccount());
                        if (tasksAccount.isVisible()) {
                            for (TaskItem task : taskList.get_tasks()) {
                                combinedList.add(task);
                            }
                        }
                    }
                }

                TaskUtils.ViewType viewType = viewTypeProperty.get();
                // The list is sorted in place by the chosen view type. The hide-completed and
                // hide-future flags are passed so the sort step can drop those tasks.
                TaskUtils.sortTasks(combinedList, viewType, calendarData, PropertyUtils.getBooleanPropertyOrDefault("taskshidecompleted", false), hideFuture);
                for (TaskItem task : combinedList) {
                    // In merged mode each entry gets its own new LayoutContext, while grouped mode
                    // shares one per list. Indentation follows the view type.
                    TaskListEntry newEntry = new TaskListEntry(task
                            , false
                            , new LayoutContext(resourceBundle, calendarData, calendarActionsManager)
                            , null
                            , showNotes
                            , true
                            , tasksListColorUsedForFont
                            , viewType.isIndentTasks()
                            , 0
                            , layoutContext.database.getNetworkService().getAccountForTask(task), true);
                    entriesBox.getChildren().add(newEntry);
                }

            } else {
                // Grouped mode: each list whose account is visible always gets a header, even when
                // it is minimized. The size()==0 argument is true only for the first header added.
                TaskUtils.ViewType viewType = viewTypeProperty.get();
                for (TaskList taskList : calendarData.getNetworkService().getTaskLists()) {
                    TasksAccount tasksAccount = calendarData.getNetworkService().getAccountByPk(taskList.getFkAccount());
                    if (tasksAccount.isVisible()) {
                        entriesBox.getChildren()
                                .add(new TaskListHeader(taskList,
                                        calendarActionsManager,
                                        resourceBundle,
                                        calendarData,
                                        entriesBox.getChildren().size() == 0, layoutContext,
                                        new TaskListFilterFunction(this),
                                        createHeaderCallback()));

                        // A minimized list shows only its header.
                        if (!isListMinimized(taskList)) {
                            // This option decides where the completed-tasks placeholder goes. When
                            // true it comes before the open tasks, and when false it comes after
                            // them, just above the blank new-task row.
                            boolean macOSStyle = PropertyUtils.getBooleanPropertyOrDefault("tasksmaccomabun", true);
                            HBox completedLoadingBox = null;
                            // The placeholder is built only for lists that show completed tasks.
                            // Its non-null value later also triggers the background load.
                            if (taskList.isShowCompleted()) {
                                ProgressIndicator progressIndicator = new ProgressIndicator();
                                progressIndicator.setMaxWidth(20);
                                progressIndicator.setMaxHeight(20);
                                HBox.setMargin(progressIndicator, new Insets(4));
                                Label label = new Label(resourceBundle.getString("loadingcompletedtasks"));
                                completedLoadingBox = new HBox(5, progressIndicator, label);
                                HBox.setHgrow(label, Priority.ALWAYS);
                                completedLoadingBox.setAlignment(Pos.CENTER_LEFT);
                                if (macOSStyle) {
                                    entriesBox.getChildren().add(completedLoadingBox);
                                }
                            }

                            // Deleted tasks are filtered out. The result is then copied into an
                            // ArrayList because Collectors.toList does not promise a mutable list,
                            // and both sortTasks and iterator.remove below change it.
                            List<TaskItem> tasks = taskList.get_tasks().stream().filter(item -> {
                                return !item.isDeleted();
                            }).collect(Collectors.toList());
                            tasks = new ArrayList<>(tasks);
                            TaskUtils.sortTasks(tasks, viewTypeProperty.get(), calendarData, PropertyUtils.getBooleanPropertyOrDefault("taskshidecompleted", false), hideFuture);
                            // One context is shared by all entries of this list and by its blank
                            // new-task row.
                            LayoutContext entryContext = new LayoutContext(resourceBundle, calendarData, calendarActionsManager);

                            // Remove the subtasks of collapsed tasks
                            for(Iterator<TaskItem> iterator = tasks.iterator(); iterator.hasNext();) {
                                TaskItem task = iterator.next();
                                // The loop walks forward from a collapsed task and removes each
                                // following task whose parent is inside the collapsed subtree. The
                                // first task outside the subtree is kept and becomes the new
                                // current task. The while re-checks that task, so a collapsed
                                // sibling also hides its own subtree.
                                while (task.isCollapsed()) {
                                    // The set collects every visited pk, so grandchildren match
                                    // through their parent. Example: A(pk1, collapsed), B(parent
                                    // 1), C(parent 2), D(parent 0). B and C are removed, D is kept
                                    // and checked next.
                                    Set<Integer> tasksToRemove = new HashSet<>();
                                    tasksToRemove.add(task.getPk());
                                    while(iterator.hasNext()) {
                                        TaskItem taskToRemove = iterator.next();
                                        tasksToRemove.add(taskToRemove.getPk());
                                        if (!tasksToRemove.contains(taskToRemove.getParentId())) {
                                            task = taskToRemove;
                                            break;
                                        } else {
                                            iterator.remove();
                                        }
                                    }
                                    // Once the list is exhausted the loop must stop. Without this,
                                    // a collapsed last task would keep the while loop spinning
                                    // forever.
                                    if (!iterator.hasNext()) {
                                        break;
                                    }
                                }
                            }

                            // Adds one entry for each remaining task, in sorted order.
                            for (TaskItem task : tasks) {
                                TaskListEntry newEntry = new TaskListEntry(task
                                        , false
                                        , entryContext
                                        , null
                                        , showNotes
                                        , true
                                        , tasksListColorUsedForFont
                                        , viewType.isIndentTasks()
                                        , 0
                                        , entryContext.database.getNetworkService().getAccountForTask(task), true);
                                entriesBox.getChildren().add(newEntry);
                            }

                            // Load the completed tasks in a background thread
                            if (completedLoadingBox != null) {
                                // In the non-macOS layout the placeholder goes after the open
                                // tasks.
                                if (!macOSStyle) {
                                    entriesBox.getChildren().add(completedLoadingBox);
                                }
                                // Effectively final copy so the lambdas below can capture it.
                                final HBox completedLoadingBox1 = completedLoadingBox;
                                // The completed tasks are fetched on a separate thread, so
                                // whatever work get() does stays off the FX thread. Only the
                                // scene-graph changes are posted back with runLater.
                                new Thread(() -> {
                                    try {
                                        List<TaskItem> allTasks = new ArrayList<>(taskList.get_completedMacOSTasks().get());
                                        // Sorted with hide-completed and hide-future both off,
                                        // since these rows are exactly the completed tasks.
                                        TaskUtils.sortTasks(allTasks, viewTypeProperty.get(), calendarData, false, false);
                                        Platform.runLater(() -> {
                                            // If a rebuild has already removed the placeholder,
                                            // indexOf returns -1 and the position becomes 0. The
                                            // insert is then skipped, so stale rows never appear.
                                            int insertionPosition = entriesBox.getChildren().indexOf(completedLoadingBox1) + 1;
                                            if (insertionPosition > 0) {
                                                for (TaskItem task : allTasks) {
                                                    entriesBox.getChildren().add(insertionPosition,
                                                            new TaskListEntry(task
                                                                    , false
                                                                    , layoutContext
                                                                    , null
                                                                    , showNotes
                                                                    , true
                                                                    , tasksListColorUsedForFont
                                                                    , viewType.isIndentTasks()
                                                                    , 0
                                                                    , layoutContext.database.getNetworkService().getAccountForTask(task), true));
                                                    // Advancing the position after each insert keeps the
                                                    // completed tasks in their sorted order below the
                                                    // placeholder.
                                                    insertionPosition++;
                                                }
                                            }
                                            // The placeholder is removed once its rows are
                                            // inserted. If it is already gone, the remove changes
                                            // nothing.
                                            entriesBox.getChildren().remove(completedLoadingBox1);
                                        });

                                    } catch (Exception e) {
                                        // On failure the placeholder stays, and its spinner and
                                        // label are replaced by the exception message.
                                        e.printStackTrace();
                                        Platform.runLater(() -> completedLoadingBox1.getChildren().setAll(new Label(e.getLocalizedMessage())));
                                    }
                                }).start();
                            }

                            // Entry for adding a new task
                            TaskListEntry newEntry = createNewTaskEntry(taskList, entryContext);
                            // Each expanded list ends with a blank entry for typing a new task.
                            entriesBox.getChildren().add(newEntry);
                        }
                    }
                }
            }

            // Setup the drag and drop
            setOnDragOver(event -> {

                // Data is dragged over the target
                event.acceptTransferModes(TransferMode.ANY);
                // Converts the viewport y into a content y. vvalue (0..1) times the scrollable
                // extent gives the hidden top part. Example: vvalue 0.5, content 1000, viewport
                // 400 gives 300, so an event at y 100 hits content y 400.
                double scrollPosition = this.scrollPane.getVvalue() * (this.entriesBox.getHeight() - scrollPane.getHeight());

                // Find the child at the position of the event
                Node nodeAtPosition = Utils.findChildAt(entriesBox, event.getX(), event.getY() + scrollPosition);

                // Only task rows are drop targets. Over a header or placeholder the previous
                // marker and target are left unchanged.
                if (nodeAtPosition instanceof TaskListEntry) {
                    // Clearing first removes the last marker and resets dragTargetEntry before the
                    // new state is drawn.
                    clearDragOverVisualization();
                    TaskListEntry taskListEntry = (TaskListEntry) nodeAtPosition;
                    // The source is null when the drag did not start from a row of this view, for
                    // example a dragged preview.
                    Object gestureSource = event.getGestureSource();
                    TaskListEntry dragSourceEntry = null;
                    if (gestureSource instanceof TaskListEntry) {
                        dragSourceEntry = (TaskListEntry) gestureSource;
                    }
                    // The x offset left of the task text is subtracted so that each 24 px to the
                    // right selects one more indent level. Example: x 200 gives 75, which
                    // computeIndentLevel turns into level 3.
                    double dragIndentOffset = event.getX()-35-28-62;
                    // Picks the drop zone. The top 8 px, and any hover over the dragged row
                    // itself, mean "above"; the middle means "as subtask"; the bottom 8 px mean
                    // "below". Example: a row at y 100, 40 px high: 105 is above, 120 is subtask,
                    // 135 is below.
                    if (event.getY() + scrollPosition > nodeAtPosition.getLayoutY() + 8 && taskListEntry != dragSourceEntry) {
                        if (event.getY() + scrollPosition < nodeAtPosition.getLayoutY() + ((TaskListEntry) nodeAtPosition).getHeight() - 8) {

                            // No drop line is drawn and dropIndent is not updated here; the drop
                            // handler uses the target's indent plus one.
                            taskListEntry.setDragOverVisualization(TaskListEntry.DragOverVisualizationType.AS_SUBTASK);

                        } else {
                            // Mouse is near the bottom edge of the row
                            taskListEntry.setDragOverVisualization(TaskListEntry.DragOverVisualizationType.BELOW_TASK);
                            TaskListEntry lowestRelevantEntry = taskListEntry;

                            if (taskListEntry == dragSourceEntry) {
                                // Keep the indent of the drag source
                                dropIndent = lowestRelevantEntry.getTask().getIndent();
                            } else {
                                // The row below the drop line limits the indent from above. If
                                // that row is the dragged task, the search skips past it with
                                // findEntryAtIndent for a row at or above its indent.
                                TaskListEntry highestRelevantEntry = null;
                                int nextIndex = this.entriesBox.getChildren().indexOf(lowestRelevantEntry) + 1;
                                Node nextNode = nextIndex < this.entriesBox.getChildren().size() ? this.entriesBox.getChildren().get(nextIndex) : null;
                                if (nextNode instanceof TaskListEntry) {
                                    highestRelevantEntry = (TaskListEntry) nextNode;
                                    if (highestRelevantEntry == dragSourceEntry) {
                                        // If it's the drag source, we take the entry after the drag source
                                        highestRelevantEntry = findEntryAtIndent(this.entriesBox.getChildren().indexOf(lowestRelevantEntry) + 2, highestRelevantEntry.getTask().getIndent());
                                    }
                                }
                                // The line sits at the bottom edge of the hovered row.
                                double yPosition = nodeAtPosition.getLayoutY() + ((TaskListEntry) nodeAtPosition).getHeight();
                                // If no task row follows (end of list or a header), the indent
                                // falls back to 0.
                                this.dropIndent = (highestRelevantEntry != null) ? computeIndentLevel(dragIndentOffset, lowestRelevantEntry.getTask().getIndent(), highestRelevantEntry.getTask().getIndent()) : 0;
                                // Each indent level is 24 px, which matches the divisor in
                                // computeIndentLevel.
                                drawDropLine(this.dropIndent * 24, yPosition);
                            }
                        }
                    } else {
                        // Mouse is near the top edge of the row or over the drag source
                        taskListEntry.setDragOverVisualization(TaskListEntry.DragOverVisualizationType.ABOVE_TASK);
                        // For "above", the hovered row is the upper bound and the previous row, if
                        // it is a task, is the lower bound.
                        TaskListEntry highestRelevantEntry = taskListEntry;
                        TaskListEntry lowestRelevantEntry = null;
                        int previousIndex = this.entriesBox.getChildren().indexOf(highestRelevantEntry) - 1;
                        Node nextNode = previousIndex >= 0 ? entriesBox.getChildren().get(previousIndex) : null;
                        if (nextNode instanceof TaskListEntry) {
                            lowestRelevantEntry = (TaskListEntry) nextNode;
                        }
                        if (highestRelevantEntry == dragSourceEntry) {
                            // If it's the drag source, we take the entry after the drag source
                            highestRelevantEntry = findEntryAtIndent(this.entriesBox.getChildren().indexOf(lowestRelevantEntry) + 2, highestRelevantEntry.getTask().getIndent());
                        }
                        // If the row above is the dragged task, the row before it is used instead,
                        // so the dragged task never limits its own new indent.
                        if (lowestRelevantEntry == dragSourceEntry) {
                            // If it's the drag source, we take the entry before the drag source
                            int beforeSourceIndex = this.entriesBox.getChildren().indexOf(lowestRelevantEntry) - 1;
                            Node beforeSourceNode = beforeSourceIndex >= 0 ? entriesBox.getChildren().get(beforeSourceIndex) : null;
                            lowestRelevantEntry = beforeSourceNode instanceof TaskListEntry ? (TaskListEntry) beforeSourceNode : null;
                        }
                        double yPosition = nodeAtPosition.getLayoutY();
                        // A missing row above counts as indent 0.
                        this.dropIndent = (highestRelevantEntry != null) ? computeIndentLevel(dragIndentOffset, lowestRelevantEntry != null ? lowestRelevantEntry.getTask().getIndent() : 0, highestRelevantEntry.getTask().getIndent()) : 0;
                        drawDropLine(this.dropIndent * 24, yPosition);
                    }
                    // The target is remembered because the drop handler reads its visualization
                    // type, and because a non-null target defers reloads.
                    dragTargetEntry = taskListEntry;
                }

                // Auto-scroll: within 50 px of the top edge, each drag-over event scrolls up by 10
                // px of content, clamped at 0. Example: extent 600 and vvalue 0.5 give 300, then
                // 290, then 0.483.
                if (event.getY() < 50) {
                    double newScroll = this.scrollPane.getVvalue() * (this.entriesBox.getHeight() - scrollPane.getHeight()) - 10;
                    if (newScroll < 0) {
                        newScroll = 0;
                    }
                    double newValue = newScroll / (this.entriesBox.getHeight() - scrollPane.getHeight());
                    this.scrollPane.setVvalue(newValue);
                }
                // Within 50 px of the bottom edge, the view scrolls down 10 px per event, with
                // vvalue capped at 1.
                if (event.getY() > this.scrollPane.getHeight() - 50) {
                    double newScroll = this.scrollPane.getVvalue() * (this.entriesBox.getHeight() - scrollPane.getHeight()) + 10;
                    double newValue = newScroll / (this.entriesBox.getHeight() - scrollPane.getHeight());
                    this.scrollPane.setVvalue(Math.min(1, newValue));
                }
                // The event is consumed so that parent nodes do not handle the same drag-over.
                event.consume();
            });

            // The drag handlers are installed again on each rebuild; each setOn call replaces the
            // earlier handler, so they do not pile up.
            setOnDragDropped(event -> {

                // Task is dropped
                GTasksTask task = null;
                TaskListEntry listEntry = null;
                // A copy happens only on Windows with the COPY transfer mode; in every other case
                // the drop moves the task.
                boolean ctrl = SystemUtils.IS_OS_WINDOWS && event.getTransferMode() == TransferMode.COPY;

                // A row from this view carries its existing task. Anything else becomes a new
                // GTasksTask filled from DragDropContainer.preview.
                Object gestureSource = event.getGestureSource();
                if (gestureSource instanceof TaskListEntry) {
                    listEntry = (TaskListEntry) gestureSource;
                    task = (GTasksTask) listEntry.getTask();
                } else {
                    task = new GTasksTask();
                    DragDropContainer.preview.applyToTask(task, resourceBundle);
                }
                // The original list is looked up before setFkTasksList below changes the task's
                // list key, so the sync call still learns where the task came from.
                GTasksList tasksList = calendarData.getNetworkService().getTasksList(task.getFkTasksList());

                if (task != null && dragTargetEntry != null) {
                    // The drop position is the one stored on the target during the last drag-over.
                    switch (dragTargetEntry.getDragOverVisualizationType()) {
                        case ABOVE_TASK:
                            // Insert above the task
                            Node nodeAbove = null;
                            // Finds the row directly above the target, because "above the target"
                            // is carried out as "after the row above".
                            int indexOfTargetEntry = this.entriesBox.getChildren().indexOf(dragTargetEntry);
                            if (indexOfTargetEntry > 0) {
                                nodeAbove = this.entriesBox.getChildren().get(indexOfTargetEntry - 1);
                            }
                            if (nodeAbove instanceof TaskListEntry) {
                                TaskListEntry actualEntryAbove = (TaskListEntry) nodeAbove;
                                // Dropping a task directly below itself does nothing.
                                if (listEntry != actualEntryAbove) {
                                    task.setFkTasksList(actualEntryAbove.getTask().getFkTasksList(), calendarData.getNetworkService().getTasksList(actualEntryAbove.getTask().getFkTasksList()));
                                    moveTask(tasksList, task, (GTasksTask) actualEntryAbove.getTask(), dropIndent, ctrl, calendarData.getNetworkService());
                                }
                            } else if (nodeAbove instanceof TaskListHeader) {
                                // Directly below a header: insert the task at the top of that list
                                TaskListHeader header = (TaskListHeader) nodeAbove;
                                // Directly under a header, the task moves to the top of that list:
                                // no destination task is given, and the header's list is passed in
                                // both list positions.
                                task.setFkTasksList(header.getTaskList().getPk(), (GTasksList) header.getTaskList());
                                calendarData.getNetworkService().onTaskChanged(task, null, dropIndent, header.getTaskList(), (GTasksList) header.getTaskList(), ctrl);
                            }
                            break;
                        case BELOW_TASK:
                            // The task is placed right after the target with the indent computed
                            // during drag-over.
                            if (listEntry != dragTargetEntry) {
                                task.setFkTasksList(dragTargetEntry.getTask().getFkTasksList(), calendarData.getNetworkService().getTasksList(dragTargetEntry.getTask().getFkTasksList()));
                                moveTask(tasksList, task, (GTasksTask) dragTargetEntry.getTask(), dropIndent, ctrl, calendarData.getNetworkService());
                            }
                            break;
                        case AS_SUBTASK:
                            if (listEntry != dragTargetEntry) {
                                // Make first child
                                task.setFkTasksList(dragTargetEntry.getTask().getFkTasksList(), calendarData.getNetworkService().getTasksList(dragTargetEntry.getTask().getFkTasksList()));
                                // As a subtask the indent is always the target's indent plus one,
                                // whatever the horizontal mouse position was.
                                moveTask(tasksList, task, (GTasksTask) dragTargetEntry.getTask(), dragTargetEntry.getTask().getIndent() + 1, ctrl, calendarData.getNetworkService());
                            }
                            break;

                    }
                    // Runs after every drop onto a target row, even when the switch moved nothing:
                    // the views are refreshed and the sync service is reset and notified.
                    calendarActionsManager.updateViews();
                    calendarData.getNetworkService().reset();
                    TaskSyncManager taskSyncManager = calendarData.getNetworkService();
                    new ConvertTranslations();
                    taskSyncManager.onTasksUpdated();
                }
            });

            setOnDragDone(event -> {
                // Drag done clears the marker and target, and resets the shared dragged-task
                // reference.
                clearDragOverVisualization();
                TaskDragData.draggedTask = null;
            });

            setOnDragExited(event -> {
                // Leaving the view removes the marker and resets the target row.
                clearDragOverVisualization();
            });

            // The hint is shown only when the rebuild produced no rows at all, and its label is
            // rebuilt each time.
            stackPaneEmptyHint.setVisible(entriesBox.getChildren().isEmpty());
            if (entriesBox.getChildren().isEmpty()) {
                Node hint = DialogUtils.createHintLabel(resourceBundle.getString("notasklists"), 200);
                stackPaneEmptyHint.getChildren().setAll(hint);
            }
        }

    }

    /**
     * May be overridden by subclasses.
     *
     * @return the callback passed to the list headers, or null.
     */
    protected Function2<? super Boolean, ? super GTasksList, Unit> createHeaderCallback() {
        // The default returns null, so headers get no callback.
        return null;
    }

    /**
     * May be overridden to always show all lists
     *
     * @param taskList the task list that should be checked
     * @return true if the task list should be hidden and false otherwise
     */
    protected boolean isListMinimized(TaskList taskList) {
        // The default follows the list's own minimized flag.
        return taskList.isMinimized();
    }

    /**
     * Moves the task.
     *
     * @param fromList      the list to move the task from
     * @param sourceTask    the task to be moved
     * @param destTaskItem  the task next to which the source task is placed
     * @param indentLevel   the indent level
     * @param copySelection whether the task is copied instead of moved
     * @param taskSyncManager the sync manager
     */
    private static void moveTask(GTasksList fromList, GTasksTask sourceTask, GTasksTask destTaskItem, int indentLevel, boolean copySelection, TaskSyncManager taskSyncManager) {
        // The destination list is taken from the destination task's list key. The sync manager
        // does all of the reordering, reparenting and copying.
        taskSyncManager.onTaskChanged(sourceTask, destTaskItem, indentLevel, fromList, taskSyncManager.getTasksList(destTaskItem.getFkTasksList()), copySelection);
    }


    /**
     * Creates a new task in the list
     *
     * @param taskList           the list where the new TaskListEntry should be added to
     * @param entryContext The layout context
     * @return the TaskListEntry which the Task can be edited
     */
    @NotNull
    private TaskListEntry createNewTaskEntry(TaskList taskList, LayoutContext entryContext) {
        // A fresh unsaved task is bound to the list so that the entry knows where to create it.
        GTasksTask newTask = new GTasksTask();
        newTask.setFkTasksList(taskList.getPk(), (GTasksList) taskList);
        // Passing this view as the listener sends the entry's editing callbacks back here.
        TaskListEntry newEntry = new TaskListEntry(newTask
                , true
                , entryContext
                , this
                , true
                , true
                , false
                , true
                , 0
                , entryContext.database.getNetworkService().getAccountForTask(newTask), true);

        // If a new task in this same list was being edited when the rows were rebuilt, focus moves
        // to the new blank row so typing can go on.
        if (editingList != null) {
            if (editingList.isSameAs((GTasksList) taskList)) {
                newEntry.focusTextField();
            }
        }
        return newEntry;
    }

    /**
     * Find the entry at the given indent level
     *
     * @param indexIndentedEntry the index of the node to start searching from
     * @param indentLevel        the indent level
     * @return the first following task list entry with at most the given indent, or null
     */
    private TaskListEntry findEntryAtIndent(int indexIndentedEntry, int indentLevel) {
        // Scans forward from the start index and returns the first task row whose indent is at or
        // above the given level. It stops with null at the first non-task row, such as a header or
        // placeholder. Example: indents 3, 2, 1 with level 1 return the third.
        while (indexIndentedEntry < this.entriesBox.getChildren().size()) {
            Node node = this.entriesBox.getChildren().get(indexIndentedEntry);
            if (node instanceof TaskListEntry) {
                TaskListEntry entry = (TaskListEntry) node;
                if (entry.getTask().getIndent() <= indentLevel) {
                    return entry;
                }
            } else {
                break;
            }
            indexIndentedEntry++;
        }
        return null;
    }

    /**
     * Computes the indent level
     *
     * @param dragXOffset         the drag x offset
     * @param lowestRelevantIntentLevel the indent level of the task that's directly above.
     * @param highestRelevantIntentLevel the indent level of the task that's directly below
     * @return the indent level selected by the x offset, limited to the allowed range
     */
    private static int computeIndentLevel(double dragXOffset, int lowestRelevantIntentLevel, int highestRelevantIntentLevel) {
        // Compute the minimum and maximum indent level
        int minIndentLevel = Math.min(lowestRelevantIntentLevel, highestRelevantIntentLevel);
        // The highest allowed indent is the lower row's indent when that row is deeper, otherwise
        // one more than the upper row's indent. Examples: upper 1 and lower 2 allow 1..2; upper 2
        // and lower 0 allow 0..3.
        int maxIndentLevel = highestRelevantIntentLevel > lowestRelevantIntentLevel ? highestRelevantIntentLevel : lowestRelevantIntentLevel + 1;

        // Compute the selected indent level
        int selectedIndentLevel = (int) (dragXOffset / 24);

        // Finally, choose the indent level
        return Math.max(minIndentLevel, Math.min(maxIndentLevel, selectedIndentLevel));
    }

    /**
     * Draws a drop line at the selected position
     *
     * @param xPosition x position in the overlay
     * @param yPosition y position in the overlay
     */
    private void drawDropLine(double xPosition, double yPosition) {
        // The line starts 4 px right of the indent x, so it begins at the circle's edge, and it
        // ends 3 px before the overlay's right edge.
        Color dropColor = Color.BLUE;
        Line line = new Line(xPosition + 4, yPosition, dragOverlay.getWidth() - 2 - 1, yPosition);
        line.setStroke(dropColor);
        line.setStrokeWidth(2);
        dragOverlay.getChildren().add(line);
        // Each shape is recorded so clearDragOverVisualization can remove exactly these shapes
        // later.
        dragOverlayShapes.add(line);

        Circle arrow = new Circle(xPosition, yPosition, 4);
        arrow.setStrokeWidth(2);
        arrow.setStroke(dropColor);
        arrow.setFill(Color.TRANSPARENT);
        dragOverlay.getChildren().add(arrow);
        dragOverlayShapes.add(arrow);
    }

    /**
     * Clears the drag over visualization and the drop line.
     */
    private void clearDragOverVisualization() {
        // Resets the target's highlight and forgets the target, so a later rebuild is no longer
        // deferred by a drag.
        if (dragTargetEntry != null) {
            dragTargetEntry.setDragOverVisualization(TaskListEntry.DragOverVisualizationType.NONE);
            dragTargetEntry = null;
        }
        dragOverlay.getChildren().removeAll(dragOverlayShapes);
        dragOverlayShapes.clear();
    }


    @Override
    public void setCalendarData(CalendarDataManager calendarData) {
        super.setCalendarData(calendarData);
        // Each call registers another TaskUpdateListener on the data change events before the
        // first rebuild.
        calendarData.getNetworkService().dataChangeEvents.addListener(new TaskUpdateListener(this, calendarData));
        this.reloadTaskData();
    }

    /**
     * Action: Display the sort order.
     */
    public void onSort(ActionEvent event) {
        // A new sort window opens on every call. The controller gets the two view properties,
        // whose listeners rebuild this view when they change.
        Stage sortOrderStage = new Stage();
        sortOrderStage.setTitle(resourceBundle.getString("sort"));
        TaskSortOrderController newEvent = new TaskSortOrderController(resourceBundle, showAllListsProperty, viewTypeProperty);
        Scene scene = new Scene(newEvent, newEvent.getPrefWidth(), newEvent.getPrefHeight());
        sortOrderStage.setScene(scene);
        sortOrderStage.show();
    }

    /**
     * Action: Clear completed
     */
    public void onClearCompleted(ActionEvent event) {
        // Clearing completed tasks is delegated to DialogUtils with the current data.
        DialogUtils.clearCompletedTasks(resourceBundle, calendarData, null);
    }

    /**
     * Action: Manage lists
     */
    public void onManageLists(ActionEvent event) {
        // An already open manage window is brought to the front instead of opening a second one.
        if (manageListsStage != null && manageListsStage.isShowing()) {
            manageListsStage.toFront();
        } else {
            // Sorting through this wrapper reorders the list returned by getTaskLists in ascending
            // sort position.
            ObservableList<TaskList> taskLists = FXCollections.observableList(calendarData.getNetworkService().getTaskLists());
            taskLists.sort((o1, o2) -> o1.getSortpos() < o2.getSortpos() ? -1 : 1);
            Button addListButton = new Button(layoutContext.bundle.getString("newlist"));
            addListButton.setOnAction(event1 -> {
                DialogUtils.openDialog("New list", "/com/prilelia/desktop/controller/edittasklist.fxml", layoutContext, (EditTaskListController controller) -> {
                    GTasksList taskList = new GTasksList();
                    // The new list's color is chosen from the current number of lists.
                    Utils.assignTaskListColor(taskList, taskLists.size());
                    controller.setTaskList(taskList);
                }, true);
            });
            // Each list row is a TaskListManageView. The third argument runs
            // TaskSyncManager.fixSortPositions on the same list.
            manageListsStage = DialogUtils.showNodeDialog(resourceBundle.getString("tasklists"),
                    new BorderPane(new StackPane(new ReorderableListView<TaskList>(taskLists,
                            entry -> {
                                return new TaskListManageView((GTasksList) entry, layoutContext);
                            },
                            () -> TaskSyncManager.fixSortPositions(taskLists))), null, null, new ToolBar(addListButton), null),
                    600,
                    400,
                    true,
                    null,
                    null);
        }
    }

    @Override
    public void editingTaskForList(GTasksList parent) {
        // The list recorded here lets createNewTaskEntry focus that list's blank row after a
        // rebuild.
        editingList = parent;
    }

    @Override
    public void stoppedEditing() {
        editingList = null;
    }

    @Override
    public void isEditingSuppressRefresh(boolean suppress) {
        // When suppression ends, a rebuild that was requested in the meantime runs exactly once.
        suppressRefresh = suppress;
        if (!suppress && reloadPending) {
            reloadPending = false;
            reloadTaskData();
        }
    }

    @Override
    public void finishedEditingWithTaskListEntry(TaskListEntry taskListEntry) {
        // After a row finishes editing, a new blank row for the same list is inserted directly
        // below the first row showing that task. If the match is at index 0 or none is found,
        // nothing is inserted.
        TaskListEntry newEntry = createNewTaskEntry(calendarData.getNetworkService().getTasksList(taskListEntry.getTask().getFkTasksList()), layoutContext);
        int insertPosition = 0;
        for (int i=0; i<entriesBox.getChildren().size(); i++) {
            Node child = entriesBox.getChildren().get(i);
            if (child instanceof TaskListEntry) {
                if (((TaskListEntry)child).getTask().isSameAs(taskListEntry.getTask())) {
                    insertPosition = i;
                    break;
                }
            }
        }
        if (insertPosition > 0) {
            entriesBox.getChildren().add(insertPosition+1, newEntry);
        }

    }
}
