/*
 * Holds the state of one attendee row: its text field, an observable of its required or optional
 * choice, and the item picked for it in second. first is optional. ContactInputRow creates entries
 * and sets second when a contact is selected.
 */
package com.prilelia.desktop.view.edit;

import javafx.beans.value.ObservableObjectValue;
import javafx.scene.control.TextField;

public final class AttendeeEntry<T, T2> {

    public T first;
    public T2 second;
    public ObservableObjectValue<MultiContactSelectionControl.RequiredType> requiredType;
    public TextField textField;

    public AttendeeEntry(T first, TextField textField, ObservableObjectValue<MultiContactSelectionControl.RequiredType> requiredType) {
        this.first = first;
        this.textField = textField;
        this.requiredType = requiredType;
    }

    /**
     * Leaves first and second null until a contact is selected.
     */
    public AttendeeEntry(TextField textField, ObservableObjectValue<MultiContactSelectionControl.RequiredType> requiredType) {
        this.textField = textField;
        this.requiredType = requiredType;
    }

}
