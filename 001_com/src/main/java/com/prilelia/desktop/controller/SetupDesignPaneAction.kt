package com.prilelia.desktop.controller

/**
 * Action that switches the setup controller to the design pane and redraws the panes.
 */
internal class SetupDesignPaneAction(private val controller: SetupController) : () -> Unit {
    override fun invoke() {
        controller.visiblePane = SetupController.VisiblePane.DESIGN
        controller.refreshPanes()
    }
}
