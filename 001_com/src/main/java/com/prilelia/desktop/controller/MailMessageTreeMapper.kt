/*
 * Turns a mail Message into a tree root labelled with the message's content type. The result of
 * the controller's getNodesForContent for the same message is added as the root's single child.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.LabeledPart
import javafx.scene.control.TreeItem
import javax.mail.Message
import javax.mail.Part

internal class MailMessageTreeMapper(private val controller: MailStructureController) : (Any?) -> Any? {
    override fun invoke(obj: Any?): Any {
        val message = obj as Message
        val label = message.getContentType()
        val rootNode = TreeItem<LabeledPart>(LabeledPart(label, message as Part))
        rootNode.getChildren().add(
            controller.getNodesForContent(
                message as Part
            )
        )
        return rootNode
    }
}
