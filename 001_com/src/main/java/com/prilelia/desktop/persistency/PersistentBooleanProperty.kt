/*
 * Names a boolean preference and its default and hands out an observable for it, inverted when
 * negated is true. Each call asks PropertyUtils again.
 */
package com.prilelia.desktop.persistency

import javafx.beans.value.ObservableValue

class PersistentBooleanProperty(
        var propertyName: String,
        var propertyDefault: Boolean,
)
{
    var negated: Boolean = false;

    fun getObservable(): ObservableValue<Boolean>? {
        return if (negated) {
            PropertyUtils.booleanPreference(propertyName, propertyDefault, false).not()
        } else {
            PropertyUtils.booleanPreference(propertyName, propertyDefault, false)
        }
    }
}
