package com.prilelia.desktop.view;

/**
 * Informed when the user removes a row with its remove button.
 */
public interface RowRemovalListener<T> {

	void rowRemoved(T row);

}
