/*
 * Builds one row of a task list: a completion checkbox, an optional collapse toggle, a priority
 * icon, the title, and optionally the due date with same-day reminder times, the note and the task
 * icons. In editing mode the title is a text field, and Enter saves the task and turns the row
 * into a normal display row in place. A right press builds a context menu to delete, convert or
 * copy the task into an event, and to expand or collapse it. A primary click either dismisses that
 * menu or opens the task editor. Rows are indented by the task's depth relative to baseIndent and
 * can be dragged.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.TaskDragData;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.TaskUpdate;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.CalendarEventStore;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import app.content.UiUtils;

import unnamed.PrileLiaHelper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextFlow;

public class TaskListEntry extends HBox {

    /**
     * Pixels per indent level. With indent 3 and baseIndent 1 the row gets (3-1)*24 = 48 extra
     * left padding.
     */
    public static final int INDENT_LEVEL_PIXELS = 24;
    private TaskItem task;
    /**
     * Last value given to setDragOverVisualization. It is null until that is first called.
     */
    private DragOverVisualizationType dragOverVisualizationType;
    /**
     * Non-null from a right press until the next primary click, which uses it to tell dismissing
     * the menu apart from opening the editor.
     */
    private ContextMenu contextMenu;
    private boolean editing;
    /**
     * Set to null after Enter commits the edit, so later focus changes no longer report to the
     * listener.
     */
    private TaskEditListener editMode;
    private boolean indentEnabled;
    private int baseIndent;
    private TasksAccount account;


    public TaskListEntry(TaskItem task, boolean editing, LayoutContext layoutContext, TaskEditListener editMode,
                         boolean showNotes, boolean colorfulCheckbox, boolean coloredTitle, boolean indentEnabled, int baseIndent, TasksAccount account, boolean showDueDate) {
        super(5);
        this.task = task;
        this.editing = editing;
        this.editMode = editMode;
        this.indentEnabled = indentEnabled;
        this.baseIndent = baseIndent;
        this.account = account;
        setCache(true);
        setCacheHint(CacheHint.SPEED);

        CheckBox doneBox = new CheckBox();
        doneBox.setSelected(task.isCompleted());
        doneBox.setFocusTraversable(false);
        int color = task.getColor();
        // A color of 0 leaves the checkbox with its default style. Any other value tints it
        // through -fx-base.
        if (color != 0) {
            doneBox.setStyle("-fx-base: #" + DialogUtils.colorToHex(color));
        }
        getChildren().add(doneBox);
        // Each toggle uploads the new completion state. The row is hidden only when the task is
        // now completed, colorfulCheckbox is set and the "taskshidecompletedcalendar" property is
        // true. Unchecking never shows it again.
        doneBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            task.setCompletedAndPerformUpload(newValue, new UiUtils<>(), new ConvertTranslations(), layoutContext.database, true);

            if (task.isCompleted() && colorfulCheckbox &&
                    PropertyUtils.getBooleanPropertyOrDefault("taskshidecompletedcalendar", false)) {
                DialogUtils.setNodeVisible(this, false);
            }
        });

        // A collapsed task always gets "[+]". An expanded task gets "[-]" only when the
        // "tasksshowcollapsebuttons" property is on and it has children.
        if (task.isCollapsed()) {
            Label collapsedLabel = new Label("[+]");
            collapsedLabel.setOnMouseClicked(mouseEvent -> {
                task.setCollapsed(false);
                // The changed flag is saved, then listeners are told about both the task and its
                // list. This lets the list redraw with the children shown or hidden.
                layoutContext.database.getNetworkService().saveTask((GTasksTask)task);
                layoutContext.database.getNetworkService().onEntriesUpdated(new TaskUpdate(TaskUpdate.Type.MODIFY, task, null),
                        new TaskUpdate(TaskUpdate.Type.MODIFY, layoutContext.database.getNetworkService().getTasksList(task.getFkTasksList())));
                // Consuming the click keeps it from reaching the row's own click handler, which
                // would otherwise open the task editor.
                mouseEvent.consume();
            });
            getChildren().add(collapsedLabel);
        } else if (PropertyUtils.getBooleanPropertyOrDefault("tasksshowcollapsebuttons", false) &&
                task.isHasChildren()) {
            Label collapseButton = new Label("[-]");
            collapseButton.setOnMouseClicked(mouseEvent -> {
                task.setCollapsed(true);
                layoutContext.database.getNetworkService().saveTask((GTasksTask)task);
                layoutContext.database.getNetworkService().onEntriesUpdated(new TaskUpdate(TaskUpdate.Type.MODIFY, task, null),
                        new TaskUpdate(TaskUpdate.Type.MODIFY, layoutContext.database.getNetworkService().getTasksList(task.getFkTasksList())));
                mouseEvent.consume();
            });
            getChildren().add(collapseButton);
        }

        if (task.getPriority() > 0) {
            // The icon name is built from the level, so priority 2 loads "taskprio2.png".
            ImageView taskPrio = EventDisplayHelper.createAdjustedIcon("taskprio" + task.getPriority() + ".png", null, 20);
            HBox.setMargin(taskPrio, new Insets(0, 5, 0, 0));
            getChildren().add(taskPrio);
        }

        VBox all = new VBox();
        getChildren().add(all);

        // In edit mode the checkbox is hidden and a text field stands in for the title region.
        if (editing) {
            doneBox.setVisible(false);
            titleField = new TextField(task.getDisplayTitleWithoutPriority(layoutContext.database));
            titleField.setPromptText(layoutContext.bundle.getString("edit_task_add"));
            titleField.setFont(PropertyUtils.getFontProperty("tasksfont", "13:0"));
            all.getChildren().add(titleField);

            titleField.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    // The task must be a GTasksTask here, or the cast throws.
                    GTasksTask t = (GTasksTask) task;
                    t.setName(titleField.getText());
                    layoutContext.actions.addTask(t);
                    // The listener learns the task's list first, then that editing finished.
                    // Refresh suppression is then cleared and the listener dropped, so this
                    // happens once.
                    if (this.editMode != null) {
                        this.editMode.editingTaskForList(t.get_thistaskslist());
                        this.editMode.finishedEditingWithTaskListEntry(this);
                        this.editMode.isEditingSuppressRefresh(false);
                        this.editMode = null;
                    }
                    this.editing = false;
                    doneBox.setVisible(true);
                    // The field is swapped for a read-only title, so the row changes to display
                    // mode without being rebuilt.
                    all.getChildren().remove(titleField);
                    addTitleRegion(layoutContext, all, coloredTitle);
                }
            });

            titleField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (this.editMode != null) {
                    if (!newValue) {
                        this.editMode.stoppedEditing();
                    }
                    // Refresh stays suppressed while the field has focus or its window is not
                    // focused. Switching to another window while editing therefore keeps
                    // suppression on.
                    this.editMode.isEditingSuppressRefresh(newValue || !titleField.getScene().getWindow().isFocused());
                }
            });

        } else {
            doneBox.setVisible(true);
            addTitleRegion(layoutContext, all, coloredTitle);
        }

        if (task.isHasDueDate()) {
            if (showDueDate) {
                String dueText = task.getDueDateLabel(layoutContext.database);

                if (task.isHasReminders()) {
                    // The calendar is set to the due date before it is passed to getReminders.
                    Calendar cal = layoutContext.database.getCalendar();
                    Date rdate = task.getDueDateAsDate(layoutContext.database.getTimeZone());
                    cal.setTime(rdate);
                    DateFormat timeFormat = CalendarEventStore.createTimeFormat(layoutContext.database.getTimeZone());
                    Collection<Date> reminders = task.getReminders(layoutContext.database.getTimeZone(), layoutContext.database, true, cal);
                    // Only reminders on the due day are appended as times, e.g. the due label
                    // followed by " 09:00".
                    for (Date reminder : reminders) {
                        if (layoutContext.database.isSameDay(reminder, rdate)) {
                            dueText += " " + timeFormat.format(reminder);
                        }
                    }
                }
                Label lDue = new Label(dueText);
                // The overdue style is skipped for completed tasks.
                if (task.isOverdueColor(layoutContext.database.getNow(), layoutContext.database) && !task.isCompleted()) {
                    lDue.getStyleClass().add("overdue-duedate");
                }
                all.getChildren().add(lDue);
            }
        }

        if (task.isHasNote() && showNotes) {
            // The "taskslinksnotes" property picks a linkified TextFlow over a plain text region.
            // Both use the "tasksnotesfont" font.
            if (PropertyUtils.getBooleanPropertyOrDefault("taskslinksnotes", false)) {
                final TextFlow linkifiedText = Utils.linkifiedText(task.getDisplayNote(), layoutContext, PropertyUtils.getFontProperty("tasksnotesfont", "13:0"), null, true, true);
                DialogUtils.styleTextFlow(linkifiedText);
                all.getChildren().add(linkifiedText);
            } else {
                Region note = DialogUtils.createTextRegion(task.getDisplayNote(), PropertyUtils.getFontProperty("tasksnotesfont", "13:0"), null, false, true);
                all.getChildren().add(note);
            }
        }

        // The text column takes the spare width, which pushes the icons to the right edge.
        HBox.setHgrow(all, Priority.ALWAYS);

        HBox iconsHBox = new HBox();
        ColorAdjust hiddenEffect = DialogUtils.iconColorAdjust;
        Collection<Node> tasksIcons = EventDisplayHelper.getTaskIcons((GTasksTask) task, hiddenEffect, account);
        iconsHBox.getChildren().setAll(tasksIcons);


        getChildren().add(iconsHBox);

        // The left padding is 4 plus the indent, so nested tasks sit further right.
        setPadding(new Insets(4, 4, 4, 4 + computeIndent(task)));

        setOnMousePressed(event -> {
            if (event.isSecondaryButtonDown()) {
                // A new menu is built on each right press, so the expand or collapse entry matches
                // the task's current state.
                contextMenu = new ContextMenu();

                MenuItem delete = new MenuItem(layoutContext.bundle.getString("delete"));
                delete.setOnAction(ev -> {
                    layoutContext.actions.deleteTask((GTasksTask) task);
                });

                MenuItem convertToEvent = new MenuItem(layoutContext.bundle.getString("converttoevent"));
                convertToEvent.setOnAction(ev -> {

                    Date rdate = task.getDueDateAsDate(layoutContext.database.getTimeZone());

                    // The task becomes an all-day event on its due date. The callback given to the
                    // request deletes the task.
                    NewEventData request = new NewEventData()
                            .setTitle(task.getName())
                            .setNote(task.getNote())
                            .setAllDay(true)
                            .setStartDate(rdate)
                            .setEndDate(rdate)
                            .setCallback(() -> layoutContext.actions.deleteTask((GTasksTask) task));
                    layoutContext.actions.createEvent(null, request);
                });

                MenuItem copyToEvent = new MenuItem(layoutContext.bundle.getString("copyintonewevent"));
                copyToEvent.setOnAction(ev -> {
                    Date rdate = task.getDueDateAsDate(layoutContext.database.getTimeZone());

                    // Same as convert, but with no callback, so the task is kept.
                    NewEventData request = new NewEventData()
                            .setTitle(task.getName())
                            .setNote(task.getNote())
                            .setAllDay(true)
                            .setStartDate(rdate)
                            .setEndDate(rdate);
                    layoutContext.actions.createEvent(null, request);
                });


                contextMenu.getItems().addAll(delete, convertToEvent, copyToEvent);

                // Expand or collapse is offered only for tasks with children, matching the [+]/[-]
                // labels.
                if (task.isHasChildren()) {
                    if (task.isCollapsed()) {
                        MenuItem expand = new MenuItem(layoutContext.bundle.getString("expand"));
                        expand.setOnAction(ev -> {
                            task.setCollapsed(false);
                            layoutContext.database.getNetworkService().saveTask((GTasksTask)task);
                            layoutContext.database.getNetworkService().onEntriesUpdated(new TaskUpdate(TaskUpdate.Type.MODIFY, task, null),
                                    new TaskUpdate(TaskUpdate.Type.MODIFY, layoutContext.database.getNetworkService().getTasksList(task.getFkTasksList())));
                        });
                        contextMenu.getItems().add(expand);
                    } else {
                        MenuItem collapse = new MenuItem(layoutContext.bundle.getString("collapse"));
                        collapse.setOnAction(ev -> {
                            task.setCollapsed(true);
                            layoutContext.database.getNetworkService().saveTask((GTasksTask)task);
                            layoutContext.database.getNetworkService().onEntriesUpdated(new TaskUpdate(TaskUpdate.Type.MODIFY, task, null),
                                    new TaskUpdate(TaskUpdate.Type.MODIFY, layoutContext.database.getNetworkService().getTasksList(task.getFkTasksList())));
                        });
                        contextMenu.getItems().add(collapse);
                    }
                }

                //Show the context menu
                contextMenu.show(this, event.getScreenX(), event.getScreenY());
                event.consume();
            }
        });

        setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                // The first primary click after a right press only closes the menu and clears it.
                // The next one opens the editor.
                if (contextMenu != null) {
                    contextMenu.hide();
                    contextMenu = null;
                    event.consume();
                } else {
                    layoutContext.actions.editTask((GTasksTask) task, null);
                    event.consume();
                }
            }
        });

        // Dragging is on unless the "dragdrop" property is set to false.
        if (PropertyUtils.getBooleanPropertyOrDefault("dragdrop", true)) {
            setOnDragDetected(event -> {
                Dragboard db = startDragAndDrop(TransferMode.ANY);
                // The snapshot is offset by the row's indent.
                Image dragView = PrileLiaHelper.snapshotRegion(this, computeIndent(task));

                db.setDragView(dragView);

                ClipboardContent content = new ClipboardContent();
                content.putString(task.getDisplayTitle(layoutContext.database));
                // The title goes in as plain text and under the task data format. The task object
                // itself is kept in the static TaskDragData.draggedTask.
                content.put(TaskDragData.taskDataFormat, task.getDisplayTitle(layoutContext.database));
                db.setContent(content);

                TaskDragData.draggedTask = (GTasksTask) task;
                // Any drag callback left from an earlier drag is replaced with one that does
                // nothing.
                DragDropContainer.dragCallback = () -> {
                };

                event.consume();
            });
        }

        getStyleClass().add("task");
    }

    /**
     * Adds the task title, in the task color if coloredTitle is set.
     */
    private void addTitleRegion(LayoutContext layoutContext, VBox all, boolean coloredTitle) {
        // A null color leaves the title in the default text color.
        Color color = null;
        if(coloredTitle) {
            color = DialogUtils.toColor(task.getColor());
        }
        Region title = DialogUtils.createTextRegion(task.getDisplayTitleWithoutPriority(layoutContext.database), PropertyUtils.getFontProperty("tasksfont", "13:0"), color,false,  true);
        all.getChildren().add(title);
    }

    protected int computeIndent(TaskItem task) {
        if (indentEnabled) {
            // Gives 0 when indentation is off. A task shallower than baseIndent would get a
            // negative value.
            return (task.getIndent() - baseIndent) * INDENT_LEVEL_PIXELS;
        } else {
            return 0;
        }
    }

    public TaskItem getTask() {
        return task;
    }

    /**
     * NONE clears the inline style and AS_SUBTASK gives a light blue background. ABOVE_TASK and
     * BELOW_TASK change nothing here beyond being stored.
     */
    public void setDragOverVisualization(DragOverVisualizationType type) {
        dragOverVisualizationType = type;
        switch (type) {
            case NONE:
                setStyle("");
                break;
            case AS_SUBTASK:
                setStyle("-fx-background-color: lightblue");
                break;
            case ABOVE_TASK:
            case BELOW_TASK:
        }
    }

    public DragOverVisualizationType getDragOverVisualizationType() {
        return dragOverVisualizationType;
    }

    /**
     * Set only when the row is built with editing true. focusTextField needs it, so call that only
     * on editing rows.
     */
    private TextField titleField = null;

    public void focusTextField() {
        // runLater defers the focus request until the current event has been handled.
        Platform.runLater(() -> {
            titleField.requestFocus();
        });
    }

    /**
     * Replaces the listener that receives the edit callbacks from the title field.
     */
    public void setTaskViewEditMode(TaskEditListener editMode) {
        this.editMode = editMode;
    }

    public enum DragOverVisualizationType {
        NONE,
        AS_SUBTASK,
        ABOVE_TASK,
        BELOW_TASK
    }
}
