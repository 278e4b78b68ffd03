/*
 * List cell that renders a mail account as a row loaded from FXML. The row has a name label,
 * capability labels, a sync checkbox, settings buttons and a context menu. Each cell loads the
 * FXML once, with the cell as its controller, and every updateItem refills those same nodes for
 * the new account. Toggling the checkbox writes the sync flag to the account, saves the account
 * and notifies message listeners. The context menu offers sign-in and settings, plus out-of-office
 * and shared-folder dialogs for Exchange accounts.
 */
package com.prilelia.desktop.view.mails;

import app.content.UiUtils;
import com.prilelia.desktop.controller.ExchangeSharedMailFolders;
import com.prilelia.desktop.controller.OutOfOfficeExchangeController;
import com.prilelia.desktop.controller.POP3SettingsController;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.model.db.mails.MailAlias;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.IOException;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;

public class MailAccountsListCell extends ListCell<MailAccount> {

    // ***************************************
    // JavaFX properties
    // ***************************************

    public Label labelName;
    public HBox hBoxRoot;
    public HBox hBoxCapabilities;
    public CheckBox checkBoxAccount;
    public Button buttonSettings;
    public Button buttonPop3Settings;

    // ***************************************
    // private properties
    // ***************************************

    private FXMLLoader loader;
    private LayoutContext context;
    private SignInListener signInListener;
    /**
     * Held in a field because it is registered only through a WeakChangeListener; without this
     * strong reference, the listener could be garbage-collected and stop updating the label.
     */
    private ChangeListener<String> nameListener;
    /**
     * The sync property currently bound to the checkbox, kept so it can be unbound before the next
     * account's property is bound.
     */
    private SimpleBooleanProperty boundSyncProperty;

    // ***************************************
    // Constructors
    // ***************************************

    public MailAccountsListCell(LayoutContext context, SignInListener signInListener) {
        this.context = context;
        this.signInListener = signInListener;
    }

    // ***************************************
    // Inherited methods
    // ***************************************

    @Override
    public void updateItem(final MailAccount account, boolean empty) {
        super.updateItem(account, empty);
        // Empty or null items clear both text and graphic, so a reused cell shows nothing from its
        // previous account.
        if (empty || account == null) {
            setText(null);
            setGraphic(null);
            return;
        }
        hBoxRoot = createMailAccountNode(account);

        setGraphic(hBoxRoot);
        setText(null);
    }

