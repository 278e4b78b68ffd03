/*
 * Called with an item selected in an AutoSearchListView and that list.
 */
package com.prilelia.desktop.view;

public interface SelectionListener<T> {

    void onSelected(T item, AutoSearchListView<T> listView);
}
