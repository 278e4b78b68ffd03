/*
 * Holds FXML-injected controls for one attachment cell; each field stays null until an FXML loader
 * fills it.
 */
package com.prilelia.desktop.view.mails

import javafx.fxml.FXML
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane

class AttachmentCellFields {

    @FXML
    var labelName: Label? = null

    @FXML
    var labelSize: Label? = null

    @FXML
    var stackPaneImage: StackPane? = null

    @FXML
    var imageAttachmentIcon: ImageView? = null

}
