/*
 * Places an element in an 8-pixel-spaced row and lets it grow to fill the row. When writable is
 * false it also adds an icon with a not-editable tooltip, and clicking the icon shows a read-only
 * hint message.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.DialogUtils
import java.util.ResourceBundle
import javafx.geometry.Pos
import javafx.scene.control.Tooltip
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane

class WritableHintWrapper(element: Region?, writable: Boolean, val resourceBundle: ResourceBundle) : HBox(8.0) {

    init {
        children.add(element)
        HBox.setHgrow(element, Priority.ALWAYS)

        // Editable elements get no icon, so the row holds only the element.
        if (!writable) {
            val iconUser = AppUtils.iconUser
            val imageView: ImageView = ImageView(iconUser)
            imageView.setOnMouseClicked(ImageViewClickHandler(this))
            Tooltip.install(imageView, Tooltip(resourceBundle.getString("noteditable")))
            val stackPane: StackPane = StackPane(imageView)
            StackPane.setAlignment(imageView, Pos.CENTER)
            children.add(stackPane)
        }
    }

    /**
     * Shows the localized read-only hint through DialogUtils.showMessage, passing "information"
     * and the bundle.
     */
    internal fun onImageViewClicked() {
        DialogUtils.showMessage(resourceBundle.getString("readonlyeventhint"), "information", resourceBundle, null, null)
    }
}
