/*
 * Specializes RemoveableRow with Position.LEFT and supplies its remove button: a padded small
 * close button whose click goes to a RowRemovalHandler built from this row, the listener and the
 * content. The button is placed before the content for LEFT and after it otherwise.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.view.RemoveableRow.Position
import javafx.geometry.Insets
import javafx.scene.Node

class RemoveableGroup<T : Node>(content: T, rowRemovedListener: RowRemovalListener<T>) : RemoveableRow<T>(5, content, Position.LEFT, rowRemovedListener) {

    override fun addRemoveButton(content: T, position: Position?, rowRemovedListener: RowRemovalListener<T>?) {
        val clearButton = CloseButtonViewSmall()
        clearButton.padding = Insets(8.0, 5.0, 9.0, 5.0)
        clearButton.setOnMouseClicked(RowRemovalHandler(this, rowRemovedListener, content))

        if (position == Position.LEFT) {
            children.add(clearButton)
            children.add(content)
        } else {
            children.add(content)
            children.add(clearButton)
        }
        styleClass.add("emailelement")
    }
}
