/*
 * Stores nodes under string keys and looks up text by key.
 */
package com.prilelia.desktop.view;

import javafx.scene.Node;

public interface TextNodeRegistry {

    void putNode(String key, Node node);
    String lookupText(String key);
}
