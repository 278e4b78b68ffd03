/*
 * Exposes an enabled flag and maps an item to its required or optional type.
 */
package com.prilelia.desktop.view.edit;

import javafx.beans.property.SimpleBooleanProperty;

public interface AttendeeTypeResolver<T> {

    SimpleBooleanProperty enabledProperty();
    MultiContactSelectionControl.RequiredType requiredTypeOf(T t);

}
