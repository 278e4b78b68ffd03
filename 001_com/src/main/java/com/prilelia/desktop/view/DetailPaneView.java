/*
 * Module pane for the detail view: its content comes from the FXML resource below, and its display
 * name and layout-editing hint are read from the context's resource bundle.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.view.custom.ModuleBasePane;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.desktop.view.modularlayout.ModuleHintProvider;

/**
 * Module pane that shows the detail view, loaded from detailpane.fxml.
 */
public class DetailPaneView extends ModuleBasePane implements ModuleHintProvider {

	public DetailPaneView(LayoutContext context, NodeColorBinding nodeColorBinding) {
		super(context, nodeColorBinding);
		// Adds the "detailpane" style class so stylesheets can target this pane.
		getStyleClass().add("detailpane");
	}

	@Override
	public final String getXMLFilename() {
		return "/com/prilelia/desktop/controller/detailpane.fxml";
	}

	@Override
	public String getSettingsString() {
		// Returns null: the pane has no settings of its own to report.
		return null;
	}

	@Override
	public String getNodeName(LayoutContext context) {
		return context.bundle.getString("detailview");
	}

	@Override
	public String getHint(LayoutContext context) {
		return context.bundle.getString("detailviewhinteditlayout");
	}

}