    public HBox createMailAccountNode(final MailAccount account) {
        // Loads the FXML only on first use; later calls reuse the injected nodes, so each row
        // field refers to this cell's single row. If loading throws, the error is only printed.
        if (loader == null) {
            loader = new FXMLLoader(getClass().getResource("/com/prilelia/desktop/controller/singlemailaccountlistentry.fxml"), context.bundle);
            loader.setController(this);
            try {
                loader.load();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String name = account.getAccountType().name();
        String accessToken = account.getOauth2accesstoken(new UiUtils<>());
        // Exchange accounts with an OAuth2 token are shown as Office 365
        if (account.getAccountType() == MailAccount.MailAccountType.EXCHANGE && accessToken != null) {
            name = "Office 365";
        }

        final String finalName = name;

        // Rebuilds the text from the account's current name and the suffix computed above; for
        // example, an account named Work of type POP3 shows "Work (POP3)".
        nameListener = (observable, oldValue, newValue) -> labelName.setText(account.getName() + " (" + finalName + ")");

        // Replacing nameListener drops the strong reference to the previous account's listener, so
        // that weak registration can lapse.
        account._nameProperty.addListener(new WeakChangeListener<>(nameListener));

        labelName.setText(account.getName() + " (" + (account.getAccountType() != null ? name : "") + ")");

        // Cleared first, because the row's nodes are reused from one account to the next.
        hBoxCapabilities.getChildren().clear();

        hBoxCapabilities.getChildren().add(createCapabilityLabel("Automatic sync", account.isHasIdleCapability()));

        // The alias count comes from a database query on the account's primary key; its label
        // appears only when at least one alias exists.
        final List<MailAlias> aliasList = Database.getInstance().selectWhereArgs(MailAlias.class, "fkMailAccount=?", account.pk);
        if (aliasList.size() > 0) {
            hBoxCapabilities.getChildren().add(new Label(String.valueOf(aliasList.size()) + " " + context.bundle.getString("emailaddresses")));
        }

        // The label count comes from the mail storage and is shown only when it is positive.
        final int allLabels = MailManager.instance.getMailStorage().labels.getSortedLabels(account.pk).size();
        if (allLabels > 0) {
            hBoxCapabilities.getChildren().add(new Label(String.valueOf(allLabels) + " " + context.bundle.getString("labels")));
        }

        // A fresh property for each account, seeded from isSync; its listener saves every change
        // and fires messagesChangedNotifier.
        final SimpleBooleanProperty syncProperty = new SimpleBooleanProperty(account.isSync());

        syncProperty.addListener((observable, oldValue, newValue) -> {
            account.setSync(newValue);
            MailManager.instance.getMailStorage().accountStore.save(account);
            MailManager.instance.getMailStorage().messagesChangedNotifier.notifyListeners();
        });

        // Unbinding the previous account's property first keeps a reused cell from writing
        // checkbox changes into an account it no longer shows.
        if (boundSyncProperty != null) {
            checkBoxAccount.selectedProperty().unbindBidirectional(boundSyncProperty);
        }
        checkBoxAccount.selectedProperty().bindBidirectional(syncProperty);
        boundSyncProperty = syncProperty;

        // Handlers are reassigned on every update, so each click acts on the account currently
        // shown.
        buttonSettings.setOnMouseClicked(mouseEvent -> MailComposerHelper.INSTANCE.openAccountSettings(account, context));

        // The POP3 settings button is visible only for POP3 accounts; its dialog receives the
        // account through the controller callback.
        DialogUtils.setNodeVisible(buttonPop3Settings, account.getAccountType() == MailAccount.MailAccountType.POP3);
        buttonPop3Settings.setOnMouseClicked(mouseEvent -> DialogUtils.openDialog(account.getName(), "/com/prilelia/desktop/controller/pop3settings.fxml", context,
                o -> ((POP3SettingsController) o).setMailAccount(account), true));


        // The menu is built fresh on each request, so its items match the current account's type.
        hBoxRoot.setOnContextMenuRequested(event -> {
            final ContextMenu contextMenu = new ContextMenu();
            MenuItem item = new MenuItem(context.bundle.getString("signin"));
            item.setOnAction(e -> signInListener.onSignIn());

            contextMenu.getItems().add(item);


            item = new MenuItem(context.bundle.getString("settings"));
            item.setOnAction(e -> MailComposerHelper.INSTANCE.openAccountSettings(account, context));
            contextMenu.getItems().add(item);


            if (account.getAccountType() == MailAccount.MailAccountType.EXCHANGE) {
                item = new MenuItem(context.bundle.getString("configureoutofoffice"));
                item.setOnAction(e -> DialogUtils.openDialog(account.getName(),
                        "/com/prilelia/desktop/controller/oofexchange.fxml",
                        context,
                        o -> {
                            ((OutOfOfficeExchangeController) o).setAccount(account);
                        }, false));
                contextMenu.getItems().add(item);

                // Shared mailboxes
                item = new MenuItem(context.bundle.getString("sharedfolders"));
                item.setOnAction(e -> DialogUtils.openDialog(account.getName(),
                        "/com/prilelia/desktop/controller/exchangesharedmailfolders.fxml",
                        context,
                        o -> {
                            ((ExchangeSharedMailFolders) o).setAccount(account);
                        }, true));
                contextMenu.getItems().add(item);
            }

            contextMenu.show(hBoxRoot, event.getScreenX(), event.getScreenY());
        });


        return hBoxRoot;
    }

    /**
     * The style class marks whether the account has the capability.
     */
    private Label createCapabilityLabel(String text, boolean hasCapability) {
        final Label label = new Label(text);
        label.getStyleClass().add(hasCapability ? "has-capability" : "has-not-capability");
        return label;
    }
}
