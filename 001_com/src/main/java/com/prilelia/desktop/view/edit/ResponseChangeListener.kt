/*
 * When the response selection changes, clears the view's allowClose flag and stores the new
 * response's type ordinal on the event for upload. The old value is ignored.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.view.edit.ExchangeMeetingEditView.Response
import javafx.beans.value.ObservableValue

/**
 * Stores the chosen response so that it gets uploaded.
 */
class ResponseChangeListener(private val view: ExchangeMeetingEditView): (ObservableValue<*>?, Response?, Response) -> Unit {
    override fun invoke(observable: ObservableValue<*>?, oldValue: Response?, newValue: Response) {
        view.allowClose = false
        view.event.exchangeResponseTypeToUpload = newValue.responseType.ordinal
    }

}
