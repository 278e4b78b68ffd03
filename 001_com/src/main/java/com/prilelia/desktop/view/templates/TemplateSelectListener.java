/*
 * Watches a tree's selected item and, once a template event rather than a folder is picked, hands
 * it to the selection callback. It then hides the window holding the tree and detaches itself, so
 * each registration delivers at most one event.
 */
package com.prilelia.desktop.view.templates;

import com.prilelia.desktop.model.db.TemplateEvent;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;

final class TemplateSelectListener implements ChangeListener {
    private TemplateSelectionListener listener;
    private TemplatesTreeViewSelectController controller;

    TemplateSelectListener(
            TemplatesTreeViewSelectController controller,
            TemplateSelectionListener listener
    ) {
        super();
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public final void changed(
            ObservableValue observable,
            Object o,
            Object newValue
    ) {
        TreeItem<TemplateItemValue> item = (TreeItem<TemplateItemValue>) newValue;
        if (item.getValue().order instanceof TemplateEvent) {
            listener.templateSelected((TemplateEvent)item.getValue().order);
            controller.treeViewTemplates.getScene().getWindow().hide();
            // Removing itself here keeps a later selection from reaching the callback after the
            // window is hidden.
            controller.treeViewTemplates.getSelectionModel().selectedItemProperty().removeListener(this);
        }
    }
}
