/*
 * Turns an item into the text shown for it in a list cell.
 */
package com.prilelia.desktop.view;

public interface ItemFormatter<T>
{
    String toString(T item);
}
