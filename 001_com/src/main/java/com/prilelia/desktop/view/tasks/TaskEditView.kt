/*
 * A side-panel editor for one task. The constructor snapshots the task's original state, loads its
 * subtasks and checklist items, and calls buildForm, which builds one row per property: title and
 * completed flag, due date and time, task list, categories, priority, notes, reminders,
 * recurrence, contacts, attachments, links and subtasks. Each control keeps its own value until
 * onSave, which copies every control back into the task and its note text. onSave then stores the
 * task, its subtasks and its checklist, and sends delete/add updates so views drop the old
 * positions and show the new ones. canBeClosed compares the controls against the snapshot so that
 * unchanged edits close without asking. The skipConfirmation flag, set by save, cancel and delete,
 * turns that check off.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.json.GraphCheckListItem
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.MailDragPreview
import com.prilelia.desktop.foundation.NoteDragPreview
import com.prilelia.desktop.foundation.ResultCallback
import com.prilelia.desktop.foundation.TranslationConverter
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.contacts.ContactLinkList
import com.prilelia.desktop.foundation.contacts.EmailItemList
import com.prilelia.desktop.foundation.contacts.EscapedItemList
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.TaskUpdate
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ExchangeCategory.AccountType
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.GTasksTaskLink
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.TasksAccount.TasksAccountType
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.ICSTextUtils
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.AttachmentRow
import com.prilelia.desktop.view.DateTimeHBox
import com.prilelia.desktop.view.DateTimePicker
import com.prilelia.desktop.view.DropTargetView
import com.prilelia.desktop.view.EmailRow
import com.prilelia.desktop.view.FileChooserDialog
import com.prilelia.desktop.view.GoogleTaskLinkView
import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.SegmentedButton
import com.prilelia.desktop.view.TitleEditor
import com.prilelia.desktop.view.ToggleButtonWithItem
import com.prilelia.desktop.view.custom.BasePaneRowsConfirmCancelSidebarView
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import com.prilelia.desktop.view.detail.ExchangeCategoriesOfEvent
import com.prilelia.desktop.view.edit.HistoryButton
import com.prilelia.desktop.view.edit.MultiContactSelectionControl
import com.prilelia.desktop.view.edit.RecurrencePane
import com.prilelia.desktop.view.edit.TimeOnlyPopup
import com.prilelia.desktop.view.edit.ContactStringConverter
import com.prilelia.desktop.view.mails.MailChooserController
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.model.db.mails.MailThread2
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.javafx.collections.ObservableListWrapper
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.text.ParseException
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.ResourceBundle
import java.util.TreeSet
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.input.DragEvent
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.input.KeyEvent
import javafx.scene.input.TransferMode
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.FileChooser
import org.apache.commons.lang.StringUtils

/**
 * The task object is edited in place and only written back on save. The constructor needs
 * layoutContext.database and layoutContext.actions to be non-null, because the fields below
 * dereference them with `!!`.
 */
