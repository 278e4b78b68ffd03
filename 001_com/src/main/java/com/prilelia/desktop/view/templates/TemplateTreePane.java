/*
 * Builds and drives the template tree. The whole tree is rebuilt from the templates manager at
 * start and again each time the manager reports a change through a weakly held observer
 * registration. Folder expansion is saved back to each folder, which lets a rebuild restore it.
 * Dragging an item out of the tree sets a TemplateApplier preview that the cells read on drop.
 * Double click and the context menu's edit item open the editor, and the context menu or the
 * Delete key deletes the selection.
 */
package com.prilelia.desktop.view.templates;

import com.prilelia.desktop.controller.Controller;
import com.prilelia.desktop.controller.EditTemplateEventController;
import com.prilelia.desktop.controller.EditTemplateFolderController;
import com.prilelia.desktop.controller.ProgramSettingsAware;
import com.prilelia.desktop.foundation.ChangeObserver2;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.TemplateApplier;
import com.prilelia.desktop.model.db.TemplateEvent;
import com.prilelia.desktop.model.db.TemplateFolder;
import com.prilelia.desktop.model.db.TemplateOrder;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.TemplatesManager;
import com.prilelia.desktop.view.PlaceholderHint;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;
import org.jetbrains.annotations.NotNull;

public final class TemplateTreePane implements ChangeObserver2 {
    /**
     * Read by the double-click dispatcher for the current selection.
     */
    public TreeView<TemplateItemValue> treeView;

    /**
     * Supplies the bundle for texts and the database used by drags and editors; the cells read it
     * directly.
     */
    LayoutContext settings;

    private PopOver popOver = DialogUtils.createPopOver();

    public TemplateTreePane(TreeView<TemplateItemValue> treeView, LayoutContext programSettings) {
        this.treeView = treeView;
        this.settings = programSettings;

        treeView.getSelectionModel().selectedItemProperty().addListener((value, oldValue, newValue) -> {
        });
        // With single selection, deleteSelected and the double-click dispatcher act on at most one
        // item.
        treeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        treeView.setOnDragDetected((value) -> {
            // Reads the selected item before clearing the selection, so a drag expects an item to
            // be selected.
            TemplateItemValue templateItemValue = treeView.getSelectionModel().getSelectedItem().getValue();
            treeView.getSelectionModel().clearSelection();

            popOver.hide();

            String s = templateItemValue.order instanceof TemplateEvent
                    ? ((TemplateEvent) templateItemValue.order).getTitle()
                    : ((TemplateFolder) templateItemValue.order).getName();
            Image image = DialogUtils.createDragImage(s,100, 50);

            // Copy mode, with the event title or folder name used as both the drag image text and
            // the clipboard string.
            Dragboard dragboard = treeView.startDragAndDrop(TransferMode.COPY);
            dragboard.setDragView(image);
            // Shared static preview that TemplateTreeCell checks to tell a move drag from an event
            // drop.
            DragDropContainer.preview = new TemplateApplier(templateItemValue.order, image, programSettings.database);
            ClipboardContent content = new ClipboardContent();
            content.putString(s);
            dragboard.setContent(content);
            value.consume();
        });

        treeView.setOnMouseClicked((v) -> {
                    TreeItem<TemplateItemValue> newSelection = (TreeItem<TemplateItemValue>) treeView.getSelectionModel()
                            .getSelectedItem();
                }
        );
        treeView.setOnDragDropped(new DragDroppedHandler(this));
        treeView.setOnDragDone(new DragDoneHandler(this));
        // The root is filled before the cell factory is set, and it is hidden so top-level
        // templates appear as roots.
        rebuildTree();
        treeView.setShowRoot(false);
        treeView.setCellFactory((view) -> new TemplateTreeCell(this));

        new PlaceholderHint(treeView, programSettings.bundle.getString("drageventsheretocreatetemplates"));

        // Held weakly, so registering does not keep this pane alive; changed() rebuilds the tree
        // on each notification.
        TemplatesManager.getInstance().changeNotifier.addWeakReference(new WeakReference<>(this));

        treeView.setOnContextMenuRequested((ev) -> {
            ContextMenu menu = new ContextMenu();
            final MenuItem editMenuItem = new MenuItem(programSettings.bundle.getString("edit"));
            editMenuItem.setOnAction((actionEvent) -> {
                TemplateOrder order = treeView.getSelectionModel().getSelectedItem().getValue().order;
                openEditor(order);
            });
            menu.getItems().add(editMenuItem);

            final MenuItem deleteMenuItem = new MenuItem(programSettings.bundle.getString("delete"));
            deleteMenuItem.setOnAction((actionEvent) -> {
                deleteSelected();
            });
            menu.getItems().add(deleteMenuItem);

            menu.getItems().add(new SeparatorMenuItem());
            // The cancel item has no action; choosing it only closes the menu.
            menu.getItems().add(new MenuItem(programSettings.bundle.getString("cancel")));

            menu.show(treeView, ev.getScreenX(), ev.getScreenY());

            ev.consume();
        });

        treeView.setOnKeyPressed((ev) -> {
            if (ev.getCode() == KeyCode.DELETE) {
                deleteSelected();
            }
        });
    }

