/*
 * Shows a scrolling log of sync progress. The view registers itself with the GoogleCalendarSync
 * when it is built, and every callback that displays something posts its UI change through
 * Platform.runLater, so rows are only added on the JavaFX thread. Messages go into one inner box
 * below the "calendars" section header. A height listener keeps the scroll position at the bottom
 * as that box grows. When the sync finishes, the view unregisters itself and passes itself to the
 * finish handler.
 */
package com.prilelia.desktop.view;

import com.prilelia.common.formatting.DayEntry;
import com.prilelia.common.formatting.SyncProgressListener;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.GoogleCalendarSync;
import com.prilelia.desktop.network.SyncListener;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.jetbrains.annotations.NotNull;

public class SyncProgressView extends BasePaneRowsVBox implements SyncProgressListener, SyncListener {

    private final OptionPanelBuilder contentPane;
    private GoogleCalendarSync syncManager;
    private ResourceBundle bundle;
    private SyncFinishHandler finishListener;
    private LayoutContext layoutContext;

    public SyncProgressView(final GoogleCalendarSync googleCalendarSync, final ResourceBundle bundle,
                            final SyncFinishHandler finishListener, final LayoutContext modularLayout) {
        super(bundle);

        this.finishListener = finishListener;
        this.layoutContext = modularLayout;

        getStyleClass().add("sync-view-single");
        setMinWidth(300);
        setSnapToPixel(true);

        syncManager = googleCalendarSync;
        this.bundle = bundle;
        // Registration happens here and the matching removal happens only in syncFinished, so a
        // view whose sync never finishes stays registered.
        syncManager.addSyncListener(this);

        paneRows.container.setSnapToPixel(true);
        paneRows.addSectionHeader(bundle.getString("calendars"));

        // The inner box reuses the outer rows' spacing, so log lines are spaced like the other
        // rows.
        final VBox calendarsBox = new VBox(paneRows.container.getSpacing());
        paneRows.addNodeAt(calendarsBox, null, 0);
        // From here on, every log line goes through contentPane into calendarsBox rather than into
        // paneRows directly.
        this.contentPane = new OptionPanelBuilder(calendarsBox);

        // A vertical value of 1.0 is the scroll pane's bottom end, so each new row that grows the
        // box scrolls the newest message into view.
        calendarsBox.heightProperty().addListener((observable, oldValue, newValue) -> vboxScrollpane.setVvalue(1.));
    }

    @Override
    public void syncProgress(final com.prilelia.desktop.model.db.Calendar c) {
        // The sync side calls this method, so the label is built and added later on the JavaFX
        // thread.
        Platform.runLater(() -> contentPane.addNodeAt(new Label(bundle.getString("calendar") + ": " + c.getName()), null, 0));
    }

    @Override
    public void downloadingCalendarList(final List<com.prilelia.desktop.model.db.Calendar> calendars,
                                        final com.prilelia.desktop.model.db.Account a) {
        // The calendar list itself is not shown; only the account name appears, as a bold line, so
        // the calendar lines that follow read as grouped under it.
        Platform.runLater(() -> contentPane.addBoldLabel(bundle.getString("account") + ": " + a.getName()));
    }

    @Override
    public void calendarRemoved(final com.prilelia.desktop.model.db.Calendar c) {
        Platform.runLater(() -> contentPane.addNodeAt(new Label(bundle.getString("calendardeleted") + ": " + c.getName()), null, 0));
    }

    @Override
    public void calendarAdded(final com.prilelia.desktop.model.db.Calendar c) {
        Platform.runLater(() -> contentPane.addNodeAt(new Label(bundle.getString("calendaradded") + ": " + c.getName()), null, 0));
    }

    @Override
    public void syncStarted(final String eventsUrl, final SyncType st) {

    }

    @Override
    public void syncFinished(final boolean done, final String errorText, final boolean googleCalendarException,
                             final Exception exception, final boolean invitationsSent, final Object syncObject,
                             final DayEntry... dayEntries) {
        // runLater tasks run in the order they were posted, so labels queued earlier are already
        // added when the finish handler receives the view.
        Platform.runLater(() -> {
            syncManager.removeSyncListener(SyncProgressView.this);
            finishListener.finished(SyncProgressView.this);
        });
    }

    /**
     * Calendar-account counterpart of the TasksAccount overload below; both show the same bundle
     * text followed by the account name.
     */
    public void wrongPassword(final Account account) {
        Platform.runLater(() -> contentPane.addNodeAt(new Label(bundle.getString("wrongpassword") + ": " + account.getName()), null, 0));
    }

    @Override
    public void wrongPassword(final TasksAccount account) {
        Platform.runLater(() -> contentPane.addNodeAt(new Label(bundle.getString("wrongpassword") + ": " + account.getName()), null, 0));
    }

    @Override
    public void syncProgressMsg(final String message) {
        // The message is shown as given, without a lookup in the resource bundle.
        Platform.runLater(() -> contentPane.addNodeAt(new Label(message), null, 0));
    }

    @Override
    public void syncProgress(final Event e) {
    }

    @Override
    public void downloadingColors(final Account account) {

    }

    @Override
    public void uploadingChanges(final Account acount) {
        // The account parameter is not part of the message.
        Platform.runLater(() -> contentPane.addNodeAt(new Label(bundle.getString("uploadingchanges")), null, 0));
    }

    @Override
    public void syncProgress(@NotNull final GTasksList c) {
        // Text comes from the layout context's bundle rather than the constructor bundle, giving a
        // line such as "<synctasks>: <tasklist> Work" for a list named Work.
        Platform.runLater(() -> contentPane.addNodeAt(new Label(layoutContext.bundle.getString("synctasks") + ": " +
                layoutContext.bundle.getString("tasklist") + " " + c.getName()), null, 0));
    }

}
