/*
 * Builds a colored header row for one task list: a collapse toggle, a title with task counts, a
 * completed filter for macOS accounts, an add button and a context menu of list actions. The
 * constructor registers two listeners, a property redraw on the task count setting and a data
 * change listener on the network service, and both recompute the title through updateTitle. For
 * macOS accounts the completed count is fetched on a worker thread, so the title first shows a
 * question mark and is replaced on the FX thread once the count arrives. Menu actions open option
 * dialogs whose chosen index is routed to exportTasks, printTasks or sendTasks.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.controller.HtmlPrinterCompanion.HtmlPrinter
import com.prilelia.desktop.controller.TaskListEditController
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.ConfigException
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.foundation.ValueListener
import com.prilelia.desktop.model.createIcon
import com.prilelia.desktop.model.TaskFilter
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.TaskListFilter
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.ICSTextUtils
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.io.FileWriter
import java.io.IOException
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.FileChooser
import org.apache.commons.csv.CSVFormat

/**
 * Header node for one task list, laid out horizontally with 5px spacing. When minimizedPredicate
 * and minimizedChangeListener are given, they own the collapsed state; when they are null, the
 * state is read from and written to the list itself.
 */
class TaskListHeader(
    val taskList: TaskList,
    private val calendarActionsManager: CalendarActionsManager,
    private val resources: ResourceBundle,
    val calendarData: CalendarDataManager,
    isFirst: Boolean,
    private val programSettings: LayoutContext,
    private val minimizedPredicate: ((GTasksList) -> Boolean)? = null,
    private val minimizedChangeListener: ((Boolean, GTasksList) -> Unit)? = null
) : HBox(5.0) {
    /**
     * Assigned once in init before updateTitle first runs; both listeners below end up writing its
     * text.
     */
    private val titleLabel: Label
    /**
     * Fires when the "tasksdisplaynumberoftasks" property changes, so switching count display on
     * or off rewrites the title.
     */
    private val taskCountListener = Redrawable { refreshTitle() }
    /**
     * The filters carried by each data change event are ignored, so the title is recomputed for
     * any change, not only changes to this list.
     */
    private val tasksListener = ValueListener { tasks: Array<TaskFilter> -> onTasksChanged(*tasks) }

    init {
        styleClass.add("tasklist-header")
        alignment = Pos.CENTER_LEFT
        // The list color drives the background, the icon effect and the text color of the label,
        // add button and combo box.
        val color = DialogUtils.toColor(taskList.color)
        background = Background(BackgroundFill(color, null, null))

        maxWidth = Double.MAX_VALUE

        // Only headers after the first get a 2px top margin, so stacked headers are separated
        // while the first sits flush.
        if (!isFirst) {
            VBox.setMargin(this, Insets(2.0, 0.0, 0.0, 0.0))
        }

        PropertyUtils.registerRedrawableForKeys(taskCountListener, "tasksdisplaynumberoftasks")

        calendarData.networkService.dataChangeEvents.addListener(tasksListener)

        // The caller's predicate takes precedence over the list's stored flag; a collapsed list
        // shows the expand icon and an expanded one the collapse icon.
        val minimized = minimizedPredicate?.invoke(taskList as GTasksList) ?: taskList.isMinimized()
        val icon = createIcon(if (minimized) "ic_action_expand.png" else "ic_action_collapse.png",
            if (DialogUtils.isDarkColor(color)) DialogUtils.darkEffect else null)
        val toggleButton = Button().apply { graphic = icon; style = "-fx-background-color: transparent; -fx-padding: 0;" }
        toggleButton.onMouseClicked = EventHandler(this::onToggleMinimized)
        icon.fitWidth = 16.0
        icon.fitHeight = 16.0
        children.add(toggleButton)

        titleLabel = Label()
        titleLabel.style = "-fx-text-fill: ${if(DialogUtils.isDarkColor(color)) "#000000" else "#ffffff"}"
        children.add(titleLabel)
        // The title absorbs all spare width, which pushes the combo box and the add button to the
        // right edge.
        HBox.setHgrow(titleLabel , Priority.ALWAYS)
        titleLabel.maxHeight = Double.MAX_VALUE
        titleLabel.maxWidth = Double.MAX_VALUE
        // Must come after titleLabel is created, since updateTitle writes its text.
        updateTitle()

        val acc = calendarData.networkService.getAccountByPk(taskList.fkAccount)
        // The completed filter appears only for macOS accounts; index 0 means show completed and 1
        // means hide. The selection is set before the listener is attached, so the initial choice
        // does not reach CompletedFilterListener.
        if (acc != null && acc.accountType == TasksAccount.TasksAccountType.MACOS) {
            val options = listOf(programSettings.bundle.getString("showcompleted"), programSettings.bundle.getString("hidecompleted"))
            val comboBox = ComboBox(FXCollections.observableArrayList(options))
            comboBox.selectionModel.select(if(taskList.isShowCompleted) 0 else 1)
            comboBox.valueProperty().addListener(CompletedFilterListener(comboBox, this, acc))
            DialogUtils.setNodeColor(comboBox, color)
            comboBox.styleClass.add("comboBoxWhiteText")
            children += comboBox
        }

        val newTaskButton = Button("+")
        newTaskButton.style = "-fx-text-fill: ${if(DialogUtils.isDarkColor(color)) "#000000" else "#ffffff"}"
        newTaskButton.styleClass.add("newtaskHeaderButton")
        newTaskButton.alignment = Pos.CENTER
        children.add(newTaskButton)
        HBox.setHgrow(newTaskButton, Priority.NEVER)
        newTaskButton.onMouseClicked = EventHandler(this::onAddTaskClicked)

        // A right click anywhere on the header opens the list menu.
        setOnContextMenuRequested(this::showContextMenu)
    }

    /**
     * Completed is the total task count minus the uncompleted count, so 10 tasks with 3 open show
     * "Name (◻3 / ✔7)". The setting defaults to true; when it is off, only the name is shown.
     */
    private fun updateTitle() {
        if (PropertyUtils.getBooleanPropertyOrDefault("tasksdisplaynumberoftasks", true)) {
            val uncompleted = taskList.numberOfUncompletedTasks
            val completed = taskList.get_tasks().size - uncompleted
            val taskAccount = calendarData.networkService.getAccountByPk(taskList.fkAccount)
            // For macOS accounts the local completed count is not shown: a "✔?" placeholder is
            // queued on the FX thread, and a new thread fetches the real count. The early return
            // skips the local label.
            if (taskAccount != null && taskAccount.accountType == TasksAccount.TasksAccountType.MACOS) {
                Platform.runLater { updateTitleWithPendingCount(uncompleted) }
                Thread { loadCompletedCountAsync(uncompleted) }.start()
                return
            }
            titleLabel.text = "${taskList.name} (◻$uncompleted / ✔$completed)"
        } else {
            titleLabel.text = taskList.name
        }
    }

    private fun refreshTitle() {
        updateTitle()
    }

    private fun onTasksChanged(vararg tasks: TaskFilter) {
        updateTitle()
    }

    /**
     * option is the index chosen in onExport, where 0 is CSV and 1 is ICS; any other value does
     * nothing. A cancelled save dialog returns null and nothing is written.
     */
    private fun exportTasks(option: Int) {
        when (option) {
            0 -> {
                val fileChooser = FileChooser()
                fileChooser.title = programSettings.bundle.getString("exporttocsv")
                fileChooser.extensionFilters.add(
                    FileChooser.ExtensionFilter(
                        programSettings.bundle.getString("csvfile") + " (*.csv)",
                        "*.csv"
                    )
                )
                val file = fileChooser.showSaveDialog(scene.window)
                if (file != null) {
                    try {
                        // Uses the Excel CSV dialect with a fixed header row and writes one record
                        // per task, with "x" in Completed for completed tasks and an empty cell
                        // otherwise.
                        val printer = CSVFormat.EXCEL.withHeader("Completed", "Title", "Due Date", "Notes").print(FileWriter(file))
                        for (task in taskList.get_tasks()) {
                            printer.printRecord(if (task.isCompleted) "x" else "", task.name, task.dueDate, task.note)
                        }
                        printer.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        DialogUtils.showError(e)
                    }
                }
            }
            1 -> {
                val fileChooser = FileChooser()
                fileChooser.title = programSettings.bundle.getString("export")
                fileChooser.extensionFilters.add(
                    FileChooser.ExtensionFilter(
                        programSettings.bundle.getString("icsfile") + " (*.ics)",
                        "*.ics"
                    )
                )
                val file = fileChooser.showSaveDialog(scene.window)
                if (file != null) {
                    try {
                        ConvertTranslations()
                        ICSTextUtils.exportIcs(file, taskList, programSettings.database)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        DialogUtils.showError(e)
                    }
                }
            }
        }
    }

    /**
     * Option 0 from onPrint prints all tasks and 1 only uncompleted ones; the layout uses the
     * stored "tasksviewtype" preference, falling back to TASKS_VIEW_TYPE_DEFAULT. A
     * ConfigException is reported as the no-printer error.
     */
    private fun printTasks(option: Int) {
        val printAll = option == 0

        try {
            val text = ContactTextUtils.taskListToHtml(taskList as GTasksList,
                PropertyUtils.enumPreference(TaskUtils.ViewType.values(),
                    "tasksviewtype",
                    PropertyUtils.TASKS_VIEW_TYPE_DEFAULT).get(),
                programSettings.database,
                printAll
            )
            HtmlPrinter.printHtml(text, scene.window, taskList.name, null)
        } catch (e: ConfigException) {
            e.printStackTrace()
            DialogUtils.showError(programSettings.bundle.getString("noprintererror"), programSettings.bundle, null)
        }
    }

    /**
     * The text is always built with the VIEW type; 0 hands it to Browser.createEmail and 1 copies
     * it to the clipboard, while any other index does nothing.
     */
    private fun sendTasks(option: Int) {
        val text = ContactTextUtils.taskListToText(taskList, TaskUtils.ViewType.VIEW, calendarData)
        when (option) {
            0 -> Browser.createEmail("", "", text, programSettings)
            1 -> DialogUtils.copyToClipboard(text)
        }
    }

    private fun updateTitleWithPendingCount(uncompleted: Int) {
        titleLabel.text = "${taskList.name} (◻$uncompleted / ✔?)"
    }

    private fun updateTitleWithCount(uncompleted: Int, macOSCompletedCount: Int) {
        titleLabel.text = "${taskList.name} (◻$uncompleted / ✔$macOSCompletedCount)"
    }

    /**
     * Runs on the worker thread started by updateTitle. get() blocks until the count is available,
     * then the label update is posted back to the FX thread, because JavaFX nodes may only be
     * changed there. Failures are only printed, which leaves "✔?" in the title.
     */
    private fun loadCompletedCountAsync(uncompleted: Int) {
        try {
            val count = taskList.get_macOSCompletedCount().get()
            Platform.runLater { updateTitleWithCount(uncompleted, count) }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun onToggleMinimized(mouseEvent: MouseEvent) {
        // Delegate to the callback if one manages the minimized state, else store it on the list
        if (minimizedChangeListener != null) {
            // The new state is the inverse of the current one, read the same way as in init.
            minimizedChangeListener.invoke(!(minimizedPredicate?.invoke(taskList as GTasksList) ?: taskList.isMinimized()), taskList as GTasksList)
        } else {
            val gTasks = taskList as GTasksList
            // Without a callback, the flag is saved to the database and an update for this list is
            // raised through onEntriesUpdated so listeners can redraw.
            gTasks.setMinimized(!taskList.isMinimized())
            Database.getInstance().save(gTasks)
            calendarData.networkService.onEntriesUpdated(TaskListFilter(taskList))
        }
    }

    private fun onAddTaskClicked(mouseEvent: MouseEvent) {
        calendarActionsManager.setTaskListDate(taskList as GTasksList, null)
    }

    private fun onMarkAllUncompleted(actionEvent: ActionEvent) {
        // No buttons are passed, so JavaFX supplies its default confirmation buttons. Only OK
        // proceeds; Cancel or closing the dialog yields an empty or non-OK result and nothing is
        // uploaded.
        val alert = Alert(Alert.AlertType.CONFIRMATION, resources.getString("reallymarkalltasksasuncompleted"), *arrayOf<ButtonType>())
        val result = alert.showAndWait()
        if (result.isPresent && result.get() == ButtonType.OK) {
            calendarData.networkService.uploadCompletedTasks(taskList)
        }
    }

    private fun onClearCompleted(actionEvent: ActionEvent) {
        DialogUtils.clearCompletedTasks(resources, calendarData, taskList)
    }

    private fun onSendAs(actionEvent: ActionEvent) {
        DialogUtils.showOptionDialog(OptionSelectionListener { option -> sendTasks(option) },
            *arrayOf(resources.getString("email"), resources.getString("copytoclipboard")))
    }

    private fun onPrint(actionEvent: ActionEvent) {
        // The label order fixes the index: "alltasks" is 0, which printTasks treats as printing
        // everything.
        DialogUtils.showOptionDialog(OptionSelectionListener { option -> printTasks(option) },
            *arrayOf(resources.getString("alltasks"), resources.getString("uncompletedtasks")))
    }

    private fun onExport(actionEvent: ActionEvent) {
        // CSV is index 0 and ICS is index 1, matching the branches in exportTasks.
        DialogUtils.showOptionDialog(OptionSelectionListener { option -> exportTasks(option) },
            *arrayOf("CSV", "ICS"))
    }

    /**
     * Reads the chosen .ics file into this list through processIcs; a cancelled dialog does
     * nothing, and an IOException is printed and shown.
     */
    private fun onImportIcs(actionEvent: ActionEvent) {
        val fileChooser = FileChooser()
        fileChooser.title = programSettings.bundle.getString("importicsfile")
        fileChooser.extensionFilters.add(FileChooser.ExtensionFilter(programSettings.bundle.getString("icsfile") + " (*.ics)", "*.ics"))
        val file = fileChooser.showOpenDialog(scene.window)
        if (file != null) {
            try {
                ConvertTranslations()
                ICSTextUtils.processIcs(file, taskList as GTasksList, programSettings.database)
            }
            catch (e : IOException) {
                e.printStackTrace()
                DialogUtils.showError(e)
            }
        }
    }

    /**
     * The dialog title is the list name, followed by the account name in parentheses when the
     * account is found, for example "Groceries (Home)".
     */
    private fun onEdit(actionEvent: ActionEvent) {
        var title = taskList.name
        val taskAccount = calendarData.networkService.getAccountByPk(taskList.fkAccount)
        if (taskAccount != null) {
            title += " (${taskAccount.name})"
        }
        DialogUtils.showNodeDialog(title, TaskListEditController(taskList as GTasksList, calendarData, resources), null, null)
    }

    /**
     * macOS lists leave out mark-all-uncompleted and clear-completed, while the other items are
     * added for every list. Cancel has no handler, so choosing it only closes the menu, and
     * consume keeps the event from reaching parent nodes.
     */
    private fun showContextMenu(event: ContextMenuEvent) {
        val contextMenu = ContextMenu()
        val taskAccount = calendarData.networkService.getAccountByPk(taskList.fkAccount)!!
        if (taskAccount.accountType != TasksAccount.TasksAccountType.MACOS) {
            val markAllUncompleted = MenuItem(resources.getString("markalluncompleted"))
            markAllUncompleted.setOnAction(this::onMarkAllUncompleted)
            contextMenu.items.add(markAllUncompleted)
            val clearCompleted = MenuItem(resources.getString("clearcompleted"))
            clearCompleted.setOnAction(this::onClearCompleted)
            contextMenu.items.add(clearCompleted)
        }
        val sendAs = MenuItem(resources.getString("sendas"))
        sendAs.setOnAction(this::onSendAs)
        contextMenu.items.add(sendAs)
        val print = MenuItem(resources.getString("print"))
        print.setOnAction(this::onPrint)
        contextMenu.items.add(print)
        val export = MenuItem(resources.getString("export"))
        export.setOnAction(this::onExport)
        contextMenu.items.add(export)
        val importIcs = MenuItem(resources.getString("importicsfile"))
        importIcs.setOnAction(this::onImportIcs)
        contextMenu.items.add(importIcs)
        contextMenu.items.add(SeparatorMenuItem())
        val edit = MenuItem(resources.getString("edit"))
        edit.setOnAction(this::onEdit)
        contextMenu.items.add(edit)
        contextMenu.items.add(SeparatorMenuItem())
        val cancel = MenuItem(resources.getString("cancel"))
        contextMenu.items.add(cancel)
        contextMenu.show(this, event.screenX, event.screenY)
        event.consume()
    }
}
