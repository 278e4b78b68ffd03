package com.prilelia.desktop.view.modularlayout;

import javafx.scene.Node;

/**
 * A part of the modular layout: a module (leaf) or a container that splits its room between groups of parts.
 */
public abstract class LayoutNode {
    final ModularLayoutView layoutView;
    SplitContainer parent;

    LayoutNode(ModularLayoutView layoutView) {
        this.layoutView = layoutView;
    }

    public void setParent(SplitContainer parent) {
        this.parent = parent;
    }

    /** The node shown in the window. */
    public abstract Node getNode();

    /** The node shown while the layout is edited. */
    public abstract Node getExpandedNode();

    /** Removes every part below this one. */
    public abstract void clear();

    /** Adds the part in a group of its own at the end. */
    public abstract LayoutGroup addChild(LayoutNode child);

    /** Adds the part in a group of its own at the index. */
    public abstract LayoutGroup insertChild(int index, LayoutNode child);
}
