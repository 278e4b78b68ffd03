/*
 * Shows a scrolling log of task sync progress, one label per message under a "tasks" header, and
 * implements the sync listener callbacks. Every calendar, event, color and upload callback is
 * empty. Only the task-list progress, free-text messages and a wrong password on a tasks account
 * add rows. A wrong password also opens the account editor. Updates to the view are queued with
 * Platform.runLater. syncFinished passes the view itself to the finish handler.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.controller.settings.SettingsTaskAccountsController;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncListener;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.view.SyncFinishHandler;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.jetbrains.annotations.NotNull;

public class SyncTasksProgressView extends BasePaneRowsVBox implements SyncListener {

    private final OptionPanelBuilder optionPanel;
    private LayoutContext layoutContext;
    private SyncFinishHandler syncFinishHandler;

    public SyncTasksProgressView(LayoutContext layoutContext, SyncFinishHandler syncFinishHandler) {
        super(layoutContext.bundle);
        this.layoutContext = layoutContext;
        this.syncFinishHandler = syncFinishHandler;
        getStyleClass().add("sync-view-single");

        paneRows.addSectionHeader(layoutContext.bundle.getString("tasks"));

        // The inner VBox uses the same spacing as the row container. That keeps the log rows
        // evenly spaced with the rest of the pane.
        VBox optionsCurrentSync = new VBox(paneRows.container.getSpacing());
        paneRows.addNode(optionsCurrentSync);
        optionPanel = new OptionPanelBuilder(optionsCurrentSync);

        // Each time a label makes the log taller, the scroll pane jumps to the bottom, so the
        // newest message stays in view.
        optionsCurrentSync.heightProperty().addListener((observable, oldValue, newValue) ->
                vboxScrollpane.setVvalue(1D));
    }


    @Override
    public void syncProgress(Calendar calendar) {
    }

    @Override
    public void syncProgress(Event event) {

    }

    @Override
    public void downloadingCalendarList(List<Calendar> availableCalendars, Account account) {

    }

    @Override
    public void calendarRemoved(Calendar calendar) {

    }

    @Override
    public void calendarAdded(Calendar calendar) {

    }

    @Override
    public void syncStarted(String accountName, SyncType syncType) {

    }

    @Override
    public void downloadingColors(Account account) {

    }

    @Override
    public void uploadingChanges(Account account) {

    }

    @Override
    public void syncFinished(boolean b, String s, boolean b1, Exception e, boolean b2, Object o, DayEntry... dayEntries) {
        // Every argument is ignored. The handler is called directly on the caller's thread, not
        // through Platform.runLater.
        syncFinishHandler.finished(this);
    }

    public void wrongPassword(Account account) {
    }

    @Override
    public void wrongPassword(TasksAccount tasksAccount) {
        // Nodes must be changed on the JavaFX application thread, and runLater queues the work
        // there. This lets sync code call the listener from any thread.
        Platform.runLater(() -> {
            optionPanel.addNode(new Label(layoutContext.bundle.getString("wrongpassword") + ": " + tasksAccount.getName()));

            // getScene().getWindow() is read when the queued runnable runs, so the view must be in
            // a window by then. The completion callback passed here does nothing.
            SettingsTaskAccountsController.onEditAccount(tasksAccount, layoutContext, getScene().getWindow(),
                    () -> {

                    });
        });
    }

    @Override
    public void syncProgressMsg(String msg) {
        Platform.runLater(() -> {
            optionPanel.addNode(new Label(msg));
        });
    }

    @Override
    public void syncProgress(@NotNull GTasksList list) {
        Platform.runLater(() -> {
            // The label joins the localized "synctasks" text, the "tasklist" text and the list
            // name, e.g. "<synctasks>: <tasklist> Work".
            optionPanel.addNode(new Label(layoutContext.bundle.getString("synctasks") + ": " + layoutContext.bundle.getString("tasklist") + " " + list.getName()));
        });
    }

}
