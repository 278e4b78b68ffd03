/*
 * Callback that receives the item chosen for an attendee row.
 */
package com.prilelia.desktop.view.edit;

public interface ContactSelectionListener<T2> {

    void contactSelected(T2 t2);

}
