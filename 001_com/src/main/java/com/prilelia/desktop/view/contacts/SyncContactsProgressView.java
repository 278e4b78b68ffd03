/*
 * Log pane shown while contacts sync: each account and message becomes a row in an inner box, and
 * the scroll pane moves to the bottom whenever that box grows. Row updates go through
 * Platform.runLater, so they may be called from a worker thread. Contacts reported as deleted are
 * collected until syncFinished. That method notifies the SyncFinishHandler and then, on the JavaFX
 * thread, may list the contacts in a dialog before clearing them.
 */
package com.prilelia.desktop.view.contacts;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Contact;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.SyncFinishHandler;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class SyncContactsProgressView extends BasePaneRowsVBox {
    private final OptionPanelBuilder boxRows;
    private LayoutContext programSettings;
    private SyncFinishHandler syncListener;
    private Window ownerWindow;
    /**
     * Filled by addDeletedContact during a sync and emptied after syncFinished.
     */
    private List<Contact> deletedContacts = new ArrayList<>();

    public SyncContactsProgressView(LayoutContext programSettings, SyncFinishHandler syncListener, Window ownerWindow) {
        super(programSettings.bundle);
        this.programSettings = programSettings;
        this.syncListener = syncListener;
        this.ownerWindow = ownerWindow;

        getStyleClass().add("sync-view-single");

        this.paneRows.addSectionHeader(programSettings.bundle.getString("contacts"));
        VBox box = new VBox(this.paneRows.container.getSpacing());
        paneRows.addNodeAt(box, null, 0);

        boxRows = new OptionPanelBuilder(box);

        // Any height change of the inner box scrolls vboxScrollpane to its end, so the newest row
        // stays visible.
        box.heightProperty().addListener((observable, oldValue, newValue) -> vboxScrollpane.setVvalue(1.0d));
    }

    public LayoutContext getProgramSettings() {
        return programSettings;
    }

    public void addMessage(String message) {
        Platform.runLater(() -> {
            boxRows.addNodeAt(new Label(message), null, 0);
        });
    }

    public void syncFinished() {
        // The listener is told on the calling thread, before the deleted-contacts dialog is
        // queued.
        syncListener.finished(this);

        // run in JavaFX - Thread!
        Platform.runLater(() -> {
            if (deletedContacts.size() > 0) {
                // The dialog is shown only when the contactssyncshowdeleted setting is true, but
                // the list is cleared either way.
                if (PropertyUtils.getBooleanPropertyOrDefault("contactssyncshowdeleted", false)) {
                    DialogUtils.showDialog(deletedContacts, programSettings, result -> {
                    }, Collections.singleton(ButtonType.OK), ownerWindow, programSettings.bundle.getString("warning"), programSettings.bundle.getString("contactsweredeleted"));
                }

                // clean for next sync
                deletedContacts.clear();
            }
        });
    }

    public void syncAccount(Account account) {
        Platform.runLater(() -> boxRows.addBoldLabel(programSettings.bundle.getString("account") + ": " + account.getName()));
    }

    public void addDeletedContact(Contact contact) {
        deletedContacts.add(contact);
    }
}
