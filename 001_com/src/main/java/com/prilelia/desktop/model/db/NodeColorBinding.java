package com.prilelia.desktop.model.db;

import com.prilelia.desktop.foundation.DialogUtils;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.paint.Color;

/**
 * Holds a layout node together with a color property that can be applied to JavaFX nodes.
 */
public final class NodeColorBinding {

    /**
     * Stays null after the no-argument constructor, where the color stays white.
     */
    public ModularLayoutNode node;

    /**
     * The color.
     */
    public Property<Color> color = new SimpleObjectProperty<>(Color.WHITE);

    /**
     * Creates the binding with the base color of the given layout node.
     *
     * @param handle The layout node whose base color is used; -1 if it has none.
     */
    public NodeColorBinding(ModularLayoutNode handle) {
        this.node = handle;
        // A null base color becomes -1 before conversion; handle itself must not be null.
        this.color = new SimpleObjectProperty<>(DialogUtils.toColor(handle.baseColor != null ? handle.baseColor : -1));
    }

    public NodeColorBinding() {
    }

    /**
     * Applies the color to the node now and again whenever it changes.
     *
     * @param node the node to color
     */
    public final void bindNode(Node node) {
        applyColor(node);
        // Each call adds another listener that keeps the node; none is removed here.
        color.addListener((observableValue, old, newValue) ->
                applyColor(node));
    }

    /**
     * Applies the current color to the node.
     *
     * @param node the node to color
     */
    private void applyColor(Node node) {
        DialogUtils.setNodeColor(node, color.getValue());
    }

}
