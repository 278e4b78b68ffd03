/*
 * Supplies the node shown in a popup; PopupButton asks for it on each click.
 */
package com.prilelia.desktop.view;

import javafx.scene.Node;

public interface PopupContentProvider
{
    Node getContent();
}
