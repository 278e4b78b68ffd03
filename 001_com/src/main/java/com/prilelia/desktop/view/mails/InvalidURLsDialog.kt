/*
 * Builds a dialog that shows a localized message above a list of URL results that failed to load.
 * It offers Cancel and a localized send-anyway button. The caller reads the chosen ButtonType from
 * the dialog's result.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.layout.VBox
import javafx.util.Callback

class InvalidURLsDialog(invalidURLs: ArrayList<InvalidUrlResult>, programSettings: LayoutContext) : Dialog<ButtonType>() {
    init {
        // The pane is replaced first, so the styling, content and buttons below apply to this pane
        // and not to the default one.
        this.dialogPane = FixedButtonOrderDialogPane()
        DialogUtils.styleScene(this.dialogPane.scene)

        val label = Label(programSettings.resourceBundle.getString("someurlscouldnotbeloaded"))
        val listView = ListView<InvalidUrlResult>(ObservableListWrapper(invalidURLs))
        listView.cellFactory = Callback { this.createInvalidUrlCell(it) }

        val vBox = VBox(5.0, label, listView)
        this.dialogPane.content = vBox
        this.dialogPane.prefWidth = 700.0
        // setAll replaces any buttons the pane already had.
        this.dialogPane.buttonTypes.setAll(ButtonType.CANCEL, ButtonType(programSettings.resourceBundle.getString("sendanyway")))
        DialogUtils.setCloseButton(this, ButtonType.CANCEL)
    }

    /**
     * Each row gets its own new InvalidUrlListCell.
     */
    private fun createInvalidUrlCell(param: ListView<InvalidUrlResult>): ListCell<InvalidUrlResult> {
        return InvalidUrlListCell()
    }

}
