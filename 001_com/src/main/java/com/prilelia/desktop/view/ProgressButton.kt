/*
 * Stacks a ProgressIndicator over a Button. The indicator starts hidden, and its maximum size is
 * bound to the button's size. showProgress toggles only the indicator's visibility, and
 * isShowingProgress reads it back.
 */
package com.prilelia.desktop.view

import javafx.scene.control.Button
import javafx.scene.control.ProgressIndicator
import javafx.scene.layout.StackPane

class ProgressButton(text: String) : StackPane() {

    val button: Button = Button(text)
    val progressIndicator: ProgressIndicator = ProgressIndicator()

    init {
        this.progressIndicator.isVisible = false
        this.progressIndicator.maxWidthProperty().bind(button.widthProperty())
        this.progressIndicator.maxHeightProperty().bind(button.heightProperty())

        this.children.add(this.button)
        this.children.add(this.progressIndicator)
    }

    fun showProgress(running: Boolean) {
        this.progressIndicator.isVisible = running
    }

    fun isShowingProgress(): Boolean {
        return this.progressIndicator.isVisible
    }
}
