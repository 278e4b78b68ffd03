/*
 * Builds a dialog that lists each field of a template event under a checkbox that decides whether
 * that field is applied, and lets the user either save those choices or switch to a full editor.
 * The host must call initialize, then setProgramSettings, then setTemplateEvent, because the last
 * one dereferences both the panel builder and the settings with !!. Toggling a checkbox writes
 * straight into the held TemplateEvent, and Save hands that event to TemplatesManager. Edit swaps
 * the scene root for a TemplateEditView, whose close callback restores the old root and rebuilds
 * the list.
 */
package com.prilelia.desktop.controller

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.TemplateEvent
import com.prilelia.desktop.persistency.CalendarEventStore
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.view.custom.CheckSource
import com.prilelia.desktop.view.custom.CheckTarget
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.templates.TemplateEditView
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

class EditTemplateEventController: ProgramSettingsAware, Initializable {
    @FXML
    var hBoxButtons: HBox? = null

    /**
     * Replaced in initialize with a builder over vBoxEntries, so every section added later lands
     * in that box.
     */
    @FXML
    private var pr: OptionPanelBuilder? = null

    @FXML
    var vBoxEntries: VBox? = null

    /**
     * Set through setProgramSettings; it supplies the resource bundle, the calendar data and the
     * time zone used to build the list.
     */
    private var programSettings: LayoutContext? = null
    /**
     * The event whose use flags the checkboxes change in place; the same object is kept across
     * editing and restoring.
     */
    private var templateEvent: TemplateEvent? = null

    /**
     * Runs after FXML injection, so hBoxButtons and vBoxEntries are already set; the button
     * handlers go through the companion and pass this controller explicitly.
     */
    override fun initialize(location: URL, resources: ResourceBundle) {
        pr = OptionPanelBuilder(vBoxEntries)

        val buttonSave = Button("Save")
        // As the default button, Save is triggered by the Enter key.
        buttonSave.isDefaultButton = true
        buttonSave.onAction = EventHandler { event -> onSave(this, event) }
        hBoxButtons!!.children.add(buttonSave)

        val buttonEdit = Button("Edit")
        buttonEdit.onAction = EventHandler { event -> onEdit(this, event) }
        hBoxButtons!!.children.add(buttonEdit)
    }

    override fun setProgramSettings(programSettings: LayoutContext) {
        this.programSettings = programSettings
    }

    /**
     * Rebuilds the whole list each time it is called, so calling it again, as restoreRoot does,
     * refreshes the labels after editing. Each section is a header checkbox bound by getter and
     * setter lambdas to one use flag, followed by plain labels showing the template's current
     * value.
     */
    fun setTemplateEvent(templateEvent: TemplateEvent?) {
        this.templateEvent = templateEvent

        val bundle: ResourceBundle = programSettings!!.bundle
        val db: CalendarDataManager = programSettings!!.calendarData

        val eventDateFormat = CalendarEventStore.createTimeFormat(programSettings!!.calendarData.timeZone)

        // Clearing first keeps a second call from appending a duplicate set of sections.
        pr!!.clear()

        pr!!.addBoldLabel(bundle.getString("templatespleasechoosewhichfieldsshouldbereplaced"))

        var label = bundle.getString("usetitle")
        addCheckBoxSection(label, { getUseTitle(templateEvent) }, { b -> setUseTitle(templateEvent, b) })

        // The !! here also narrows the parameter to non-null, which lets every later accessor take
        // TemplateEvent instead of TemplateEvent?.
        pr!!.addPlainLabel(templateEvent!!.title)

        label = bundle.getString("usestarttime")
        addCheckBoxSection(label, { getUseStartTime(templateEvent) }, { b -> setUseStartTime(templateEvent, b) })

        pr!!.addPlainLabel(eventDateFormat.format(templateEvent.startTime))

        label = bundle.getString("useduration")
        addCheckBoxSection(label, { getUseDuration(templateEvent) }, { b -> setUseDuration(templateEvent, b) })

        pr!!.addPlainLabel("${templateEvent.durationInMinutes} ${bundle.getString("minutes")}")

        label = bundle.getString("uselocation")
        addCheckBoxSection(label, { getUseLocation(templateEvent) }, { b -> setUseLocation(templateEvent, b) })

        pr!!.addPlainLabel(templateEvent.location)

        label = bundle.getString("usecalendar")
        addCheckBoxSection(label, { getUseFkCalendar(templateEvent) }, { b -> setUseFkCalendar(templateEvent, b) })

        // If no calendar has that key, the label is left empty instead of failing.
        pr!!.addPlainLabel(db.getCalendarByPk(templateEvent.fkCalendar)?.displayTitle ?: "")

        label = bundle.getString("usereminders")
        addCheckBoxSection(label, { getUseReminders(templateEvent) }, { b -> setUseReminders(templateEvent, b) })

        // One label per reminder; when there are no reminders, only the checkbox is shown.
        for (reminder in templateEvent.reminders) {
            pr!!.addPlainLabel(reminder.toString())
        }

        label = bundle.getString("userecurrence")
        addCheckBoxSection(label, { getUseRecurrence(templateEvent) }, { b -> setUseRecurrence(templateEvent, b) })

        // The recurrence text appears only when a parsed recurrence exists, while its checkbox is
        // added either way.
        if (templateEvent._parsedRecurrence != null) {
            pr!!.addPlainLabel(templateEvent._parsedRecurrence!!.getAsText(ConvertTranslations(), db, true, bundle))
        }

        label = bundle.getString("usedescription")
        addCheckBoxSection(label, { getUseComment(templateEvent) }, { b -> setUseComment(templateEvent, b) })

        pr!!.addPlainLabel(templateEvent.comment)

        label = bundle.getString("useattendees")
        addCheckBoxSection(label, { getUseAttendees(templateEvent) }, { b -> setUseAttendees(templateEvent, b) })

        // One label per attendee email; an empty attendee list leaves just the checkbox.
        for (attendee in templateEvent.attendees) {
            pr!!.addPlainLabel(attendee.email)
        }

        label = bundle.getString("useprivacy")
        addCheckBoxSection(label, { getUseVisibility(templateEvent) }, { b -> setUseVisibility(templateEvent, b)})

        pr!!.addPlainLabel(templateEvent.visibility.name)

        label = bundle.getString("useshowmeas")
        addCheckBoxSection(label, { getUseTransparency(templateEvent) }, { b -> setUseTransparency(templateEvent, b)})

        pr!!.addPlainLabel(templateEvent.transparency.name)

        label = bundle.getString("useicon")
        addCheckBoxSection(label, { getUseIcon(templateEvent) }, { b -> setUseIcon(templateEvent, b) })

        val icon = Utils.iconView(templateEvent.iconWeblink, null, 0)

        pr!!.addNodeAt(icon, null, 0)
    }

