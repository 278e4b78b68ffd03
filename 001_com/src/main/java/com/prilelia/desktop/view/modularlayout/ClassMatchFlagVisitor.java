/*
 * Scene-graph visitor that sets a shared flag when it meets a node whose runtime class is exactly
 * the given class. It never resets the flag to false.
 */
package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.foundation.NodeVisitor2;

import javafx.scene.Node;

final class ClassMatchFlagVisitor implements NodeVisitor2 {
    private boolean[] foundFlags;
    private Class nodeClass;
    private ModularLayoutView view;

    ClassMatchFlagVisitor(ModularLayoutView view, Class nodeClass, boolean[] foundFlags) {
        this.view = view;
        this.nodeClass = nodeClass;
        this.foundFlags = foundFlags;
    }

    @Override
    public final void onNode(Node child) {
        // The match uses exact class equality, so a subclass of nodeClass does not count as a
        // match.
        if (child.getClass().equals(nodeClass)) {
            foundFlags[0] = true;
        }
    }
}
