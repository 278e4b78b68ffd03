/*
 * Item formatter that can also adjust the cell node for an item.
 */
package com.prilelia.desktop.view;

import javafx.scene.Node;

public interface CellItemFormatter<T> extends ItemFormatter<T>
{
    void updateCell(Node cell, T item);
}