class TaskEditView(
    @JvmField val task: GTasksTask,
    private var layoutContext: LayoutContext,
    private val onFinished: Runnable?,
) : BasePaneRowsConfirmCancelSidebarView(layoutContext.bundle) {

    /**
     * A clone taken before any edit. canBeClosed compares the form against it, because the live
     * task object changes during onSave.
     */
    private var originalTask: GTasksTask? = null
    val calendarData: CalendarDataManager = layoutContext.database!!
    private val actionsManager: CalendarActionsManager = layoutContext.actions!!
    private var bundle: ResourceBundle = layoutContext.bundle

    private var completedCheckBox: CheckBox? = null
    private var titleField: TextField? = null
    private var titleHandler: TitleEditor? = null

    @JvmField var dueDatePicker: DateTimePicker? = null
    @JvmField var timePickerDueDate: ComboBox<String>? = null

    private var priorityButtons: SegmentedButton<ToggleButtonWithItem<Int?>>? = null
    private var notesArea: TextArea? = null
    /**
     * The note text as first shown in notesArea, after the note sections have rewritten it.
     * canBeClosed compares the current text against this same rewritten form, not against the raw
     * task note.
     */
    private var originalNotes: String? = null
    private var taskListBox: TaskListComboBox? = null
    @JvmField var reminderBox: VBox? = null
    @JvmField var buttonSave: Button? = null
    @JvmField var buttonCancel: Button? = null
    @JvmField var buttonSaveICS: Button? = null
    private var recurrencePane: RecurrencePane? = null
    @JvmField var parsedRecurrence: ParsedRecurrence? = null
    /**
     * Due date and reminders from before editing. onSave turns them into DELETE updates, so
     * listeners can drop the task from its old dates before it is added at the new ones.
     */
    private var originalDueDate: Date? = null
    private var originalReminders: List<Date>? = null

    private var contactsControl: MultiContactSelectionControl<ContactDetails, ContactDetails>? = null
    private val attachmentDropTarget = DropTargetView(bundle.getString("dropattachmentshere"))
    private val noteSections = ContactLinkList()
    private val emailsNoteSection = EmailItemList()
    /**
     * noteSections holds contact tags and emailsNoteSection holds mail tags, both embedded in the
     * note text. buildForm parses the note with each of them and onSave re-tags the note with
     * each, always in this order.
     */
    private var noteSectionList: List<EscapedItemList<*>> = listOf(noteSections, emailsNoteSection)
    /**
     * Accepts any drag over the attachments box as a copy, which lets the drop handler receive
     * files and mail previews.
     */
    private val dragOverHandler = EventHandler<DragEvent> { event ->
        event.acceptTransferModes(TransferMode.COPY)
        event.consume()
    }
    private val dragDroppedHandler = EventHandler<DragEvent> { onDragDropped(it) }

    private var attachmentsBox: VBox? = null

    /**
     * These rows mirror the visible subtask rows in order. addSubtaskAt relies on that order to
     * turn a visible-row index into a list position. Rows removed with the minus button move to
     * removedSubtaskRows, so onSave can delete their stored tasks.
     */
    private val subtaskRows = ArrayList<TaskItem>()
    private val removedSubtaskRows = ArrayList<TaskItem>()
    /**
     * Checklist items for Exchange Graph tasks. Removed items leave this list, and onSave
     * serializes only what remains.
     */
    private val checklistItems = ArrayList<GraphCheckListItem>()
    private val removedChecklistItems = ArrayList<GraphCheckListItem>()
    private var subtasksContainer: OptionPanelBuilder? = null
    private var linksBox: VBox? = null
    private var linksContainer: OptionPanelBuilder? = null
    private var categoriesView: ExchangeCategoriesOfEvent? = null
    /**
     * Makes layoutChildren refresh the title editor only after the first layout pass.
     */
    private var layoutApplied = false
    /**
     * Set by onSave, onCancel and onDelete just before they close the editor, so canBeClosed
     * returns true at once instead of comparing fields.
     */
    private var skipConfirmation = false

    init {
        // Registers the whole view as a drop target that hands dropped files and mail previews to
        // onDragDropped.
        DropTargetView.makeDropTargetOverlay(this, dragDroppedHandler, layoutContext)
        try {
            // If cloning fails, only the stack trace is printed and originalTask stays null.
            this.originalTask = task!!.clone() as GTasksTask
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }
        originalDueDate = task.getDueDateAsDate(layoutContext.database!!.timeZone)
        originalReminders = task.getReminders(layoutContext.database!!.timeZone, layoutContext.database, false, layoutContext.database!!.localCalendar)
        // Existing child tasks become rows with modified=false. onSave then uploads them again
        // only if their text or checkbox was changed.
        for (subtask in calendarData.getNetworkService().getChildTasks(task)) {
            subtaskRows.add(TaskItem(subtask.isCompleted, subtask.name, subtask.intentPk, false))
        }
        try {
            // The checklist is read from its stored form before the form is built, because
            // buildForm draws one row per loaded item.
            checklistItems.addAll(task.exchangeChecklistItemsAsObjects)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
        DialogUtils.setButtonImage("saveICS.png", buttonSaveICS)
        buildForm()
        val keys = HashMap<KeyCombination, Runnable>()
        // Shortcut+Enter fires the save button, and Escape closes only if canBeClosed allows it.
        // The bindings follow the scene property, so they attach once the view is placed in a
        // scene.
        keys[KeyCodeCombination(KeyCode.ENTER, KeyCombination.SHORTCUT_DOWN)] = Runnable { this.buttonSave!!.fire() }
        keys[KeyCodeCombination(KeyCode.ESCAPE)] = Runnable { this.closeIfAllowed() }
        Utils.bindAccelerators(vBoxEntries!!.sceneProperty(), keys)
        // Deferred so the focus request runs after the view is shown.
        Platform.runLater { this.titleField!!.requestFocus() }
    }

    private fun closeIfAllowed() {
        // Fires the cancel button only when canBeClosed reports true, either because nothing
        // changed or because the base class's check allowed it.
        canBeClosed { behave: Boolean ->
            if (behave) {
                buttonCancel!!.fire()
            }
        }
    }

    private fun buildForm() {
        // Clears any earlier rows and re-parses the note sections from task.note first. The
        // contacts control and the email rows built further down read from these parsed sections.
        paneRows.container.children.clear()
        for (s in noteSectionList) {
            s.parseItems(task.note)
        }
        paneRows.addLabel(bundle.getString("edit_title"))
        val hBox = HBox(5.0)
        completedCheckBox = CheckBox()
        completedCheckBox!!.maxHeight = Double.MAX_VALUE
        completedCheckBox!!.isSelected = task.isCompleted
        hBox.children.add(completedCheckBox)
        titleField = TextField()
        hBox.children.add(titleField)
        HBox.setHgrow(titleField, Priority.ALWAYS)
        HistoryButton(titleField, 5, bundle)
        titleHandler = TitleEditor(titleField, PropertyUtils.booleanPreference("taskstitlefullscreen", false, false))
        titleHandler!!.setText(task.getDisplayTitleWithoutPriority(calendarData))
        paneRows.addNode(hBox)
        DialogUtils.attachTitleEditor(titleHandler, layoutContext)

        paneRows.addLabel(bundle.getString("duedate"))
        dueDatePicker = DateTimePicker()
        dueDatePicker!!.setFormatter(DateUtils.getDateFormatShort())
        // A due date is shown as a date-time converted to the system zone. Without a due date the
        // picker is left empty, so onSave writes no dueDate.
        if (task.isHasDueDate) {
            dueDatePicker!!.setDateTimeValue(LocalDateTime.ofInstant(task.getDueDateAndTimeAsDate(calendarData.timeZone)!!.toInstant(), ZoneId.systemDefault()))
        } else {
            dueDatePicker!!.setDateTimeValue(null)
        }
        // If the account does not support due times, only the date picker is added and
        // timePickerDueDate stays null. onSave checks for that null before it reads a time.
        if (!calendarData.getNetworkService().getAccountForTask(task)!!.accountType.isSupportsDueTime) {
            paneRows.addNode(dueDatePicker)
        } else {
            timePickerDueDate = ComboBox()
            timePickerDueDate!!.isEditable = true
            timePickerDueDate!!.skin = TimeOnlyPopup(timePickerDueDate!!, bundle)
            if (task.isHasDueTime) {
                // The time is formatted in the calendar's own time zone, so the combo shows the
                // same wall-clock time the stored task has.
                timePickerDueDate!!.value = calendarData.getTimeFormatForZone(calendarData.timeZone.toZoneId()).format(task.getDueDateAndTimeAsDate(calendarData.timeZone))
            }
            paneRows.addNode(HBox(5.0, dueDatePicker, timePickerDueDate))
        }
        DialogUtils.linkDatePickers(dueDatePicker, timePickerDueDate)
        dueDatePicker!!.dateTimeValueProperty().addListener(RowDateSyncListener(this))

        paneRows.addLabel(bundle.getString("tasklist"))
        taskListBox = TaskListComboBox(calendarData)
        val taskList = calendarData.getNetworkService().findTaskList(task.fkTasksList)
        taskListBox!!.value = taskList
        // Changing the task list can change the account type, so the priority buttons are rebuilt
        // for that type. The selected priority value is kept: for example, Exchange "high" (item
        // 1) becomes button "1" on other accounts. The categories view is shown only for Exchange
        // and Exchange Graph accounts. The work is deferred with runLater.
        taskListBox!!.selectionModel.selectedItemProperty().addListener { observable, oldValue, newValue ->
            Platform.runLater {
                val currPriority: Int = priorityButtons!!.getSelectedButton().item!!
                rebuildPriorityButtons()
                selectPriority(currPriority)
                val account = calendarData.getNetworkService().getAccountByPk((taskListBox!!.selectionModel.selectedItem as TaskList).fkAccount)
                if (account != null) {
                    val isExchangeGraph = account.accountType == TasksAccountType.EXCHANGE_GRAPH_API
                    val isExchange = account.accountType == TasksAccountType.EXCHANGE
                    DialogUtils.setNodeVisible(categoriesView, isExchange || isExchangeGraph)
                }
            }
        }
        paneRows.addNode(taskListBox)

        val categories = ExchangeCategoriesOfEvent(task, taskList.fkAccount, layoutContext, true)
        categoriesView = categories
        categories.padding = Insets(5.0)
        // Clicking opens the category selector for the account of the currently selected list. It
        // reads and writes task.exchangeCategories directly and then redraws the view for the
        // task's own account.
        categories.setOnMouseClicked {
            AppUtils.showExchangeCategoriesSelector((taskListBox!!.selectionModel.selectedItem as TaskList).fkAccount,
                    AccountType.TASKS, titleField!!.scene.window, { task.exchangeCategories.orEmpty() },
                    { task.exchangeCategories = it }) { categoriesView!!.refresh(task, calendarData.getNetworkService().getAccountForTask(task)!!.pk) }
        }
        // Sets the initial category visibility by the same Exchange / Exchange Graph rule that the
        // task-list listener applies.
        val account = calendarData.getNetworkService().getAccountByPk(taskList.fkAccount)
        if (account != null) {
            val isExchange = account.accountType == TasksAccountType.EXCHANGE
            val isExchangeGraph = account.accountType == TasksAccountType.EXCHANGE_GRAPH_API
            DialogUtils.setNodeVisible(categories, isExchange || isExchangeGraph)
        }
        paneRows.addNode(categories)

        paneRows.addLabel(bundle.getString("priority"))
        priorityButtons = SegmentedButton<ToggleButtonWithItem<Int?>>()
        rebuildPriorityButtons()
        // The buttons must be built before selecting, because selectPriority picks a button by
        // index.
        selectPriority(task.priority)
        paneRows.addNode(priorityButtons)

        paneRows.addLabel(bundle.getString("notes"))
        notesArea = TextArea()
        val sb = StringBuilder(StringUtils.defaultString(task.displayNote))
        // Each note section rewrites the display note in turn through lookupItem, and the result
        // is fed to the next section. The final text is both what the user edits and the baseline
        // for change detection.
        for (s in noteSectionList) {
            sb.replace(0, sb.length, s.lookupItem(sb.toString()))
        }
        originalNotes = sb.toString()
        titleHandler!!.setFont(PropertyUtils.fontPreference("tasksedittitlefont", "13:0"))
        notesArea!!.text = sb.toString()
        notesArea!!.font = PropertyUtils.getFontProperty("taskseditnotesfont", "13:0")
        val fsp = PropertyUtils.getFontSpecProperty("taskseditnotesfont", "13:0")
        notesArea!!.style = "-fx-font-size: " + fsp.size
        notesArea!!.prefRowCountProperty().bind(PropertyUtils.integerPreference("taskseditnotesrows", 10))
        notesArea!!.isWrapText = true
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the area's height is fixed to its
        // preferred row count, which is bound to the notes-rows preference.
        notesArea!!.minHeight = Double.NEGATIVE_INFINITY
        notesArea!!.maxHeight = Double.NEGATIVE_INFINITY
        paneRows.addNode(notesArea)

        paneRows.addLabel(bundle.getString("reminders"))
        reminderBox = VBox(5.0)
        paneRows.addNode(reminderBox)
        // Each existing popup reminder becomes one removable date-time row in reminderBox.
        // collectReminders later reads these rows back.
        val popupReminderTimes = task.getPopupReminderTimes(calendarData, calendarData.localCalendar)
        if (popupReminderTimes != null) {
            for (ts in popupReminderTimes) {
                addReminderRow(ts!!)
            }
        }
        val buttonAddReminderRow = Button(bundle.getString("edit_reminder_add"))
        buttonAddReminderRow.onAction = EventHandler { addReminderRowFromNow() }
        paneRows.addRegionWithTopMargin(buttonAddReminderRow, 2)
        // The recurrence is parsed from the note. The pane starts as "not by completion date" only
        // when a rule was found and it is not flagged as by-completion.
        parsedRecurrence = task.parseIntoRecurrenceFromNotes(calendarData)
        recurrencePane = RecurrencePaneTasks(
                bundle.getString("task_recurrence"), bundle, calendarData, task.isRecurring,
                parsedRecurrence != null && !parsedRecurrence!!.is_byCompletionDate, TaskEditRecurrenceAdapter(this))
        paneRows.addRegionWithTopMargin(recurrencePane, 16)

        paneRows.addBoldLabel(bundle.getString("contacts"))

        val c = ContactStringConverter()
        contactsControl = MultiContactSelectionControl(layoutContext, c, TaskContactPicker(this, c), {}, null,
                ContactDetails(Contact(bundle.getString("searchexchangegal"))))
        paneRows.addNode(contactsControl)
        // Contacts come from the contact tags parsed out of the note in the first step of
        // buildForm.
        contactsControl!!.setItems(noteSections.resolveContacts())

        var currentContainer = VBox(5.0)
        currentContainer.padding = Insets(16.0, 0.0, 0.0, 0.0)
        // Binding managed to visible makes a hidden container give up its layout space as well as
        // its drawing.
        currentContainer.managedProperty().bind(currentContainer.visibleProperty())
        paneRows.addNode(currentContainer)

        attachmentsBox = VBox(5.0)
        val attachmentPanel = OptionPanelBuilder(currentContainer!!)
        attachmentPanel.addBoldLabel(bundle.getString("attachments"))
        attachmentPanel.addNode(attachmentsBox)
        attachmentsBox!!.onDragOver = dragOverHandler
        attachmentsBox!!.onDragDropped = dragDroppedHandler

        val attachmentRows = OptionPanelBuilder(attachmentsBox!!)
        // Each stored attachment URI becomes a row titled with the file name taken from the URI
        // path.
        if (task.attachmentURIs.size > 0) {
            for (attachmentmrl in task.attachmentURIs) {
                val attachment = Attachment()
                attachment.fileUrl = attachmentmrl!!.toString()
                attachment.title = File(attachmentmrl.path).name
                attachmentRows.addNode(RemoveableRow(AttachmentRow(attachment, resourceBundle)))
            }
        }
        // Mail references parsed from the note are shown as removable email rows in the same box
        // as file attachments. onSave tells the two apart by their row content type.
        for (mail in emailsNoteSection.toEmailRows(layoutContext)) {
            attachmentsBox!!.children.add(RemoveableRow(mail))
        }

        attachmentDropTarget.onMouseClicked = EventHandler { pickAttachments() }

        attachmentRows.addNode(attachmentDropTarget)

        val mms = MailManager.instance.getMailStorage()
        // The "attach email" button appears only when at least one mail account is configured.
        if (!mms!!.accountStore.items.isEmpty()) {
            attachmentRows.addButton(bundle.getString("attachemail")) { this.addEmailAttachments() }
        }

        // Only links whose type is "email" and whose URL starts with the mail-link prefix get a
        // clickable row. The container is still created if every link fails that test.
        if (task.getLinks()!!.size > 0) {
            currentContainer = VBox(5.0)
            linksBox = currentContainer
            currentContainer!!.padding = Insets(16.0, 0.0, 0.0, 0.0)
            currentContainer.managedProperty().bind(currentContainer.visibleProperty())
            paneRows.addNode(currentContainer)

            val subContainer = VBox(5.0)
            val subSubpanel = OptionPanelBuilder(currentContainer)
            subSubpanel.addBoldLabel("Google Links")
            subSubpanel.addNode(subContainer)

            val linksPanel = OptionPanelBuilder(subContainer)
            linksContainer = linksPanel
            for (link in task.getLinks()!!) {
                if (StringUtils.startsWith(link!!.link, "https://mail.google.com/mail/#all/") && StringUtils.equals(link.type, "email")) {
                    val element = GoogleTaskLinkView(layoutContext, link)
                    element.onMouseClicked = EventHandler { openLinkedMail(link) }
                    linksPanel.addNode(element)
                }
            }
        }

        val taskAccount = calendarData.getNetworkService().getAccountForTask(task)
        // Accounts that support subtasks get editable rows from subtaskRows. The new-task button
        // appends a row at the end.
        if (taskAccount != null && taskAccount.accountType.isSupportsSubTasks) {
            paneRows.addHeading(bundle.getString("subtasks"))

            currentContainer = VBox(5.0)
            currentContainer.padding = Insets(5.0, 0.0, 5.0, 0.0)

            subtasksContainer = OptionPanelBuilder(currentContainer)
            paneRows.addNode(currentContainer)
            for (currentitem in subtaskRows) {
                subtasksContainer!!.addNode(createSubtaskRow(currentitem))
            }

            paneRows.addButton(bundle.getString("newtask")) { addSubtaskAt(null) }
        }

        // Exchange Graph tasks also get a checklist section. It reuses subtasksContainer, so if
        // both sections are built, later subtask inserts go into the checklist container.
        if (taskAccount!!.accountType == TasksAccountType.EXCHANGE_GRAPH_API) {
            paneRows.addHeading(bundle.getString("subtasks"))

            currentContainer = VBox(5.0)
            currentContainer.padding = Insets(5.0, 0.0, 5.0, 0.0)

            subtasksContainer = OptionPanelBuilder(currentContainer)
            paneRows.addNode(currentContainer)
            if (task.exchangeChecklistItems != null) {
                for (currentitem in checklistItems) {
                    subtasksContainer!!.addNode(createChecklistRow(currentitem))
                }
            }

            paneRows.addButton(bundle.getString("newtask")) { addChecklistRow() }
        }
    }

    private fun addReminderRowFromNow() {
        val date: Date
        // A new reminder starts on the selected due date, or on today when there is none, and is
        // moved to the start of that day by startOfDayCalendar.
        date = if (dueDatePicker!!.dateTimeValue != null) {
            Date.from(dueDatePicker!!.dateTimeValue.atZone(ZoneId.systemDefault()).toInstant())
        } else {
            calendarData.now
        }
        addReminderRow(calendarData.startOfDayCalendar(date))
    }

    private fun addChecklistRow() {
        val newItem = GraphCheckListItem()
        newItem.isChecked = false
        // The item is added to checklistItems so that onSave serializes it even if the user leaves
        // it blank. Focus goes to the new row's text field.
        val o = createChecklistRow(newItem)
        checklistItems.add(newItem)
        subtasksContainer!!.addNode(o)
        (o.children.filtered { it is TextField }[0] as Node).requestFocus()
    }

    private fun addEmailAttachments() {
        DialogUtils.openDialog<Any>(resourceBundle.getString("emails"), "/com/prilelia/desktop/controller/mailchoosercontroller.fxml", layoutContext, { this.setupMailChooser(it) }, true)
    }

    private fun setupMailChooser(mcController: Any) {
        (mcController as MailChooserController).selectionListener = object : com.prilelia.desktop.view.mails.MailMessageSelectionListener { override fun selected(mailMessage: MailMessage) = addEmailRow(mailMessage) }
    }

    private fun pickAttachments() {
        val fc = FileChooser()
        fc.title = bundle.getString("attach")
        val list = fc.showOpenMultipleDialog(attachmentDropTarget!!.scene.window)
        if (list != null) {
            addAttachmentFiles(list)
        }
    }

    private fun openLinkedMail(link: GTasksTaskLink) {
        // Skips the 34-character mail-link prefix that buildForm checked, leaving the mail id.
        val currentMailId = StringUtils.substring(link.link, 34)
        val mms = MailManager.instance.getMailStorage()
        // Messages already stored locally are opened directly. Only when none match is the message
        // fetched from the mail account whose username equals the task account's username,
        // ignoring case.
        val message = mms!!.messages.findAllByMailId(null, currentMailId)
        if (message.size > 0) {
            layoutContext.actions!!.openMailThread(MailThread2(ObservableListWrapper(message), message[0]), null, true)
            return
        }
        val defaultGoogleMailAccount = mms.accountStore.items.stream().filter { st -> StringUtils.equalsIgnoreCase(st!!.username, calendarData.getNetworkService().getAccountForTask(task)!!.username) }.findFirst()
        if (defaultGoogleMailAccount.isPresent) {
            try {
                val msg = MailManager.instance.loadMessage(defaultGoogleMailAccount.get(), currentMailId, null)
                layoutContext.actions!!.openMailThread(MailThread2(ObservableListWrapper(listOf(msg)), msg), null, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun createSubtaskRow(currentitem: TaskItem): HBox {
        val textField = TextField()
        textField.text = currentitem.text
        textField.styleClass.add("taskedit-text-input")
        // The row writes straight into its TaskItem and marks it modified only when the text
        // really changes. onSave uses that flag to decide whether an existing subtask is uploaded
        // again.
        textField.textProperty().addListener { observable, oldValue, newValue ->
            if (!StringUtils.equals(oldValue as String?, newValue as String?)) {
                currentitem.modified = true
                currentitem.text = newValue
            }
        }
        val check = CheckBox()
        check.isSelected = currentitem.isCompleted
        check.selectedProperty().addListener { observable, oldValue, newValue ->
            currentitem.modified = true
            currentitem.isCompleted = newValue
        }
        val box = HBox(5.0, check, textField)
        box.alignment = Pos.CENTER
        HBox.setHgrow(textField, Priority.ALWAYS)
        // Removal only hides the row and moves the item to removedSubtaskRows. The hidden node
        // stays in the container, which is why insertion indexes count only visible rows.
        val remove = Utils.minusButton { event ->
            subtaskRows.remove(currentitem)
            removedSubtaskRows.add(currentitem)
            DialogUtils.setNodeVisible(box, false)
        }
        box.children.add(remove)
        textField.setOnKeyTyped { onSubtaskKeyTyped(box, it) }
        return box
    }

    private fun onSubtaskKeyTyped(box: HBox, event: KeyEvent) {
        // Enter in a subtask inserts a new row right after this one, at its visible index plus
        // one.
        if (event.character == "\r") {
            /* newline */
            addSubtaskAt(subtasksContainer!!.container.children.filtered { it.isVisible }.indexOf(box) + 1)
        }
    }

    /**
     * index counts visible rows and matches positions in subtaskRows, since removed items leave
     * that list. It is mapped to a container index that skips hidden rows. For example, with
     * children [A, hidden B, C], Enter on A gives index 1 → visible C → container index 2, so the
     * new row goes between B and C. An index past the last visible row appends. A null index
     * always appends.
     */
    private fun addSubtaskAt(index: Int?) {
        val newItem = TaskItem(false, "", "", false)
        val o = createSubtaskRow(newItem)
        if (index != null) {
            val visibleRows = subtasksContainer!!.container.children.filtered { it.isVisible }
            val nodeIndex = if (index < visibleRows.size) subtasksContainer!!.container.children.indexOf(visibleRows[index]) else subtasksContainer!!.container.children.size
            subtaskRows.add(index, newItem)
            subtasksContainer!!.addNodeAt(o, nodeIndex, 0)
        } else {
            subtaskRows.add(newItem)
            subtasksContainer!!.addNode(o)
        }
        (o.children.filtered { it is TextField }[0] as Node).requestFocus()
    }

    /**
     * Edits write straight into the GraphCheckListItem, so onSave needs no per-row modified flag.
     * Enter always appends a new checklist row at the end rather than after this one.
     */
    private fun createChecklistRow(currentitem: GraphCheckListItem): HBox {
        val textField = TextField()
        textField.text = currentitem.displayName
        textField.styleClass.add("taskedit-text-input")
        textField.textProperty().addListener { observable, oldValue, newValue ->
            if (!StringUtils.equals(oldValue as String?, newValue as String?)) {
                currentitem.displayName = newValue
            }
        }
        val check = CheckBox()
        check.isSelected = currentitem.isChecked
        check.selectedProperty().addListener { observable, oldValue, newValue -> currentitem.isChecked = newValue }
        val box = HBox(5.0, check, textField)
        box.alignment = Pos.CENTER
        HBox.setHgrow(textField, Priority.ALWAYS)
        val remove = Utils.minusButton { event ->
            checklistItems.remove(currentitem)
            removedChecklistItems.add(currentitem)
            DialogUtils.setNodeVisible(box, false)
        }
        box.children.add(remove)
        textField.setOnKeyTyped { e -> if (e.character == "\r") addChecklistRow() }
        return box
    }

    /**
     * Maps a stored priority value to a button index. Exchange uses 1→high (index 0), 5→low (index
     * 2), and anything else→normal (index 1). Other accounts use the value itself as the index,
     * with 0 to 5 matching the six buttons. Nothing is selected when the selected list's account
     * is not found.
     */
    private fun selectPriority(priority: Int) {
        val account = calendarData.getNetworkService().getAccountByPk((taskListBox!!.selectionModel.selectedItem as TaskList).fkAccount)
        if (account != null) {
            when (account.accountType) {
                TasksAccountType.EXCHANGE -> when (priority) {
                    1 -> priorityButtons!!.setSelected(0)
                    5 -> priorityButtons!!.setSelected(2)
                    else -> priorityButtons!!.setSelected(1)
                }
                else -> {
                    priorityButtons!!.setSelected(priority)
                }
            }
        }
    }

    /**
     * Each button carries the value that onSave stores: Exchange stores 1, 0 or 5, and other
     * accounts store 0 to 5. The buttons are not rebuilt if no list is selected or its account is
     * unknown.
     */
    private fun rebuildPriorityButtons() {
        val tasklist = taskListBox!!.selectionModel.selectedItem
        if (tasklist != null) {
            val account = calendarData.getNetworkService().getAccountByPk(tasklist.fkAccount)
            if (account != null) {
                when (account.accountType) {
                    TasksAccountType.EXCHANGE -> priorityButtons!!.setButtons(
                            ToggleButtonWithItem(bundle.getString("prio_high"), 1),
                            ToggleButtonWithItem(bundle.getString("prio_normal"), 0),
                            ToggleButtonWithItem(bundle.getString("prio_low"), 5)
                    )
                    else -> priorityButtons!!.setButtons(
                            ToggleButtonWithItem(" ", 0),
                            ToggleButtonWithItem("1", 1),
                            ToggleButtonWithItem("2", 2),
                            ToggleButtonWithItem("3", 3),
                            ToggleButtonWithItem("4", 4),
                            ToggleButtonWithItem("5", 5)
                    )
                }
            }
        }
    }

    private fun addReminderRow(date: Date) {
        // The Date is shown in the system default zone. collectReminders converts back using the
        // same zone.
        val remove = RemoveableRow(DateTimeHBox(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault())))
        reminderBox!!.children.add(remove)
    }

    override fun layoutChildren() {
        super.layoutChildren()

        // Runs only on the first layout pass, after the title editor has a size.
        if (layoutApplied == false) {
            layoutApplied = true

            Platform.runLater { titleHandler!!.refreshLayout() }
        }
    }

    override fun getXMLFilename() = "/com/prilelia/desktop/controller/edittask.fxml"

    /**
     * The order matters. The note is rebuilt step by step as user text, then the recurrence rule,
     * then contact tags, then mail tags, then file URLs. Completion is set after that. The task is
     * stored before the subtasks, because new subtasks take task.pk as their parent. Updates are
     * sent last.
     */
    fun onSave() {
        val oldPk = task.fkTasksList
        task.setName(titleHandler!!.getText())
        task.setFkTasksList(taskListBox!!.value.pk, taskListBox!!.value as GTasksList)
        task.note = notesArea!!.text
        task.isHtml = false
        task.setPriority(priorityButtons!!.getSelectedButton().item!!)
        task.setNeedsUpload(true)
        // The due date is stored as an eight-digit year-month-day string from the picker's local
        // date. The due time is first cleared and is only set again when a time parses.
        task.dueDate = if (dueDatePicker!!.dateTimeValue != null) dueDatePicker!!.dateTimeValue.format(DateTimeFormatter.ofPattern("yyyyMMdd")) else null
        task.setHasDueTime(false)
        if (timePickerDueDate != null) {
            // A blank or unparseable time leaves the task without a due time.
            if (StringUtils.isBlank(timePickerDueDate!!.value)) {
                // Keine Zeit eingegeben - ohne Zeit.
            } else {
                val time = Utils.parseTime(timePickerDueDate!!.value)
                if (time != null) {
                    task.dueHour = time.hour
                    task.dueMinute = time.minute
                    task.setHasDueTime(true)
                }
            }
        }
        for (reminder in collectReminders()) {
            task.addReminder(reminder, calendarData)
        }
        val currentNotes = java.lang.StringBuilder()
        // Recurrence is written as a rule text appended to the note. appendLine is used only when
        // both the note and the rule are non-empty. Otherwise the two are plainly concatenated,
        // with null treated as an empty note.
        if (recurrencePane!!.isRecurring) {
            TaskUtils.appendRecurrenceRule(recurrencePane!!.createParseRecurrence(), calendarData,
                    currentNotes)
        }
        if (!StringUtils.isBlank(task.note) && currentNotes.isNotEmpty()) {
            task.note = ContactTextUtils.appendLine(task.note, currentNotes.toString())
        } else {
            task.note = StringUtils.defaultString(task.note) + currentNotes.toString()
        }
        // A TreeSet drops duplicate and blank contact entries and keeps them sorted before they
        // are tagged into the note.
        val contactItems = TreeSet<String?>()
        for (row in contactsControl!!.rows) {
            val text = row!!.textField!!.text
            if (!StringUtils.isBlank(text)) {
                contactItems.add(text)
            }
        }
        noteSections.setItems(contactItems)
        task.note = noteSections.tagWithItems(task.note)

        val mailItems = java.util.TreeSet<String?>()
        val fileAttachmentsList = java.lang.StringBuilder()
        // Email rows add their linked mail content to the mail tags. File rows are joined with
        // single spaces, for example "file:/a file:/b", and written on a new final line of the
        // note.
        for (elem in attachmentsBox!!.children) {
            if (elem is RemoveableRow<*>) {
                if (elem.content is EmailRow) {
                    mailItems.add((elem.content as EmailRow).linkedEmailContent)
                } else if (elem.content is AttachmentRow) {
                    if (!fileAttachmentsList.isEmpty()) fileAttachmentsList.append(" ")
                    fileAttachmentsList.append((elem.content as AttachmentRow).attachment!!.fileUrl)
                }
            }
        }
        emailsNoteSection.setItems(mailItems)
        task.note = emailsNoteSection.tagWithItems(task.note)
        if (fileAttachmentsList.length > 0) {
            if (!task.note!!.endsWith("\n")) {
                task.note += "\n"
            }
            task.note += fileAttachmentsList.toString()
        }
        // Completion is set through the recurrence-aware method after the note, which now holds
        // the recurrence rule, has been rebuilt.
        task.setCompletedAndCheckRecurrence(completedCheckBox!!.isSelected, calendarData)
        val list = ArrayList<GraphCheckListItem>()
        // Only display name, checked state, id and creation time are copied. An empty list stores
        // null rather than an empty JSON array. A serialization failure is printed and leaves the
        // previous value in place.
        for (current in checklistItems) {
            val currentitem = GraphCheckListItem()
            currentitem.isChecked = current!!.isChecked
            currentitem.displayName = current.displayName
            currentitem.id = current.id
            currentitem.createdDateTime = current.createdDateTime
            list.add(currentitem)
        }
        if (list.isEmpty()) {
            task.exchangeChecklistItems = null
        } else {
            try {
                val om = ObjectMapper()
                task.exchangeChecklistItems = om.writeValueAsString(list)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // A task that has an identifier and whose list changed is moved from its old list.
        // Otherwise it is saved in place.
        if (task.identifier != null && task.fkTasksList != oldPk) {
            calendarData.getNetworkService().moveTask(calendarData.getNetworkService().findTaskList(oldPk), task, null, 0)
        } else {
            calendarData.getNetworkService().saveTask(task)
        }
        skipConfirmation = true
        actionsManager.editEvent(null)

        val tasklist = calendarData.getNetworkService().getTasksList(task.fkTasksList)
        var previousTask: GTasksTask? = null
        // Existing subtasks are found by their stored key. Rows with a blank key, which includes
        // every new row, become new tasks in the task's list under this task. previousTask chains
        // the rows so each new subtask is placed after the one before it, keeping the on-screen
        // order.
        for (currentitem in subtaskRows) {
            var currentCalItem = if (!StringUtils.isBlank(currentitem.taskPk)) calendarData.getNetworkService().findTaskByIntentPk(currentitem.taskPk) as GTasksTask? else null
            if (currentCalItem != null) {
                currentCalItem.setNeedsUpload(currentitem.modified)
            } else {
                currentCalItem = GTasksTask()
                currentCalItem!!.setFkTasksList(tasklist.pk, tasklist)
                currentCalItem!!.oldfkTasksList = currentCalItem!!.fkTasksList
                currentCalItem!!.setParentId(task.pk)
                currentCalItem!!.setNeedsUpload(true)
                tasklist.addTaskOnSameLevelAfter(currentCalItem, previousTask, task)
            }
            currentCalItem!!.setName(currentitem.text)
            currentCalItem!!.setCompleted(currentitem.isCompleted)

            calendarData.getNetworkService().saveTask(currentCalItem)
            previousTask = currentCalItem
        }
        // Removed rows with a key that can be resolved are deleted together. Rows that were added
        // and removed before any save have no stored task and are skipped.
        if (!removedSubtaskRows.isEmpty()) {
            val removedCalItems: java.util.ArrayList<GTasksTask> = java.util.ArrayList()
            for (currentitem in removedSubtaskRows) {
                val currentCalItem = calendarData.getNetworkService().findTaskByIntentPk(currentitem.taskPk) as GTasksTask?
                if (currentCalItem != null) {
                    removedCalItems.add(currentCalItem)
                }
            }
            tasklist.deleteTasks(removedCalItems)
        }
        // Each old due date and reminder becomes a DELETE and each current one becomes an ADD,
        // with reminder dates passed through adjustDate. For example, a task moved from one day to
        // another with one reminder gives four updates.
        val updates = java.util.ArrayList<TaskUpdate>()
        updates.add(TaskUpdate(TaskUpdate.Type.DELETE, task, originalDueDate))
        updates.add(TaskUpdate(TaskUpdate.Type.ADD, task, task.getDueDateAsDate(calendarData.timeZone)))
        if (originalReminders != null) {
            originalReminders!!.forEach { e: Date? ->
                updates.add(TaskUpdate(TaskUpdate.Type.DELETE, task, layoutContext.database!!.adjustDate(e)))
            }
        }
        if (task.isHasReminders) {
            task.getReminders(layoutContext.database!!.timeZone, layoutContext.database, false, layoutContext.database!!.localCalendar)?.forEach { e: Date ->
                updates.add(TaskUpdate(TaskUpdate.Type.ADD, task, layoutContext.database!!.adjustDate(e)))
            }
        }
        ConvertTranslations()
        calendarData.getNetworkService().onTasksUpdated(*updates.toTypedArray<TaskUpdate>())
        actionsManager.refreshViews()
        // With the jump preference set, the views move to the new due date after saving.
        if (dueDatePicker!!.dateTimeValue != null && PropertyUtils.getBooleanPropertyOrDefault("edittaskjumpselday", false)) {
            actionsManager.navigateBy(Date.from(dueDatePicker!!.dateTimeValue.atZone(ZoneId.systemDefault()).toInstant()), false)
        }
        if (onFinished != null) {
            onFinished.run()
        }
    }

    /**
     * reminderBox holds only rows made by addReminderRow, so every child can be cast. Rows marked
     * deleted are skipped, and each remaining picker value becomes an absolute-time reminder.
     */
    private fun collectReminders(): List<Reminder> {
        val reminders = ArrayList<Reminder>()
        for (elem in reminderBox!!.children) {
            val dtr = elem as RemoveableRow<*>
            if (!dtr.isDeleted) {
                val picker = dtr.content as DateTimeHBox
                val reminder = Reminder()
                reminder.setAbsoluteTime(Date.from(picker.dateTimePicker.dateTimeValue.atZone(ZoneId.systemDefault()).toInstant()))
                reminders.add(reminder)
            }
        }
        return reminders
    }

    fun onCancel() {
        skipConfirmation = true
        actionsManager.editEvent(null)
    }

    fun onDelete() {
        // Passes the task to the actions manager before closing the editor without a confirmation
        // check.
        actionsManager.openTask(task)
        skipConfirmation = true
        actionsManager.editEvent(null)
    }

    override fun canBeClosed(returnvalueCallback: ResultCallback<Boolean>) {
        if (skipConfirmation) {
            returnvalueCallback.finished(true)
            return
        }
        // Only title, notes, due date string, priority and reminders are compared here. Title and
        // notes are compared against the snapshot's display title and the rewritten originalNotes.
        // A missing priority selection counts as 0.
        if (StringUtils.equals(titleHandler!!.getText(), originalTask!!.getDisplayTitleWithoutPriority(calendarData)) &&
                StringUtils.equals(notesArea!!.text, originalNotes) &&
                StringUtils.equals(if (dueDatePicker!!.dateTimeValue != null) dueDatePicker!!.dateTimeValue.format(DateTimeFormatter.ofPattern("yyyyMMdd")) else null, originalTask!!.dueDate) &&
                (priorityButtons!!.getSelectedButton().item ?: 0) == originalTask!!.priority) {
            val reminderList = collectReminders();
            val containingReminders: Collection<Date>
            val originalReminderList = originalTask!!.getReminders(calendarData.timeZone, calendarData, false, calendarData.localCalendar)
            if (originalReminderList != null) {
                containingReminders = originalReminderList
            } else {
                containingReminders = Collections.emptyList<Date>();
            }
            val hasUpdates: Boolean;
            // Reminders count as unchanged when both sides have the same count and each new
            // reminder time equals some original date. For example, two rows at the same two times
            // as the originals means no change. Any change falls through to the base class's
            // check.
            if (reminderList.size != containingReminders.size) {
                hasUpdates = true;
            } else {
                hasUpdates = !(reminderList.all { re -> containingReminders.stream().anyMatch { date -> re.absoluteTime == date } })
            }
            if (!hasUpdates) {
                returnvalueCallback.finished(true)
                return
            }
        }
        super.canBeClosed(returnvalueCallback)
    }

    private fun addEmailRow(message: MailMessage) {
        // Vor der neuen Zeile hinzufügen...
        attachmentsBox!!.children.add(attachmentsBox!!.children.indexOf(attachmentDropTarget), RemoveableRow(EmailRow(message.messageId, layoutContext)))
    }

    private fun addAttachmentFiles(list: List<File>) {
        for (file in list) {
            val attachment = Attachment()
            attachment.fileUrl = file.toURI().toString()
            attachment.title = file.name
            // Each file is queued separately. The drop target's index is looked up when the row is
            // actually inserted, so rows land in list order before the drop target.
            Platform.runLater(Runnable {
                attachmentsBox!!.children.add(attachmentsBox!!.children.indexOf(attachmentDropTarget), RemoveableRow(AttachmentRow(attachment, resourceBundle)))
            })
        }
    }

    fun onSaveICS() {
        val chooser = FileChooserDialog()
        chooser.lastDirectoryKey = "taskssaveicsdir"
        chooser.setDialogTitle(bundle.getString("save"))
        chooser.fileChooser.getExtensionFilters().add(FileChooser.ExtensionFilter(bundle.getString("icsfile") + " (*.ics)", "*.ics"))
        // A cancelled dialog returns null and ends the method. Write or parse errors are printed
        // and shown in an error dialog.
        val file = chooser.saveFile(buttonSave!!.scene.window) ?: return
        try {
            val writer = PrintWriter(file, "utf-8")
            TranslationConverter()
            ICSTextUtils.writeTask(writer, calendarData, task!!, false)
            writer.close()
        } catch (e: IOException) {
            e.printStackTrace()
            DialogUtils.showError("Save Task ICS", e)
        } catch (e: ParseException) {
            e.printStackTrace()
            DialogUtils.showError("Save Task ICS", e)
        }
    }

    private fun onDragDropped(event: DragEvent) {
        val db = event.dragboard
        val files = db.files
        // Dropped files become attachment rows. A mail drag preview, checked separately, adds one
        // email row per message.
        if (files != null && files.size > 0) {
            addAttachmentFiles(files)
            event.consume()
        }

        val currentPayload = DragDropContainer.preview
        if (currentPayload != null) {
            if (currentPayload is NoteDragPreview) {
                val preview = currentPayload as NoteDragPreview?
                // the dragged entries are not copied into this task
                for (source in preview!!.notes) {
                }
                // The shared preview is cleared after either kind is handled, so a later drop does
                // not see the same payload again.
                DragDropContainer.preview = null
            } else if (currentPayload is MailDragPreview) {
                val preview = currentPayload as MailDragPreview?
                preview!!.messages.forEach { s -> addEmailRow(s) }
                DragDropContainer.preview = null
            }
        }
    }

}
