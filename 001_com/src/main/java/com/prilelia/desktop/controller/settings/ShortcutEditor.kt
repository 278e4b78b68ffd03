/*
 * Edits one text shortcut in a dialog. setShortcut fills the search and replacement fields from a
 * Shortcut, and onSave writes the edited values back into that same object and stores it through
 * ShortcutRegistry, so setShortcut must run before onSave.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.foundation.ShortcutRegistry
import com.prilelia.desktop.model.db.Shortcut

import java.net.URL
import java.util.ResourceBundle

import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.TextArea
import javafx.scene.control.TextField

class ShortcutEditor : Initializable {

    @FXML
    lateinit var tfShortcut: TextField
    @FXML
    lateinit var taReplacement: TextArea

    private var shortcut: Shortcut? = null

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // The focus request is queued to run later on the JavaFX thread, after initialize has
        // returned.
        Platform.runLater(this::focusShortcutField)
    }

    fun setShortcut(shortcut: Shortcut) {
        this.shortcut = shortcut
        tfShortcut.text = shortcut.search
        taReplacement.text = shortcut.replacement
    }

    fun onCancel(actionEvent: ActionEvent) {
        // Closes the dialog and leaves the shortcut unchanged.
        tfShortcut.scene.window.hide()
    }

    fun onSave(actionEvent: ActionEvent) {
        tfShortcut.scene.window.hide()
        // Throws if setShortcut was never called. The search text is trimmed, but the replacement
        // keeps its whitespace.
        shortcut!!.search = tfShortcut.text.trim()
        shortcut!!.replacement = taReplacement.text
        ShortcutRegistry.saveShortcut(shortcut!!)
    }

    private fun focusShortcutField() {
        tfShortcut.requestFocus()
    }
}
