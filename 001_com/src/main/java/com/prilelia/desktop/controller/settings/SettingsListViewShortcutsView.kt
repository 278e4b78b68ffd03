/*
 * Controls the shortcuts settings table, where each shortcut maps a search text to its
 * replacement. The table shows ShortcutRegistry's shortcut list directly, redraws whenever that
 * list changes, and enables the delete button only while a row is selected. Adding and editing
 * open shortcuteditor.fxml with a fresh or existing Shortcut, and deleting asks for confirmation
 * and then removes every selected row. Importing offers TextExpander or CSV, dispatches the choice
 * onto the JavaFX thread, and saves each entry read from the chosen files through
 * ShortcutRegistry.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.foundation.ShortcutRegistry
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Shortcut
import com.prilelia.desktop.view.FileChooserDialog
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.application.Platform
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ObservableValue
import javafx.collections.ListChangeListener
import javafx.collections.WeakListChangeListener
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.input.MouseEvent
import com.prilelia.desktop.foundation.UiHelper
import javafx.scene.control.SelectionMode
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.stage.FileChooser
import org.apache.commons.configuration2.plist.XMLPropertyListConfiguration
import org.apache.commons.csv.CSVFormat
import java.io.File
import java.io.FileReader
import java.net.URL
import java.util.ResourceBundle

class SettingsListViewShortcutsView : ProgramSettingsAware2, Initializable {
    /**
     * programSettings reads through this holder, which setProgramSettings fills. Every dialog
     * title and chooser label here comes from its bundle.
     */
    private val programSettingsHolder = ProgramSettingsHolder()

    val programSettings : LayoutContext
        get() = programSettingsHolder.programSettings
    override fun setProgramSettings(value: LayoutContext) { programSettingsHolder.programSettings = value }

    @FXML lateinit var tableShortcuts: TableView<Shortcut>
    @FXML lateinit var buttonDeleteShortcut: Button
    @FXML lateinit var tableColumnSearch: TableColumn<Shortcut, String>
    @FXML lateinit var tableColumnReplace: TableColumn<Shortcut, String>

    /**
     * The listener is kept in a field because the registry only gets a WeakListChangeListener
     * wrapper. Without this strong reference the listener could be garbage-collected, and the
     * table would stop refreshing.
     */
    private val shortcutsChangeListener = ListChangeListener<Shortcut>(this::refreshShortcuts)

    override fun initialize(location: URL, resources: ResourceBundle) {
        // The table uses the registry's list object itself, with no copy.
        tableShortcuts.items = ShortcutRegistry.getShortcuts()
        // MULTIPLE selection lets one delete remove several shortcuts at once.
        tableShortcuts.selectionModel.selectionMode = SelectionMode.MULTIPLE
        ShortcutRegistry.getShortcuts().addListener(WeakListChangeListener(shortcutsChangeListener))
        // Each cell value is a new property holding the field as it is at that moment, so edited
        // values show only after refreshShortcuts redraws the table.
        tableColumnSearch.setCellValueFactory(this::searchValue)
        tableColumnReplace.setCellValueFactory(this::replacementValue)
        // The selected item is null when nothing is selected, which disables the delete button.
        tableShortcuts.selectionModel.selectedItemProperty().addListener (this::updateDeleteButton)
        tableShortcuts.setOnMouseClicked(ShortcutDoubleClickHandler<MouseEvent>(this))
    }

    fun onAddShortcut(actionEvent: ActionEvent?) {
        // The editor receives an empty Shortcut through fillNewShortcutEditor.
        DialogUtils.openDialog(programSettings.bundle.getString("shortcut"), "/com/prilelia/desktop/controller/settings/shortcuteditor.fxml",
                programSettings, this::fillNewShortcutEditor, true
        )
    }

    fun onDeleteShortcut(actionEvent: ActionEvent?) {
        // The callback always passes ButtonType.OK, so deleteSelectedShortcuts deletes whenever
        // the confirmation invokes it.
        UiHelper.showConfirmation(null, null, programSettings.bundle, null,
                { deleteSelectedShortcuts(ButtonType.OK) })
    }

    /**
     * Option index 0 (TextExpander) and index 1 (CSV) match the cases in runMenuAction.
     */
    fun onImportShortcuts(actionEvent: ActionEvent?) {
        // Start the dialog
        DialogUtils.showOptionDialog(OptionSelectionListener { index -> dispatchMenuAction(index) },
                *arrayOf("TextExpander", "CSV"))
    }

    /**
     * Opens the editor for an existing shortcut.
     */
    internal fun onEditShortcut(shortcut: Shortcut?) {
        // A null shortcut opens nothing.
        if (shortcut != null) {
            DialogUtils.openDialog(programSettings.bundle.getString("shortcut"), "/com/prilelia/desktop/controller/settings/shortcuteditor.fxml",
                    programSettings, { controller: ShortcutEditor -> fillEditor(shortcut, controller) }, true
            )
        }
    }

    /**
     * Imports an XML file.
     */
    private fun importXmlFile(file: File) {
        val plist = XMLPropertyListConfiguration()
        plist.read(FileReader(file))
        // Each entry of the snippetPlists array turns its abbreviation into the search text and
        // its plainText into the replacement. Each shortcut is saved as soon as it is read.
        for (snippetPlist in plist.getArray(XMLPropertyListConfiguration::class.java, "snippetPlists") as Array<XMLPropertyListConfiguration>) {
            Shortcut().apply {
                search = snippetPlist.getString("abbreviation")
                replacement = snippetPlist.getString("plainText")
                ShortcutRegistry.saveShortcut(this)
            }
        }
    }

    /**
     * Lets the user choose CSV files and imports them.
     */
    private fun chooseCsvFile() {
        val fileChooser = FileChooserDialog()
        fileChooser.lastDirectoryKey = "emailimpshortcuts"
        fileChooser.setDialogTitle(programSettings.bundle.getString("import"))
        fileChooser.fileChooser.extensionFilters.add(FileChooser.ExtensionFilter(
                programSettings.bundle.getString("csvfile") + " (*.csv)", "*.csv"))
        // When openFiles returns null, nothing is imported.
        val files = fileChooser.openFiles(tableShortcuts.scene.window)
        if (files != null) {
            files.forEach { importCsvFile(it) }
        }
    }

    /**
     * Imports one CSV file.
     */
    private fun importCsvFile(file: File) {
        val reader = FileReader(file)
        // CSVFormat.DEFAULT does no header handling, so every line, a heading line included,
        // becomes a shortcut. For example, the line sig,Best regards gives search sig and
        // replacement Best regards.
        val records = CSVFormat.DEFAULT.parse(reader)
        for (record in records) {
            Shortcut().apply {
                search = record[0]
                replacement = record[1]
                ShortcutRegistry.saveShortcut(this)
            }
        }
    }

    private fun refreshShortcuts(change: ListChangeListener.Change<out Shortcut>) {
        // The change details are ignored; any add, remove or update redraws all rows.
        tableShortcuts.refresh()
    }

    private fun searchValue(features: TableColumn.CellDataFeatures<Shortcut, String>): ObservableValue<String> =
            SimpleObjectProperty(features.value?.search ?: "")

    private fun replacementValue(features: TableColumn.CellDataFeatures<Shortcut, String>): ObservableValue<String> =
            SimpleObjectProperty(features.value?.replacement ?: "")

    private fun updateDeleteButton(value: ObservableValue<out Shortcut>?, oldShortcut: Shortcut?, newShortcut: Shortcut?) {
        buttonDeleteShortcut.isDisable = newShortcut == null
    }

    private fun fillEditor(shortcut: Shortcut, controller: ShortcutEditor) {
        controller.setShortcut(shortcut)
    }

    private fun fillNewShortcutEditor(controller: ShortcutEditor) {
        controller.setShortcut(Shortcut())
    }

    private fun deleteSelectedShortcuts(type: ButtonType) {
        if (type == ButtonType.OK) {
            // toList copies the live selection first, because deleting rows can change
            // selectedItems while the loop runs.
            tableShortcuts.selectionModel.selectedItems.toList().forEach {
                ShortcutRegistry.deleteShortcut(it)
            }
        }
    }

    /**
     * Index 0 imports TextExpander XML files and index 1 hands off to chooseCsvFile; any other
     * index does nothing. Both choosers use the same emailimpshortcuts directory key.
     */
    private fun runMenuAction(i: Int) {
        when (i) {
            0 -> {
                val fileChooser = FileChooserDialog()
                fileChooser.lastDirectoryKey = "emailimpshortcuts"
                fileChooser.setDialogTitle(programSettings.bundle.getString("import"))
                fileChooser.fileChooser.extensionFilters.add(FileChooser.ExtensionFilter(
                        programSettings.bundle.getString("xmlfile") + " (*.xml)", "*.xml"))
                val files = fileChooser.openFiles(tableShortcuts.scene.window)
                if (files != null) {
                    files.forEach { importXmlFile(it) }
                }
            }
            1 -> {
                chooseCsvFile()
            }
        }
    }

    private fun dispatchMenuAction(i: Int) {
        // The import runs later on the JavaFX thread, outside the option dialog's callback.
        Platform.runLater { runMenuAction(i) }
    }
}
