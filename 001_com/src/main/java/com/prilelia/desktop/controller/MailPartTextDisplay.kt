/*
 * Selection listener that puts the text of the selected tree node's mail part into the
 * controller's text area.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.LabeledPart
import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException
import javafx.scene.control.TreeItem

internal class MailPartTextDisplay(private val controller: MailStructureController) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(obj: Any?, observableValue: Any?, data: Any?) {
        val node = data as TreeItem<Any?>
        try {
            // The part's content object is shown through toString.
            controller.textAreaMailElement.text = ((node.value as LabeledPart).part.content).toString()
        } catch (e: UnsupportedEncodingException) {
            val out = ByteArrayOutputStream()
            (node.value as LabeledPart).part.writeTo(out)
            controller.textAreaMailElement.text = String(out.toByteArray())
        }
    }
}
