/*
 * Progress pane for mail sync that lists log lines under an emails header. addMessage and
 * syncAccount queue their labels onto the FX thread with Platform.runLater, so they can be called
 * from a sync thread. syncFinished hands this view to the finish handler.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.view.SyncFinishHandler;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class SyncMailsProgressView extends BasePaneRowsVBox {
    private final OptionPanelBuilder messagePane;
    private LayoutContext context;
    private SyncFinishHandler finishListener;

    public SyncMailsProgressView(LayoutContext context, SyncFinishHandler finishListener) {
        super(context.bundle);

        this.context = context;
        this.finishListener = finishListener;

        getStyleClass().add("sync-view-single");

        paneRows.addSectionHeader(context.bundle.getString("emails"));

        // The inner box reuses the row container's spacing; messages are added to it through the
        // option panel builder.
        final VBox vBox = new VBox(paneRows.container.getSpacing());

        paneRows.addNode(vBox);

        messagePane = new OptionPanelBuilder(vBox);

        // Scroll always to the bottom
        vBox.heightProperty().addListener((observable, oldValue, newValue) -> vboxScrollpane.setVvalue(1.0));
    }

    public void addMessage(String message) {
        Platform.runLater(() -> {
            messagePane.addNode(new Label(message));
        });
    }

    public void syncFinished() {
        // Runs on the caller's thread, unlike the other two methods.
        finishListener.finished(this);
    }

    public void syncAccount(MailAccount mailAccount) {
        Platform.runLater(() -> {
            messagePane.addBoldLabel(context.bundle.getString("account") + ": " + mailAccount.getName());
        });
    }
}
