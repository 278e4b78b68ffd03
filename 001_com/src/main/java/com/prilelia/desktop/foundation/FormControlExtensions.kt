/*
 * Supplies an open SyncProgressListener whose four callbacks do nothing, so a subclass overrides
 * only the ones it needs. It also adds JavaFX helpers that return their receiver for chaining.
 */
package com.prilelia.desktop.foundation

import com.prilelia.common.formatting.SyncProgressListener
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import javafx.beans.value.ObservableValue
import javafx.scene.control.CheckBox
import javafx.scene.control.TextField
import org.apache.commons.lang.StringUtils

open class FormControlExtensions: SyncProgressListener {

    override fun syncProgress(calendar: Calendar?) {
    }
    override fun syncProgress(event: Event?) {
    }
    override fun downloadingCalendarList(urls: MutableList<Calendar>?, account: Account) {
    }
    override fun syncProgressMsg(text: String?) {
    }
}

fun TextField.onTextChanged(changesListener: (String) -> Unit): TextField {
    // Each call adds one more listener. It fires for every change, including ones made by code,
    // and passes on the trimmed value.
    textProperty().addListener { _: ObservableValue<out String>?, _: String?, newValue: String? -> changesListener(StringUtils.trim(newValue)) }
    return this
}

fun TextField.withPrompt(prompt: String): TextField {
    promptText = prompt
    return this
}

fun CheckBox.applySelectionStyle(): CheckBox {
    // Assigning style replaces the whole inline style, so deselecting clears any other inline
    // style as well; nothing is applied before the first change.
    selectedProperty().addListener { _, _, newValue -> style = if (newValue) { "-fx-text-fill: red;" } else { "" } }
    return this
}
