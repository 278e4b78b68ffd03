/*
 * Shows the mail accounts as a tree, each account with its folders below it, and rebuilds the
 * whole tree whenever the account store or the label store changes. Selecting a folder node tells
 * the actions manager to show that folder. Dropping dragged mails on a folder moves them there.
 * The context menu handler calls the add, edit, delete and settings methods; the three folder
 * dialogs share one FXML and differ only in the fields set on its controller.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.AddFolderController
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.MailDragPreview
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.custom.ModuleBasePane
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.beans.WeakInvalidationListener
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.input.DragEvent
import org.apache.commons.lang.StringUtils

/**
 * The module showing the mail accounts with their folders as a tree; selecting a folder shows it in the mail list,
 * dropping mails on a folder moves them there.
 */
class MailFolderTreeView(programSettings: LayoutContext, baseSettings: NodeColorBinding, val leafSettings: String?) : ModuleBasePane(programSettings, baseSettings), Initializable {

    @FXML
    lateinit var treeViewMailFolders: TreeView<MailFolderItem>

    /**
     * The stores hold this listener only weakly, so this field is what keeps it alive; without it
     * the listener could be collected and the tree would stop reloading.
     */
    private lateinit var reloadListener: InvalidationListener // set in initialize(), which BasePane's constructor runs first

    override fun getXMLFilename(): String = "/com/prilelia/desktop/controller/mailfoldertreeview.fxml"

    override fun getSettingsString(): String? = null

    override fun getNodeName(layoutContext: LayoutContext?): String? = layoutContext?.resourceBundle?.getString("emailfolders")

    override fun initialize(location: URL?, resources: ResourceBundle) {
        treeViewMailFolders.cellFactory = MailFolderCellFactory(this)
        treeViewMailFolders.root = TreeItem()
        treeViewMailFolders.onContextMenuRequested = FolderTreeContextMenuHandler<javafx.event.Event>(this, resources)
        // Account nodes have no label and a cleared selection is null; in both cases nothing is
        // selected in the mail list.
        treeViewMailFolders.selectionModel.selectedItemProperty().addListener { _, _, selected ->
            selected?.value?.mailLabel?.let { programSettings.actions.selectMailFolder(it) }
        }
        // Store changes may arrive off the JavaFX thread, so the rebuild is posted to it.
        reloadListener = InvalidationListener { Platform.runLater { reloadTree() } }
        MailManager.getMailStorage().accountStore.items.addListener(WeakInvalidationListener(reloadListener))
        MailManager.getMailStorage().labels.items.addListener(WeakInvalidationListener(reloadListener))
        reloadTree()
    }

    /** Builds the tree anew: one node per account, below it its folders nested by their path. */
    private fun reloadTree() {
        // Reuses the root made in initialize and replaces all of its children, so every rebuild
        // starts from an empty tree.
        val root = treeViewMailFolders.root
        root.children.clear()
        for (account in ArrayList(MailManager.getMailStorage().accountStore.items)) {
            val accountItem = TreeItem(MailFolderItem(null, account))
            accountItem.isExpanded = true
            val itemsByName = HashMap<String, TreeItem<MailFolderItem>>()
            for (label in ArrayList(MailManager.getMailStorage().labels.getSortedLabels(account.pk))) {
                val item = TreeItem(MailFolderItem(label, null))
                // The key is the label's full path, which is what a child looks up for its parent.
                itemsByName[label.name] = item
                val separator = label.pathSeparator ?: "/"
                // The parent is the path before the last separator: "Work/Projects" with "/" looks
                // for "Work". If that folder has not been added yet, or the name has no separator,
                // the folder goes directly under the account. Labels without their own separator
                // use "/".
                val parent = if (StringUtils.contains(label.name, separator)) itemsByName[StringUtils.substringBeforeLast(label.name, separator)] else null
                (parent ?: accountItem).children.add(item)
            }
            root.children.add(accountItem)
        }
    }

    /**
     * Opens the add-folder dialog for a new top-level folder of the account.
     */
    fun onAddFolder(account: MailAccount) {
        DialogUtils.openDialog(programSettings.bundle.getString("addfolder"), "/com/prilelia/desktop/controller/addfolder.fxml", programSettings, { controller: AddFolderController ->
            controller.mailAccount = account
        }, true)
    }

    /**
     * Opens the same dialog with a parent label, so the new folder is created below that label.
     */
    fun onAddFolderTo(account: MailAccount, label: MailLabel) {
        DialogUtils.openDialog(programSettings.bundle.getString("addfolder"), "/com/prilelia/desktop/controller/addfolder.fxml", programSettings, { controller: AddFolderController ->
            controller.mailAccount = account
            controller.parentLabel = label
        }, true)
    }

    /**
     * Setting editedLabel puts the shared dialog into editing this label; if its account is not
     * found, nothing opens.
     */
    fun onEditLabel(label: MailLabel) {
        val account = MailManager.getMailStorage().accountStore.getByPk(label.fkMailAccount) ?: return
        DialogUtils.openDialog(programSettings.bundle.getString("edit"), "/com/prilelia/desktop/controller/addfolder.fxml", programSettings, { controller: AddFolderController ->
            controller.mailAccount = account
            controller.editedLabel = label
        }, true)
    }

    fun onSettings(account: MailAccount) {
        MailComposerHelper.openAccountSettings(account, programSettings)
    }

    /** Deletes the label's folder, here and on the server, after asking. */
    fun onDeleteLabel(label: MailLabel) {
        // If the label's account is not found, the method returns without asking.
        val account = MailManager.getMailStorage().accountStore.getByPk(label.fkMailAccount) ?: return
        val alert = Alert(Alert.AlertType.CONFIRMATION, label.name, ButtonType.OK, ButtonType.CANCEL)
        alert.headerText = programSettings.bundle.getString("deletefolder")
        alert.initOwner(scene?.window)
        // Closing the dialog without a button counts as Cancel. The deletion runs on the mail
        // executor, away from the UI thread.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            MailManager.executor.submit { MailManager.getSyncAdapterFor(account).deleteLabel(label) }
        }
    }

    /** Moves the mails dragged from the mail list into the folder they were dropped on, if it is of their account. */
    fun onDropped(event: DragEvent, item: MailFolderItem?) {
        // Dropping on an account node or on an empty cell does nothing.
        val label = item?.mailLabel ?: return
        val preview = DragDropContainer.preview
        // Mails from more than one account, or from another account than the folder's, are not
        // moved, and the drop is then not marked as completed.
        if (preview is MailDragPreview && preview.messages.all { it.fkMailAccount == label.fkMailAccount }) {
            MailManager.moveMessagesToFolder(ArrayList(preview.messages), label.label)
            // Clearing the shared preview makes sure this drag is not handled a second time.
            DragDropContainer.preview = null
            event.isDropCompleted = true
        }
    }
}
