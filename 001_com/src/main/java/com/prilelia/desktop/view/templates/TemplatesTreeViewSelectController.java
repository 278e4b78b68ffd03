/*
 * A selection-only template tree module. Picking a tree item is reported to a
 * TemplateSelectionListener, and a link-styled button opens the templates popup over the given
 * parent pane.
 */
package com.prilelia.desktop.view.templates;

import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.view.UnderlineLinkStyler;
import com.prilelia.desktop.view.custom.ModuleBasePane;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Pane;

public class TemplatesTreeViewSelectController extends ModuleBasePane {

    @FXML
    public Button buttonEditTemplates;

    @FXML
    public TreeView<TemplateItemValue> treeViewTemplates;

    public TemplatesTreeViewSelectController(LayoutContext settings, TemplateSelectionListener selectionListener, Pane parent) {
        super(settings, new NodeColorBinding());

        // The returned pane is not kept; only its construction over the injected tree is used, and
        // the super constructor must already have set that tree.
        new TemplateTreePane(treeViewTemplates, settings);
        treeViewTemplates.getSelectionModel().selectedItemProperty().addListener(new TemplateSelectListener(this, selectionListener));
        // The link text is the localized templates title, the same one getNodeName returns.
        new UnderlineLinkStyler(buttonEditTemplates, settings.bundle.getString("templates"), new TemplatesPopupProvider(this, settings, parent));
    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/templatestreeviewselectcontroller.fxml";
    }

    @Override
    public String getSettingsString() {
        return null;
    }

    @Override
    public String getNodeName(LayoutContext settings) {
        return settings.bundle.getString("templates");
    }

}
