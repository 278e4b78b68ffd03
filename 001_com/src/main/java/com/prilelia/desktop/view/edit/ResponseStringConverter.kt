package com.prilelia.desktop.view.edit

import com.prilelia.desktop.view.edit.ExchangeMeetingEditView.Response
import java.util.ResourceBundle
import javafx.util.StringConverter

/**
 * Simple string converter to convert the enum to a readable string.
 */
class ResponseStringConverter(private val resources: ResourceBundle) : StringConverter<Response>() {

    override fun toString(response: Response): String {
        return resources.getString(response.stringResourceId)
    }

    /**
     * Text is never parsed; any input yields UNKNOWN, so this converter only serves display.
     */
    override fun fromString(s: String): Response {
        return Response.UNKNOWN
    }

}
