package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.TemplateFolder
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.Node
import javafx.scene.control.TextField

/**
 * The editor of a template folder (edittemplatefolder.fxml): its name, stored on save.
 */
class EditTemplateFolderController : ProgramSettingsAware {
    @FXML
    lateinit var tfName: TextField

    private var templateFolder: TemplateFolder? = null

    override fun setProgramSettings(settings: LayoutContext) {
        // the labels come from the bundle the loader got; the folder editor needs nothing else of the settings
    }

    fun setTemplateFolder(templateFolder: TemplateFolder) {
        this.templateFolder = templateFolder
        tfName.text = templateFolder.name
    }

    @FXML
    fun onSave(event: ActionEvent) {
        templateFolder!!.name = tfName.text
        TemplatesManager.getInstance().saveOrder(templateFolder)
        (event.source as Node).scene.window.hide()
    }

    @FXML
    fun onCancel(event: ActionEvent) {
        (event.source as Node).scene.window.hide()
    }
}
