/*
 * Notified with the History entry the user picked from the list.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.History;

public interface HistoryEntryListener {

    void historyEntrySelected(History history);

}