    public final void deleteSelected() {
        ButtonType okButton = new ButtonType(settings.bundle.getString("delete"));
        Alert alert = new Alert(Alert.AlertType.WARNING, settings.bundle.getString("reallydeletetemplate"), okButton, new ButtonType(settings.bundle.getString("cancel")));
        var present = alert.showAndWait();
        // Only the delete button proceeds; cancel or closing the dialog leaves the templates
        // untouched.
        if (present.isPresent() && present.get() == okButton) {
            List<TemplateOrder> orders = new ArrayList<>();
            for (TreeItem<TemplateItemValue> item : treeView.getSelectionModel().getSelectedItems()) {
                orders.add(item.getValue().order);
            }

            TemplatesManager.getInstance().removeOrders(orders);
        }
    }

    private void rebuildTree() {
        // A fresh root with no value holds the top-level orders, which getChildOrders returns for
        // a null folder.
        TreeItem<TemplateItemValue> treeItem = new TreeItem<>();
        addFolderChildren(treeItem, null);

        // Folders still missing from the tree after the walk are restored at top level before the
        // root is shown.
        restoreOrphans(treeItem);

        treeView.setRoot(treeItem);
    }

    private void restoreOrphans(TreeItem<TemplateItemValue> treeItem) {
        // Starts from every folder the manager lists and removes each one found in the tree,
        // leaving only folders that were never placed.
        List<TemplateFolder> list = new ArrayList<>(TemplatesManager.getInstance().foldersProperty());
        pruneListedFolders(treeItem, list);
        list.forEach((folder) -> {
            // Each leftover folder gets a "[Restored] " name prefix and top-level parent 0, takes
            // the current last root child as its previous object, then is saved and shown.
            // Example: with root children A and B, folder F becomes "[Restored] F" after B.
            folder.setName("[Restored] " + folder.getName());
            folder.setFkParentFolder(0);
            if (treeItem.getChildren().size() > 0) {
                folder.setPrevObject(treeItem.getChildren().get(treeItem.getChildren().size() - 1).getValue().order);
            }
            TemplatesManager.getInstance().saveOrder(folder);
            this.addTreeItem(treeItem, folder);
        });
    }

    private void pruneListedFolders(TreeItem<TemplateItemValue> treeItem, List<TemplateFolder> list) {
        // Recurses only into folder children, because only folders get child items here.
        treeItem.getChildren().forEach((child) -> {
            if (child.getValue().order instanceof TemplateFolder) {
                list.removeIf((folder) -> {
                    if (folder.getPk() == child.getValue().order.getPk()) {
                        return true;
                    }
                    else {
                        return false;
                    }
                });
                pruneListedFolders(child, list);
            }
        });
    }

    private void addFolderChildren(TreeItem<TemplateItemValue> treeItem, TemplateFolder folder) {
        var eventsAndFolders = TemplatesManager.getInstance().getChildOrders(folder);
        for (var order : eventsAndFolders) {
            addTreeItem(treeItem, order);
        }
    }

    private void addTreeItem(@NotNull TreeItem<TemplateItemValue> parent,
                             @NotNull TemplateOrder order) {
        TreeItem<TemplateItemValue> treeItem = createTreeItem(order);

        if (order instanceof TemplateFolder) {
            // The expanded flag is set before the listener is attached, so building the tree
            // writes nothing to the database.
            treeItem.setExpanded(((TemplateFolder) order).isExpanded());
            // Every toggle saves the folder's new expanded state, which the next rebuild reads
            // back.
            treeItem.expandedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                ((TemplateFolder) order).setExpanded(newValue);
                Database.getInstance().save(order);
            });
        }
        // The item is attached before its children are added, so the tree fills depth-first in the
        // manager's order.
        parent.getChildren().add(treeItem);

        if (order instanceof TemplateFolder) {
            addFolderChildren(treeItem, (TemplateFolder) order);
        }
    }

    private TreeItem<TemplateItemValue> createTreeItem(@NotNull TemplateOrder order) {
        return new TreeItem<>(new TemplateItemValue(this, order));
    }

    @Override
    public final void changed() {
        rebuildTree();
    }

    public final void openEditor(@NotNull TemplateOrder order) {
        Parent parent = null;
        try {
            String u = "";
            // The form file and the controller type are chosen by the order's type. Events get a
            // window 600 pixels high and folders 200, both 500 wide.
            if (order instanceof TemplateEvent) {
                u = "edittemplateevent.fxml";
            }
            else if (order instanceof TemplateFolder) {
                u = "edittemplatefolder.fxml";
            }
            var loader = new FXMLLoader(Controller.class.getResource(u), settings.bundle);
            parent = loader.load();
            // The loaded controller receives the layout context before the order it edits.
            ProgramSettingsAware controller = loader.getController();
            controller.setProgramSettings(settings);

            int height = 200;
            if (order instanceof TemplateEvent) {
                ((EditTemplateEventController)controller).setTemplateEvent((TemplateEvent) order);
                height = 600;
            }
            else if (order instanceof TemplateFolder) {
                ((EditTemplateFolderController)controller).setTemplateFolder((TemplateFolder) order);
            }

            Stage stage = new Stage();
            stage.setTitle(settings.bundle.getString("templates"));
            Scene scene = new Scene(parent, 500, height);
            stage.setScene(scene);
            // The editor opens as a separate window, and show() returns at once.
            stage.show();
        }
        catch (IOException e) {
            // A failed form load prints the stack trace and opens no window.
            e.printStackTrace();
        }
    }
}
