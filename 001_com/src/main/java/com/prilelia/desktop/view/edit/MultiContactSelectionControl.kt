/*
 * Keeps a vertical list of attendee rows backed by attendeesTextFields, whose last entry is the
 * blank emptyRow used for typing new input. setItems and addContact insert rows just before that
 * blank entry, both in the list and in the layout, so list order matches screen order. getItems
 * collects the non-null first values of the entries. hasEntriesProperty is updated by setItems to
 * show whether any row besides the blank one exists. Contact suggestions come from ContactManager
 * through contactSource.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.view.SearchRequest
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper

import java.util.ArrayList

import javafx.beans.property.SimpleBooleanProperty
import javafx.collections.ObservableList
import javafx.scene.control.TextField
import javafx.scene.layout.VBox
import javafx.util.Callback
import javafx.util.StringConverter

open class MultiContactSelectionControl<T, U>(@JvmField var programSettings: LayoutContext,
                                             @JvmField var stringConverter: StringConverter<U>,
                                             @JvmField var contactMatcher: ContactListAdapter<T, U>,
                                             @JvmField var stringFactory: ContactSelectionListener<U>,
                                             private val requiredTypeProvider: AttendeeTypeResolver<T>?,
                                             @JvmField var initialValue: U?): VBox(5.0) {

    @JvmField var attendeesTextFields: ObservableList<AttendeeEntry<T, U>> = ObservableListWrapper(ArrayList())
    @JvmField var hasEntriesProperty = SimpleBooleanProperty()

    /**
     * Searches with the request's query and results, matching through contactMatcher and passing
     * initialValue along.
     */
    @JvmField val contactSource: Callback<SearchRequest<U>, Collection<U>> = Callback { ContactManager.getInstance()!!
            .searchSuggestions(it.query(), contactMatcher, it.results(), it, this.initialValue as U)}

    /**
     * Null when no AttendeeTypeResolver is given.
     */
    @JvmField var requiredProperty: SimpleBooleanProperty? = requiredTypeProvider?.enabledProperty()
    @JvmField protected val layout = OptionPanelBuilder(this)
    /**
     * Declared after layout and the other fields, so they are already set when the row is built
     * with this control.
     */
    @JvmField var emptyRow: ContactInputRow = this.createRow("", false,null)

    init {
        // The blank row's entry has no item yet, only its text field and selected-type property.
        this.attendeesTextFields.add(AttendeeEntry(emptyRow.textField, emptyRow.typeCombo.selectionModel.selectedItemProperty()))
        layout.addNode(this.emptyRow)
    }

    fun setItems(newValues: List<T?>) {
        newValues.forEach { newValue ->
            newValue?.let {
                val newRow = this.createRow(
                        this.contactMatcher.toDisplayName(it), true, this.requiredTypeProvider?.requiredTypeOf(it))
                // Inserting at size - 1 keeps the blank entry last; with only the blank entry at
                // index 0, the first item goes to index 0 and the blank moves to 1.
                this.attendeesTextFields.add(this.attendeesTextFields.size -1,
                        AttendeeEntry(it, newRow.textField, newRow.typeCombo.selectionModel.selectedItemProperty()))
                layout.addNodeBefore(newRow, this.emptyRow)
            }
        }
        // True only when at least one entry besides the blank one exists; null values in newValues
        // add nothing.
        this.hasEntriesProperty.set(this.attendeesTextFields.size > 1)
    }

    fun getItems() : List<T> {
        val result: ArrayList<T> = ArrayList()
        // Entries whose first is null, such as the blank row's, are left out.
        this.attendeesTextFields.forEach { (it.first as T?)?.let { first -> result.add(first) } }
        return result
    }

    val rows: List<AttendeeEntry<T, U>>
        get() = this.attendeesTextFields

    enum class RequiredType(val string_id: String) {
        REQUIRED("attendees_required"),
        OPTIONAL("attendees_optional")
    }

    protected fun createRow(value: String, canRemove: Boolean, addingRequired: RequiredType?): ContactInputRow {
        return ContactInputRow(this, value, canRemove, addingRequired)
    }

    companion object {

        // Index of the entry whose text field is the given one, or -1 if there is none.
        @JvmStatic
        fun <T, U> indexOfTextField(control: MultiContactSelectionControl<T, U>, field: TextField): Int {
            for (i in 0 until control.attendeesTextFields.size) {
                if (control.attendeesTextFields[i].textField === field) {
                    return i
                }
            }
            return -1
        }

        // Adds a row for the given contact unless an existing row already matches it.
        @JvmStatic
        fun <T, U> addContact(control: MultiContactSelectionControl<T, U>, contact: ContactDetails) {
            // A contact that maps to no item is ignored.
            val value = control.contactMatcher.toItem(contact)
            if (value != null) {
                val displayText = control.stringConverter.toString(value)
                // Every row's current text, the blank row's included, is checked, so a contact
                // already typed into any row is not added again.
                for (entry in control.attendeesTextFields) {
                    val text = entry.textField.text
                    if (control.contactMatcher.matchesItem(text, value)) {
                        return
                    }
                }
                val row = control.createRow(displayText, true, null)
                val entry = AttendeeEntry<T, U>(row.textField, row.typeCombo.selectionModel.selectedItemProperty())
                // The converted item is stored in second, while setItems passes its T value to the
                // constructor; getItems reads only first.
                entry.second = value
                control.attendeesTextFields.add(control.attendeesTextFields.size - 1, entry)
                control.layout.addNodeBefore(row, control.emptyRow)
            }
        }
    }

}
