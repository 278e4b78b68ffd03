/*
 * Transaction step that places the emails list view on top of the detail pane in the modular
 * layout. Neither the connection given nor the stored controller plays any part in it.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.TransactionRunner;
import com.prilelia.desktop.view.modularlayout.ModularLayoutView;

import java.sql.Connection;

class EmailsViewLayoutTransaction implements TransactionRunner {

    private CalendarActionsImpl controller;

    EmailsViewLayoutTransaction(CalendarActionsImpl controller) {
        this.controller = controller;
    }

    @Override
    public void runInTransaction(Connection connection) {
        ModularLayoutView.addViewOnTopOfOtherView("emailslist", "detailPane");
    }
}
