/*
 * Shows a finished message tree: it installs the tree as the view's root, expands the root, and
 * hides the progress indicator.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.LabeledPart
import javafx.scene.control.TreeItem

internal class MailTreeRootUpdater(private val controller: MailStructureController) : (Any?) -> Unit {
    override fun invoke(obj: Any?) {
        val rootNode = obj as TreeItem<LabeledPart>
        controller.treeViewMailStructure.setRoot(rootNode
        )
        rootNode.setExpanded(true)
        controller.progressIndicator.isVisible = false
    }
}