    /**
     * Shared by every section: the header style class and the unbounded maximum width let the
     * checkbox stretch across the box as a section heading.
     */
    private fun addCheckBoxSection(label: String, source: CheckSource, target: CheckTarget) {
        val checkbox = pr!!.addCheckBox(label, source, target)
        checkbox.styleClass.add("templateCheckboxHeader")
        checkbox.maxWidth = Double.MAX_VALUE
    }

    companion object {
        /**
         * Passes the edited template to TemplatesManager, then closes whichever window holds the
         * clicked button.
         */
        private fun onSave(controller: EditTemplateEventController, event: ActionEvent) {
            TemplatesManager.getInstance().saveOrder(controller.templateEvent)

            (event.source as Node).scene.window.hide()
        }

        /**
         * Copies the template into a fresh Event for the editor, then replaces the scene root; the
         * old root is kept so the callback can put it back.
         */
        private fun onEdit(controller: EditTemplateEventController, event: ActionEvent) {
            val n: Node = controller.vBoxEntries!!

            val scene = n.scene
            val oldParent = scene.root

            val ev = Event()
            controller.templateEvent!!.writeDataIntoEvent(ev, true, controller.programSettings!!.calendarData)

            val parent = TemplateEditView(ev, controller.templateEvent, controller.programSettings, { restoreRoot(scene, oldParent, controller) }) as Parent
            scene.root = parent
        }

        /**
         * Called through the editor's callback: it restores the list view and reruns
         * setTemplateEvent on the same template, so the labels show any changes made in the
         * editor.
         */
        private fun restoreRoot(scene: Scene, parent: Parent?, controller: EditTemplateEventController) {
            scene.root = parent
            controller.setTemplateEvent(controller.templateEvent)
        }

        /**
         * Each getter and setter pair adapts one use flag to the CheckSource and CheckTarget
         * lambdas. This pair takes a nullable event because the title section is built before the
         * parameter is narrowed.
         */
        private fun getUseTitle(event: TemplateEvent?): Boolean {
            return event!!.isUseTitle
        }

        private fun setUseTitle(event: TemplateEvent?, b: Boolean) {
            event!!.isUseTitle = b
        }

        private fun getUseStartTime(event: TemplateEvent): Boolean {
            return event.isUseStartTime
        }

        private fun setUseStartTime(event: TemplateEvent, b: Boolean) {
            event.isUseStartTime = b
        }

        private fun getUseDuration(event: TemplateEvent): Boolean {
            return event.isUseDuration
        }

        private fun setUseDuration(event: TemplateEvent, b: Boolean) {
            event.isUseDuration = b
        }

        private fun getUseLocation(event: TemplateEvent): Boolean {
            return event.isUseLocation
        }

        private fun setUseLocation(event: TemplateEvent, b: Boolean) {
            event.isUseLocation = b
        }

        private fun getUseFkCalendar(event: TemplateEvent): Boolean {
            return event.isUseFkCalendar
        }

        private fun setUseFkCalendar(event: TemplateEvent, b: Boolean) {
            event.isUseFkCalendar = b
        }

        private fun getUseReminders(event: TemplateEvent): Boolean {
            return event.isUseReminders
        }

        private fun setUseReminders(event: TemplateEvent, b: Boolean) {
            event.isUseReminders = b
        }

        private fun getUseRecurrence(event: TemplateEvent): Boolean {
            return event.isUseRecurrence
        }

        private fun setUseRecurrence(event: TemplateEvent, b: Boolean) {
            event.isUseRecurrence = b
        }

        private fun getUseComment(event: TemplateEvent): Boolean {
            return event.isUseComment
        }

        private fun setUseComment(event: TemplateEvent, b: Boolean) {
            event.isUseComment = b
        }

        private fun getUseAttendees(event: TemplateEvent): Boolean {
            return event.isUseAttendees
        }

        private fun setUseAttendees(event: TemplateEvent, b: Boolean) {
            event.isUseAttendees = b
        }

        private fun getUseVisibility(event: TemplateEvent): Boolean {
            return event.isUseVisibility
        }

        private fun setUseVisibility(event: TemplateEvent, b: Boolean) {
            event.isUseVisibility = b
        }

        private fun getUseTransparency(event: TemplateEvent): Boolean {
            return event.isUseTransparency
        }

        private fun setUseTransparency(event: TemplateEvent, b: Boolean) {
            event.isUseTransparency = b
        }

        private fun getUseIcon(event: TemplateEvent): Boolean {
            return event.isUseIcon
        }

        private fun setUseIcon(event: TemplateEvent, b: Boolean) {
            event.isUseIcon = b
        }
    }
}
