/*
 * Scene-graph visitor that writes each node whose runtime class equals the given class into slot 0
 * of a shared array. Each match overwrites the previous one, so the slot holds the last match the
 * walk reaches, or stays unset.
 */
package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.foundation.NodeVisitor2;
import com.prilelia.desktop.view.custom.ModuleBasePane;

import javafx.scene.Node;

final class ModuleFinderVisitor implements NodeVisitor2 {
    private Class nodeClass;
    private Object[] foundModules;
    private ModularLayoutView view;

    ModuleFinderVisitor(ModularLayoutView view, Class nodeClass, Object[] foundModules) {
        this.view = view;
        this.nodeClass = nodeClass;
        this.foundModules = foundModules;
    }

    @Override
    public final void onNode(Node child) {
        // Exact class equality excludes subclasses, and the cast succeeds only when nodeClass is a
        // ModuleBasePane type.
        if (child.getClass().equals(nodeClass)) {
            foundModules[0] = (ModuleBasePane) child;
        }
    }
}
