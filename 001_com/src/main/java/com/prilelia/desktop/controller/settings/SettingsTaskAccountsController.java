/*
 * Drives the task accounts settings page. It shows the shared accounts list, opens the add dialog,
 * routes edits to the login or form for each account type, and deletes the selected account after
 * confirmation. FXML runs initialize first, which stores the bundle that setProgramSettings later
 * uses to bind the list, its mouse handling, its cells and the delete button state. Completion
 * callbacks call reloadAccounts to rebind and redraw the list, and AddAccountMenuListener shares
 * the static open and edit helpers.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.controller.CalendarDataReceiver;
import com.prilelia.desktop.controller.GoogleTasksLoginController;
import com.prilelia.desktop.controller.ProgramSettingsAware2;
import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions;
import com.prilelia.desktop.controller.ToodledoBrowserLoginController;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.ExchangeCategory;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.model.db.TasksAccount.TasksAccountType;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import app.content.UiUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SettingsTaskAccountsController implements CalendarDataReceiver, ProgramSettingsAware2, Initializable {

    public ListView<TasksAccount> listViewAccounts;
    public Button buttonDeleteAccount;
    public ToolBar toolbar;
    ResourceBundle bundle;
    CalendarDataManager calendarData;
    /**
     * Set through setOnSyncOptionsClicked and run by the sync options button, so it must be set
     * before that button is clicked.
     */
    private Runnable syncOptionsCallback;
    LayoutContext programSettings;
    public Label sonomawarning;

    public void initialize(URL location, ResourceBundle resources) {
        this.bundle = resources;
        // An empty pane that always grows pushes the sync options button to the right end of the
        // toolbar.
        Pane gap = new Pane();
        gap.setPrefSize(15, 0);
        HBox.setHgrow(gap, Priority.ALWAYS);
        this.toolbar.getItems().add(gap);
        Button buttonSyncOptions = new Button(resources.getString("sync_options"));
        buttonSyncOptions.setOnMouseClicked(e -> {
            this.syncOptionsCallback.run();
        });
        this.toolbar.getItems().add(buttonSyncOptions);
        DialogUtils.setNodeVisible(sonomawarning, false);
    }

    @Override
    public void setProgramSettings(@NotNull LayoutContext programSettings) {
        this.programSettings = programSettings;
        // This uses the bundle stored in initialize, so initialize must have run first. The view
        // shows the network service's accounts list itself, so adds and removes there appear here.
        listViewAccounts.setItems(CalendarDataManager.getInstance(bundle, programSettings.actions).getNetworkService().accounts.getItems());
        listViewAccounts.setOnMouseClicked(e -> {
            // A double click edits the selected account and does nothing when no account is
            // selected.
            if (e.getClickCount() == 2) {
                TasksAccount a = listViewAccounts.getSelectionModel().getSelectedItem();
                if (a != null) {
                    SettingsTaskAccountsController.onEditAccount(a, programSettings, toolbar.getScene().getWindow(), () -> {
                        this.reloadAccounts(programSettings.bundle);
                    });
                }

            } else if (e.getButton() == MouseButton.SECONDARY && e.getClickCount() == 1) {
                // A single right click builds a fresh context menu; only a selected Exchange
                // account gets an entry, which opens its category colour selector.
                ContextMenu contextMenu = new ContextMenu();
                TasksAccount ta = this.listViewAccounts.getSelectionModel().getSelectedItem();
                if (ta != null && ta.getAccountType() == TasksAccountType.EXCHANGE) {
                    MenuItem showExchangeItem = new MenuItem(programSettings.bundle.getString("exchangecategories"));
                    showExchangeItem.setOnAction(event -> AppUtils.showExchangeCategoriesColorSelector(ta.pk, ExchangeCategory.AccountType.TASKS, this.toolbar.getScene().getWindow(), this.programSettings));
                    contextMenu.getItems().add(showExchangeItem);
                }
                // The menu is shown only when some entry was added, and it then gains a separator
                // and a Cancel item that has no action.
                if (contextMenu.getItems().size() > 0) {
                    contextMenu.getItems().add(new SeparatorMenuItem());
                    contextMenu.getItems().add(new MenuItem(programSettings.bundle.getString("cancel")));
                    contextMenu.show(this.listViewAccounts, e.getScreenX(), e.getScreenY());
                }
                e.consume();
            }
        });
        this.listViewAccounts.setCellFactory(new AccountCellFactory(this));
        // The delete button is re-evaluated on every selection change, and once right away for the
        // initial selection.
        listViewAccounts.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            updateDeleteButtonState();
        });
        updateDeleteButtonState();
    }


    private void updateDeleteButtonState() {
        // Disabled with no selection or for MACOS accounts, so this button never reaches
        // onDeleteAccount with a null selection.
        this.buttonDeleteAccount.setDisable(this.listViewAccounts.getSelectionModel().getSelectedItem() == null ||
                this.listViewAccounts.getSelectionModel().getSelectedItem().getAccountType() == TasksAccountType.MACOS);
    }


    public void onAddAccount(ActionEvent actionEvent) {
        // The label order defines the indexes AddAccountMenuListener switches on, so inserting a
        // label shifts every later option.
        DialogUtils.showOptionDialog(new AddAccountMenuListener(this), new String[]{
                "Google",
                bundle.getString("local"),
                "CalDAV",
                "Yahoo",
                "Fruux",
                "iCloud",
                "Baikal",
                AccountOptions.GMX.getDisplayName(),
                AccountOptions.GMX_COM.getDisplayName(),
                "Nextcloud",
                "ownCloud",
                "Microsoft Exchange",
                "Microsoft Office 365",
                "Microsoft Office 365 Graph API",
                "Toodledo",
                "Local Sync"
        });
    }

    /**
     * Opens the Exchange form. With an account, the form is prefilled with the stored username,
     * password and URL, and the flag is true only for a non-blank URL. The AccountFormListener
     * then updates that account, or creates one when the account is null.
     */
    static void openExchangeAccount(LayoutContext programSettings, TasksAccount account, Runnable onAccountCreated) {
        DialogUtils.openDialog("Microsoft Exchange", "/com/prilelia/desktop/controller/setupexchangeaccountcontroller.fxml", programSettings, (SetupExchangeAccountController o) -> {
            if (account != null) {
                o.setExistingData(account.getUsername(), account.getPassword(new UiUtils<>()), !StringUtils.isBlank(account.getUrl()), account.getUrl());
            }
            o.setCreateAccountListener(new AccountFormListener(account, programSettings, onAccountCreated));
        }, true);

    }

    static void openOffice365Account(LayoutContext programSettings, TasksAccount a, Runnable onLoginDone, Window owner) {
        // The constructed login is not kept. An existing account's username becomes the login
        // hint, and a new account has none.
        new Office365AccountLogin(programSettings, null, owner, null, null, a != null ? a.getUsername() : null, a, onLoginDone);
    }

    static void openGraphApiAccount(LayoutContext programSettings, TasksAccount a, Runnable onLoginDone, Window owner) {
        new TasksAccountLoginController(programSettings, null, owner, null, null, a != null ? a.getUsername() : null, a, onLoginDone);
    }

    void reloadAccounts(ResourceBundle resourceBundle) {
        // Fetches the accounts list again, and refresh redraws every cell so changed fields show
        // even when the list instance is the same.
        listViewAccounts.setItems(CalendarDataManager.getInstance(resourceBundle, programSettings.actions).getNetworkService().accounts.getItems());
        listViewAccounts.refresh();

    }


    /**
     * Dispatches by account type. Exchange accounts with an OAuth2 expiry date go through the
     * Office 365 login and the others to the password form. Toodledo gets a blank account plus the
     * existing one, and CalDAV opens the change password dialog. Any other type does nothing, and
     * onLoginDone is passed only to the Exchange and Graph API flows.
     */
    public static void onEditAccount(TasksAccount a, LayoutContext programSettings, Window owner, Runnable onLoginDone) {
        if (a.getAccountType() == TasksAccountType.GOOGLE_TASKS_NEW) {
            try {
                Logger.getGlobal().log(Level.INFO, "Editing task account.");
                new GoogleTasksLoginController(a, programSettings, owner);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (a.getAccountType() == TasksAccountType.EXCHANGE) {
            if (a.getOauth2expireson() != null) {
                SettingsTaskAccountsController.openOffice365Account(programSettings, a, onLoginDone, owner);
            } else {
                SettingsTaskAccountsController.openExchangeAccount(programSettings, a, onLoginDone);
            }
        } else if (a.getAccountType() == TasksAccountType.EXCHANGE_GRAPH_API) {
            SettingsTaskAccountsController.openGraphApiAccount(programSettings, a, onLoginDone, owner);
        } else if (a.getAccountType() == TasksAccountType.TOODLEDO) {
            try {
                new ToodledoBrowserLoginController(programSettings, new TasksAccount(), () -> {

                }, null, "", a);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (a.getAccountType() == TasksAccountType.CALDAV) {
            DialogUtils.openDialog(a.getDisplayName(new ConvertTranslations()), "/com/prilelia/desktop/controller/changepassword.fxml", programSettings, new TasksAccountConfigurer(programSettings, a), true);
        }
    }


    /**
     * Assumes an account is selected, which the disabled state of the delete button keeps true for
     * clicks on it.
     */
    public void onDeleteAccount(ActionEvent actionEvent) {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle("Delete account");
        TasksAccount account = this.listViewAccounts.getSelectionModel().getSelectedItem();
        alert.setHeaderText("Would you really like to delete the account " + account.getName() +"?");

        ButtonType buttonTypeOne = new ButtonType("Delete");
        ButtonType buttonTypeTwo = new ButtonType("Cancel");
        alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo);

        Optional<ButtonType> result = alert.showAndWait();
        // Only the Delete button removes the account; Cancel or closing the dialog leaves it in
        // place.
        if (result.isPresent() && result.get() == buttonTypeOne){
            // Removes the account from the shared accounts list, then tells the network service
            // that its entries changed.
            CalendarDataManager.getInstance(bundle, programSettings.actions).getNetworkService().accounts.getItems().remove(account);
            CalendarDataManager.getInstance(bundle, programSettings.actions).getNetworkService().onEntriesUpdated();
        }
    }

    @Override
    public void setCalendarData(CalendarDataManager m) {
        this.calendarData = m;
    }

    public void setOnSyncOptionsClicked(Runnable settingsCallback) {
        this.syncOptionsCallback = settingsCallback;
    }

    @NotNull
    public LayoutContext getProgramSettings() {
        return this.programSettings;
    }
}
