/*
 * Shows a file's name, and its size as formatted by ContactTextUtils.formatFileSize, in two
 * injected labels when setParameters is called; initialize and the other controls do nothing here.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.ContactTextUtils
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.control.ToolBar
import javafx.scene.layout.VBox

class GoogleDriveUploadController: Initializable {
    @FXML
    lateinit var labelCenter: Label

    @FXML
    lateinit var labelFilename: Label

    @FXML
    lateinit var labelFilesize: Label

    @FXML
    lateinit var labelShareHint: Label

    @FXML
    lateinit var toolbar: ToolBar

    @FXML
    lateinit var vBoxText: VBox

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    /**
     * Works only after FXML injection, because the lateinit labels throw until they are loaded.
     */
    fun setParameters(filename: String, filesize: Long) {
        labelFilename.text = filename
        labelFilesize.text = ContactTextUtils.formatFileSize(filesize)
    }
}
