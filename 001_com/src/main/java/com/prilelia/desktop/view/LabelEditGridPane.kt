/*
 * Builds a two-column label/editor form. Each add method places one row at nextRow, with the label
 * in column 0 and the editor in column 1, then moves to the next row, so rows appear in call
 * order. Editors report every change back through the caller's setText or setValue callback rather
 * than holding the data themselves. When a visibility property is given, it shows or hides the
 * row's cells, and hidden cells also give up their layout space.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.ContactEventLoader
import com.sun.javafx.collections.ObservableListWrapper
import java.time.LocalDate
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ObservableValue
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.DatePicker
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.util.StringConverter

/**
 * Specialized GridPane for label/edit forms.
 */
class LabelEditGridPane(val calendarData: CalendarDataManager, width: Double = 100.0) : GridPane() {
    /**
     * Row index for the next entry; every add method uses it for all of its cells and then
     * increments it once, so rows never overlap.
     */
    private var nextRow = 0

    init {
        // The label column has a fixed width; the editor column starts at 100 px, grows without
        // limit, left-aligns its content and fills its width.
        columnConstraints.add(ColumnConstraints(width))
        columnConstraints.add(ColumnConstraints(100.0, 100.0, Double.MAX_VALUE, Priority.ALWAYS, javafx.geometry.HPos.LEFT, true))
    }

    fun addLabeledEntry(label: String, text: String?, setText: (String) -> Unit) {
        addLabeledEntry(label, null, text, setText)
    }

    fun addLabeledEntry(label: String, visibleProperty: ObservableValue<Boolean>?, text: String?, setText: (String) -> Unit) {
        val lblName = Label(label)
        add(lblName, 0, nextRow)

        if (visibleProperty != null) {
            // Tying managed to visible makes a hidden row take no space. Once visible is bound to
            // the outside value, it can no longer be set directly on this node.
            lblName.managedProperty().bind(lblName.visibleProperty())
            lblName.visibleProperty().bind(visibleProperty)
        }

        val name = TextField(text)
        // The listener is attached after the TextField is built with its initial text, so setText
        // sees only user edits, one call per text change.
        name.textProperty().addListener { _, _, newValue -> setText(newValue) }
        GridPane.setMargin(name, Insets(2.0))

        if (visibleProperty != null) {
            name.managedProperty().bind(name.visibleProperty())
            name.visibleProperty().bind(visibleProperty)
        }
        add(name, 1, nextRow)
        nextRow++
    }

    fun addLabeledEntry(label: String, region: Region) {
        add(Label(label), 0, nextRow)
        GridPane.setMargin(region, Insets(2.0))
        add(region, 1, nextRow)
        nextRow++
    }

    fun addBoldHeader(label: String) {
        val nameText = Label(label)
        // A header occupies column 0 alone and still uses up a full row.
        nameText.styleClass.add("contactaddressheader")
        add(nameText, 0, nextRow)
        nextRow++
    }

    fun addLabeledTextAreaEntry(label: String, text: String?, setText: (String) -> Unit) {
        addLabeledTextAreaEntry(label, null, text, setText)
    }

    fun addLabeledTextAreaEntry(
        label: String,
        visibleProperty: BooleanProperty?,
        text: String?,
        setText: (String) -> Unit,
        textArea: TextArea? = null
    ) {
        addLabeledTextAreaEntry(label, visibleProperty, text, setText, textArea, null)
    }

    fun addLabeledTextAreaEntry(
        label: String,
        visible: BooleanProperty?,
        initialText: String?,
        setText: (String) -> Unit,
        setTextArea: TextArea? = null,
        programSizePersist: SizePersist? = null
    ) {
        val lblNotes = Label(label)
        add(lblNotes, 0, nextRow)

        if (visible != null) {
            lblNotes.managedProperty().bind(lblNotes.visibleProperty())
            lblNotes.visibleProperty().bind(visible)
        }

        // Use ResizableTextArea instead of plain TextArea
        var notes = if (setTextArea != null) {
             ResizableTextArea(setTextArea, sizePersist = programSizePersist)
        } else {
             ResizableTextArea(initialText, programSizePersist)
        }

        notes.textProperty().addListener { _, _, newValue -> setText(newValue) }

        GridPane.setMargin(notes, Insets(2.0))
        // The minimum height keeps the area from shrinking below roughly a few lines when space is
        // tight.
        notes.minHeight = 60.0

        if (visible != null) {
            notes.managedProperty().bind(notes.visibleProperty())
            notes.visibleProperty().bind(visible)
        }
        add(notes, 1, nextRow)
        nextRow++
    }

