package com.prilelia.desktop.controller;

import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.desktop.view.modularlayout.ModuleContent;

import javafx.scene.Node;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;

/**
 * Create module and add toolbar.
 *
 * @param <T> Node type.
 */
public class ModuleAddToolbar<T extends Node & ModuleContent> extends BorderPane implements ModuleContent {

	private T content;

	/**
	 * Constructor.
	 * @param content Content node.
	 * @param nodes Nodes to add.
	 */
	public ModuleAddToolbar(final T content, final Node... nodes) {
		this.content = content;
		// The wrapper itself is bound to the inner content's settings; getBaseSettings returns
		// that same object.
		content.getBaseSettings().bindNode(this);

		this.setCenter(content);

		final ToolBar toolBar = new ToolBar();
		// With no nodes given, an empty toolbar is still placed at the bottom.
		toolBar.getItems().addAll(nodes);
		this.setBottom(toolBar);
	}

	/**
	 * Get the settings string (from the inner module).
	 * @return Settings string.
	 */
	@Override
	public String getSettingsString() {
		// Settings and node name come from the inner module, so wrapping changes neither.
		return this.content.getSettingsString();
	}

	@Override
	public String getNodeName(final LayoutContext layoutContext) {
		return this.content.getNodeName(layoutContext);
	}

	@Override
	public NodeColorBinding getBaseSettings() {
		return this.content.getBaseSettings();
	}
}
