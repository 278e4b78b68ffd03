/*
 * Shows this pane in a "Please wait" dialog over the given window, with content built by
 * ProgressDialogBuilder. It keeps the stage so that dismiss can hide it; dismiss before show does
 * nothing.
 */
package com.prilelia.desktop.foundation

import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.stage.Stage
import javafx.stage.Window
import tornadofx.vbox

class ProgressDialog(val window: Window) : StackPane() {
    var label1: Label? = null
    private var dialogStage: Stage? = null

    fun show() {
        val dialogPane = this
        val progressDialogContent = vbox(op = ProgressDialogBuilder(this))
        // setAll leaves the box as the pane's only child, replacing content from an earlier show.
        dialogPane.children.setAll(progressDialogContent)
        this.dialogStage = DialogUtils.showNodeDialog("Please wait", this, false, window)
    }

    fun dismiss() {
        dialogStage?.hide()
    }

    companion object {

        @JvmStatic
        fun show(window: Window): ProgressDialog {
            val progressDialog = ProgressDialog(window)
            progressDialog.show()
            return progressDialog
        }
    }
}