    fun addLabeledDateEntry(label: String, text: String?, format: String, setText: (String) -> Unit) {
        add(Label(label), 0, nextRow)
        val dob = DatePicker()
        // The stored text is converted to the picker's initial date by the contact event loader.
        dob.value = ContactEventLoader.parseBirthdayToLocalDate(calendarData, text)

        // Display pattern is the locale's short date pattern with "yy" widened to four digits,
        // e.g. "M/d/yy" becomes "M/d/yyyy".
        val theDateFormat = DateTimeFormatter.ofPattern(DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, null, IsoChronology.INSTANCE, Locale.getDefault()).replace("yy", "yyyy"))
        dob.converter = object : StringConverter<LocalDate>() {
            override fun toString(date: LocalDate?): String = if (date != null) theDateFormat.format(date) else ""

            override fun fromString(string: String?): LocalDate? =
                if (string.isNullOrEmpty()) null else LocalDate.parse(string, theDateFormat)
        }
        // The caller receives the date in its own `format` pattern, not the display pattern; a
        // cleared picker reports "".
        dob.valueProperty().addListener { _, _, newValue ->
            setText(if (newValue != null) newValue.format(DateTimeFormatter.ofPattern(format)) else "")
        }
        dob.focusedProperty().addListener { _, _, focused ->
            // commit the typed text when the picker loses focus
            if (!focused) {
                try {
                    // Text typed into the editor is re-parsed on blur; if it yields a new date,
                    // setting value also fires the value listener, so setText can run twice with
                    // the same string.
                    val date = LocalDate.parse(dob.editor.text, theDateFormat)
                    dob.value = date
                    setText(date.format(DateTimeFormatter.ofPattern(format)))
                } catch (e: DateTimeParseException) {
                    // keep the previous value
                }
            }
        }

        GridPane.setMargin(dob, Insets(2.0))
        add(dob, 1, nextRow)
        nextRow++
    }

    fun addLabeledEntry(
        label: String,
        text: String?,
        availableOptions: Set<String>,
        textForOption: (String) -> String,
        setText: (String) -> Unit,
        editable: Boolean = false,
        otherLabel: String? = null,
        otherText: String? = null,
        setOtherText: ((String) -> Unit)? = null,
        visibleProperty: BooleanProperty? = null
    ) {
        // With no current value, the "other" label is shown as the selection.
        val actualText = text ?: otherLabel
        // Maps display text back to the option; if two options render the same text, the later one
        // wins.
        val values = availableOptions.associateBy { textForOption(it) }

        val lblName = Label(label)
        add(lblName, 0, nextRow)

        if (visibleProperty != null) {
            lblName.managedProperty().bind(lblName.visibleProperty())
            lblName.visibleProperty().bind(visibleProperty)
        }

        val comboBox = ComboBox(ObservableListWrapper(availableOptions.toList()))

        // An "other" label forces the box to be editable so that free text can be typed.
        comboBox.isEditable = editable || otherLabel != null
        if (otherLabel != null && actualText == otherLabel) {
            // When the stored value is the "other" label, the box shows the custom text instead.
            comboBox.value = otherText
        } else {
            comboBox.value = actualText
        }

        comboBox.valueProperty().addListener { _, _, newValue ->
            val option = values[newValue] ?: newValue
            // Example: options {"home","work"}, otherLabel "custom": typing "gym" calls
            // setText("custom") and setOtherText("gym"). Without an otherLabel, typed text goes
            // straight to setText.
            if (otherLabel != null && option != null && !availableOptions.contains(option)) {
                // a typed value that is not one of the options goes to the "other" field
                setText(otherLabel)
                setOtherText?.invoke(option)
            } else {
                setText(option ?: "")
            }
        }

        comboBox.setCellFactory {
            object : ListCell<String>() {
                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (empty || item == null) {
                        this.text = ""
                    } else {
                        this.text = textForOption(item)
                    }
                }
            }
        }

        // Options render as display text, and any other string renders as typed; fromString maps
        // display text back to its option, otherwise returning the string itself.
        comboBox.converter = object : StringConverter<String>() {
            override fun toString(option: String?): String =
                if (option != null && availableOptions.contains(option)) textForOption(option) else option ?: ""

            override fun fromString(string: String?): String? =
                availableOptions.firstOrNull { textForOption(it) == string } ?: string
        }

        // The HBox wrapper lets the editor cell stretch to the full column width.
        val lb = HBox(5.0, comboBox)
        lb.maxWidth = Double.MAX_VALUE
        GridPane.setMargin(lb, Insets(2.0))
        lb.alignment = Pos.BASELINE_LEFT
        if (visibleProperty != null) {
            lb.managedProperty().bind(lb.visibleProperty())
            lb.visibleProperty().bind(visibleProperty)
        }
        add(lb, 1, nextRow)
        GridPane.setHgrow(lb, Priority.ALWAYS)
        nextRow++
    }

    /**
     * A checkbox row. When selectedFromGroup is shared by several rows, they act like radio
     * buttons, each identified by its groupEntry.
     */
    fun <T> addLabeledEntry(label: String, value: Boolean, selectedFromGroup: SimpleObjectProperty<T>?, groupEntry: T, setValue: (Boolean) -> Unit) {
        // An empty label keeps column 0 occupied for this row.
        add(Label(), 0, nextRow)
        val visibleCheckbox = CheckBox(label)

        visibleCheckbox.isSelected = value
        visibleCheckbox.selectedProperty().addListener { _, _, selected ->
            setValue(selected)
            if (selected) {
                selectedFromGroup?.set(groupEntry)
            }
        }
        GridPane.setMargin(visibleCheckbox, Insets(2.0))

        add(visibleCheckbox, 1, nextRow)

        // When the group moves to another entry, this box unchecks, and its own listener then
        // reports false through setValue.
        selectedFromGroup?.addListener { _, _, newValue -> visibleCheckbox.isSelected = newValue == groupEntry }
        nextRow++
    }
}
