/*
 * Backs the accounts page of the settings. initialize binds the list view to AccountManager's
 * account list, re-binding on each list change, and wires double-click editing, a right-click menu
 * built per account type, the delete button's enabled state, custom cells and a sync-options
 * toolbar button. onAddAccount offers a provider choice through a SettingsAccountsOptionListener,
 * and the static add* helpers create each kind of account, several by opening an FXML dialog whose
 * controller a lambda or configurer later uses to store the Account. setCalendarData,
 * setProgramSettings and setOnSyncOptionsClicked must be called before the user reaches handlers
 * that read those fields.
 */
package com.prilelia.desktop.controller.settings;

import app.content.UiUtils;
import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.controller.CalendarDataReceiver;
import com.prilelia.desktop.controller.Controller;
import com.prilelia.desktop.controller.EvernoteBrowserLoginController;
import com.prilelia.desktop.controller.ExchangeSharedCalendars;
import com.prilelia.desktop.controller.GoogleCalendarsLoginController;
import com.prilelia.desktop.controller.SetupCalDAVAccountController;
import com.prilelia.desktop.controller.SetupLocalSyncAccountController;
import com.prilelia.desktop.controller.SetupWebCALAccountController;
import com.prilelia.desktop.foundation.ChangeObserver2;
import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.UiHelper;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.Downloadconfig;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.ExchangeCategory;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.TimestampedFile;
import com.prilelia.desktop.network.calengooserver.LocalSyncServer;
import com.prilelia.desktop.network.contacts.ContactManager;
import com.prilelia.desktop.network.contacts.ContactsHelper;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.accounts.AccountsListCell;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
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
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang.StringUtils;

public class SettingsAccountsController implements CalendarDataReceiver, Initializable {
    public ListView<Account> listViewAccounts;
    public Button buttonDeleteAccount;
    public ToolBar toolbar;
    /**
     * Bundle passed to initialize; used for labels and for AccountManager lookups.
     */
    ResourceBundle bundle;
    /**
     * Set through setCalendarData; read to delete an account's calendars and to count them when
     * colouring a new calendar.
     */
    private CalendarDataManager calendarDataStore;
    /**
     * Run by the sync-options toolbar button; stays null until setOnSyncOptionsClicked is called.
     */
    private Runnable syncOptionsCallback;
    /**
     * Supplies the bundle, database and actions used by menus, dialogs and syncs; set through
     * setProgramSettings.
     */
    LayoutContext programSettings;
    /**
     * Filter-model listener created by the WebCAL account creator in configureWebCalAccount.
     */
    ChangeObserver2 refreshCallback;
    public Label sonomawarning;

    @Override
    public void initialize(URL url, ResourceBundle resources) {
        this.bundle = resources;

        // This is the first binding; the listener below repeats it on every add, remove or update
        // in the shared list.
        refreshAccounts(resources);
        AccountManager instance;
        (instance = AccountManager.getInstance(resources)).accounts.addListener((ListChangeListener<Account>) change -> {
            refreshAccounts(resources);
        });

        // A double click with any button edits the selected account. Otherwise only a single
        // secondary click builds a menu. Clicks when nothing is selected return early and are not
        // consumed.
        this.listViewAccounts.setOnMouseClicked(event -> {
            final Account account = listViewAccounts.getSelectionModel().getSelectedItem();
            if (account == null) {
                return;
            }
            if (event.getClickCount() == 2) {
                onEditAccount(account, null, programSettings, this.toolbar.getScene().getWindow());
            } else {
                // only a single right click opens the context menu; other clicks are not consumed
                if (event.getButton() != MouseButton.SECONDARY || event.getClickCount() != 1) {
                    return;
                }
                // Items are added in a fixed order: rename, contact re-download, calendar
                // re-download, the two EWS entries, the local-sync address, then delete.
                final ContextMenu contextMenu = new ContextMenu();
                // MAC_CALENDAR accounts get neither rename nor delete; the delete button is
                // disabled for them too.
                if (account.getAccountType() != Account.AccountType.MAC_CALENDAR) {
                    final MenuItem menuItem;
                    (menuItem = new MenuItem(this.programSettings.bundle.getString("rename"))).setOnAction(event1 -> {
                        DialogUtils.openDialog(bundle.getString("rename"),
                                "/com/prilelia/desktop/controller/renameaccount.fxml",
                                this.programSettings,
                                o -> {
                                    final RenameAccountController rnameController = (RenameAccountController) o;
                                    rnameController.setAccount(account);
                                }, true, this.toolbar.getScene().getWindow());
                    });
                    contextMenu.getItems().add(menuItem);
                }

                if (account._isHasContactsScope()) {
                    final MenuItem redownloadContactsItem;
                    (redownloadContactsItem = new MenuItem(this.programSettings.bundle.getString("redownloadcontacts"))).setOnAction(event12 -> {
                        ContactsHelper.resetContactsSync(account, this.programSettings);
                    });
                    contextMenu.getItems().add(redownloadContactsItem);
                }

                if (account.getAccountType().isDirectlySyncedCalendarsAccount()) {
                    final MenuItem redownloadCalendarsItem;
                    (redownloadCalendarsItem = new MenuItem(this.programSettings.bundle.getString("redownloadcalendars"))).setOnAction(event13 -> {
                        // After confirmation, calendars are deleted on a new thread. Only once
                        // every calendar is deleted is the manual sync posted to the JavaFX thread
                        // with runLater, so the re-download starts from an empty set.
                        UiHelper.showConfirmation("Do you really want to erase and re-download all calendars?", null, null, null, () -> new Thread(() -> {
                            calendarDataStore.getCalendarsOfAccount(account).forEach(calendarDataStore::deleteCalendar);
                            Platform.runLater(() -> this.programSettings.actions.startSync(true, SyncType.SYNC_MANUAL));
                        }).start());
                    });
                    contextMenu.getItems().add(redownloadCalendarsItem);
                }

                if (account.getAccountType() == Account.AccountType.EXCHANGE_EWS_CALENDAR) {
                    final MenuItem menuItem;
                    (menuItem = new MenuItem(this.programSettings.bundle.getString("sharedcalendars"))).setOnAction(event14 -> {
                        DialogUtils.openDialog(account.getDisplayName(), "/com/prilelia/desktop/controller/exchangesharedcalendars.fxml", this.programSettings, o -> ((ExchangeSharedCalendars) o).setAccount(account), true);
                    });
                    contextMenu.getItems().add(menuItem);

                    final MenuItem exchangeCategoriesItem;
                    (exchangeCategoriesItem = new MenuItem(this.programSettings.bundle.getString("exchangecategories"))).setOnAction(event15 -> {
                        AppUtils.showExchangeCategoriesColorSelector(account.pk, ExchangeCategory.AccountType.CALENDAR, this.toolbar.getScene().getWindow(), this.programSettings);
                    });
                    contextMenu.getItems().add(exchangeCategoriesItem);
                }

                if (account.getAccountType() == Account.AccountType.LOCAL_SYNC) {
                    final MenuItem copyAddressItem = new MenuItem(this.programSettings.bundle.getString("copytoclipboard"));
                    // The port is read when the menu is built, not when the item is clicked.
                    LocalSyncServer localSync = Controller.localSyncServer;
                    int port = localSync.port;
                    copyAddressItem.setOnAction(actionEvent -> {
                        String localAddress = "https://" + TimestampedFile.localAddress() + ":" + port + "/account" + account.getPk();
                        DialogUtils.copyToClipboard(localAddress);
                    });
                    contextMenu.getItems().add(copyAddressItem);
                }

                if (account.getAccountType() != Account.AccountType.MAC_CALENDAR) {
                    final MenuItem deleteItem;
                    (deleteItem = new MenuItem(this.programSettings.bundle.getString("delete"))).setOnAction(event16 -> onDeleteAccount(null));
                    contextMenu.getItems().add(deleteItem);
                }

                // If every condition above fails, the menu has no items and is not shown.
                // Otherwise a separator and a cancel item are appended; the cancel item has no
                // action of its own.
                if (contextMenu.getItems().size() > 0) {
                    contextMenu.getItems().add(new SeparatorMenuItem());
                    contextMenu.getItems().add(new MenuItem(this.programSettings.bundle.getString("cancel")));
                    contextMenu.show(this.listViewAccounts, event.getScreenX(), event.getScreenY());
                }
            }
            // Reached for double clicks and single right clicks, even when no menu was shown.
            event.consume();
        });

        this.listViewAccounts.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
            Account account = newValue;
            // Disabled when nothing is selected or for MAC_CALENDAR, so the button never calls
            // onDeleteAccount without an account.
            this.buttonDeleteAccount.setDisable(account == null || account.getAccountType() == Account.AccountType.MAC_CALENDAR);
        });

        this.listViewAccounts.setCellFactory(view -> {
            return new AccountsListCell(bundle, programSettings);
        });

        Pane pane;
        (pane = new Pane()).setPrefSize(15.0D, 0.0D);
        HBox.setHgrow(pane, Priority.ALWAYS);
        this.toolbar.getItems().add(pane);

        Button buttonSyncOptions;
        (buttonSyncOptions = new Button(bundle.getString("sync_options"))).setOnMouseClicked(event -> syncOptionsCallback.run());
        this.toolbar.getItems().add(buttonSyncOptions);
        // The warning label starts hidden.
        DialogUtils.setNodeVisible(sonomawarning, false);
    }

    /**
     * Sets the manager's list as the items; refresh then redraws the cells, even when the same
     * list instance is set again.
     */
    final void refreshAccounts(ResourceBundle resources) {
        AccountManager instance;
        this.listViewAccounts.setItems((instance = AccountManager.getInstance(resources)).accounts);
        this.listViewAccounts.refresh();
    }

    /**
     * Some labels are localised from the bundle. The chosen option goes to a
     * SettingsAccountsOptionListener bound to this controller.
     */
    public void onAddAccount(ActionEvent actionEvent) {
        DialogUtils.showOptionDialog(new SettingsAccountsOptionListener(this),
                new String[]{"Google", "Evernote", "CalDAV", "CardDAV", "Yahoo", "Fruux",
                "iCloud " + bundle.getString("calendars"), "iCloud " + bundle.getString("contacts"),
                "Baikal", SetupCalDAVAccountController.AccountOptions.GMX.getDisplayName(),
                SetupCalDAVAccountController.AccountOptions.GMX_COM.getDisplayName(),
                "Nextcloud", "ownCloud", "Microsoft Exchange", "Microsoft Office 365",
                "Microsoft Office 365 (Graph API)", bundle.getString("localaccount"), "WebCAL/ICS URL", bundle.getString("localsyncaccount")});
    }

    /**
     * Shared by the CALDAV_CALENDAR and CARDDAV_CALENDAR branches of onEditAccount, which only
     * open this change-password dialog.
     */
    private static void openChangePasswordDialog(LayoutContext layout, Account account) {
        DialogUtils.openDialog(account.getDisplayName(), "/com/prilelia/desktop/controller/changepassword.fxml", layout, new AccountPasswordConfigurer(layout, account), true);
    }

    public static void createNewGoogleAccount(LayoutContext layout, Runnable runnable, Window window) {
        // The runnable is handed to the GoogleAccountConfigurer that configures the dialog.
        DialogUtils.openDialog("Google", "/com/prilelia/desktop/controller/setupgoogleaccount.fxml", layout, new GoogleAccountConfigurer(runnable), true);
    }

    /**
     * Dispatches on account type through independent if blocks; types matched by none, such as
     * LOCAL_CALENDAR, do nothing. runnable may be null and is checked before it runs in the EWS
     * form path. window may be null, as addEvernoteAccount passes.
     */
    public static void onEditAccount(Account account, Runnable runnable, LayoutContext layout, Window window) {
        if (account.getAccountType() == Account.AccountType.GOOGLE_CALENDAR) {
            try {
                // The login controller is built for its effect; an IOException is only printed and
                // the edit ends there.
                new GoogleCalendarsLoginController(account, layout, runnable, window, null);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (account.getAccountType() == Account.AccountType.EVERNOTE) {
            try {
                new EvernoteBrowserLoginController(layout, account, runnable, window, "");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (account.getAccountType() == Account.AccountType.EXCHANGE_EWS_CALENDAR) {
            // A stored OAuth2 expiry sends the account to the OAuth login flow instead of the
            // username/password form.
            if (account.getOauth2expireson() != null) {
                new Office365LoginController(layout, null, window, null, null, null, account);
            } else {
                // The dialog is pinned on top when opened and unpinned 2000 ms later.
                final Stage stage;
                (stage = DialogUtils.openDialog(
                        "Microsoft Exchange",
                        "/com/prilelia/desktop/controller/setupexchangeaccountcontroller.fxml",
                        layout, (SetupExchangeAccountController controller) -> {
                            // Pre-fills the form from the account; the flag is true only when a
                            // non-blank URL is stored.
                            controller.setExistingData(account.getUsername(),
                                    account.getPassword(new UiUtils<>()),
                                    !StringUtils.isBlank(account.getUrl()),
                                    account.getUrl());
                            controller.setCreateAccountListener((username, password, url) -> {
                                account.setUsername(username);
                                account.setPassword(new UiUtils<>(), password);
                                account.setUrl(url);
                                // The existing, edited account is passed to addAccount, and the
                                // runnable runs only after it.
                                AccountManager.getInstance(layout.bundle).addAccount(account);
                                if (runnable != null) {
                                    runnable.run();
                                }
                            });
                        }, true)).setAlwaysOnTop(true);
                // keep the dialog in front only for a short moment
                DialogUtils.runDelayed(2000L, () -> {
                    stage.setAlwaysOnTop(false);
                });
            }
        }

        if (account.getAccountType() == Account.AccountType.CALDAV_CALENDAR) {
            openChangePasswordDialog(layout, account);
        }

        if (account.getAccountType() == Account.AccountType.CARDDAV_CALENDAR) {
            openChangePasswordDialog(layout, account);
        }

        if (account.getAccountType() == Account.AccountType.LOCAL_SYNC) {
            // Local-sync passwords are read and written with null as the first argument, unlike
            // the UiUtils instance used for EWS accounts.
            DialogUtils.openDialog(layout.bundle.getString("localsyncaccount"), "/com/prilelia/desktop/controller/setuplocalsyncaccount.fxml", layout, controller -> {
                ((SetupLocalSyncAccountController) controller).setPassword(account.getPassword(null));
                ((SetupLocalSyncAccountController) controller).runOnSave = password -> {
                    account.setPassword(null, password);
                    AccountManager.getInstance(layout.bundle).addAccount(account);
                };
            }, true);
        }

    }

    /**
     * Requires a selected account, since it reads the selection and ignores the event. Removal
     * happens only when the Delete button is chosen; Cancel or closing the alert leaves the
     * account. calendarDataStore is handed to removeAccount.
     */
    public void onDeleteAccount(ActionEvent actionEvent) {
        final Alert alert;
        (alert = new Alert(Alert.AlertType.CONFIRMATION)).setTitle(bundle.getString("delete"));
        final Account account = this.listViewAccounts.getSelectionModel().getSelectedItem();
        // formatMessage inserts the account name into the localised deleteaccount text.
        alert.setHeaderText(ContactTextUtils.formatMessage(bundle.getString("deleteaccount"), new Object[]{account.getName()}));
        final ButtonType buttonDelete = new ButtonType(bundle.getString("delete"));
        final ButtonType buttonCancel = new ButtonType(bundle.getString("cancel"));
        alert.getButtonTypes().setAll(buttonDelete, buttonCancel);
        final Optional<ButtonType> result;
        // The result is compared by identity with the ButtonType instances created above.
        if ((result = alert.showAndWait()).isPresent() && result.get() == buttonDelete) {
            (AccountManager.getInstance(this.bundle)).removeAccount(account, this.calendarDataStore);
        }
    }

    @Override
    public void setCalendarData(CalendarDataManager dataManager) {
        this.calendarDataStore = dataManager;
    }

    public void setOnSyncOptionsClicked(Runnable runnable) {
        this.syncOptionsCallback = runnable;
    }

    public void setProgramSettings(LayoutContext modularLayout) {
        this.programSettings = modularLayout;
    }

    private void refreshAccountsFor(LayoutContext layout) {
        // Re-binds the list using the layout's bundle instead of the one stored by initialize.
        refreshAccounts(layout.bundle);
    }

    private void configureExchangeAccount(LayoutContext layout, SetupExchangeAccountController controller) {
        // The listener object receives this controller and the layout; it serves the dialog opened
        // by addExchangeAccount.
        controller.setCreateAccountListener(new SettingsAccountCreateListener(this, layout));
    }

    private void configureLocalSyncAccount(LayoutContext layout, Object controller) {
        ((SetupLocalSyncAccountController) controller).runOnSave = password -> {
            Account account;
            (account = new Account()).setName(bundle.getString("localsyncaccount"));
            account.setAccountType(Account.AccountType.LOCAL_SYNC);
            account.setPassword(null, password);
            account.setVisible(true);
            (AccountManager.getInstance(bundle)).addAccount(account);
            Calendar calendar;
            (calendar = new Calendar()).setName(bundle.getString("calendar"));
            calendar.setCalendarType(Calendar.CalendarType.LOCAL);
            calendar.setDownloadconfig(Downloadconfig.DOWNLOAD_VISIBLE);
            calendar.setAccesslevel(Calendar.Accesslevel.OWNER);
            // The number of calendars already stored for this account is passed to
            // assignCalendarColor; this reads calendarDataStore, so setCalendarData must have run.
            Utils.assignCalendarColor(calendar, calendarDataStore.getCalendarsOfAccount(account).size());
            calendar.setFkAccount(account.getPk());
            // The calendar is written through the layout's database, not through
            // calendarDataStore.
            layout.database.updateCalendar(calendar);
        };
    }

    private void configureWebCalAccount(LayoutContext layout, SetupWebCALAccountController controller) {
        controller.setProgramSettings(layout);
        // On create, subscribes the ICS URL with the entered name and password, then starts a
        // manual sync. Before subscribing, it assigns refreshCallback a listener that refreshes
        // the list and adds itself to the filter model; before syncing, it removes that listener
        // from the filter model.
        controller.setAccountCreator((name, url, password) -> {
            this.refreshCallback = () -> {
                this.refreshAccounts(layout.bundle);
                layout.actions.getFilterModel().addListener(this.refreshCallback);
            };
            AccountManager.getInstance(this.bundle);
            AccountManager.subscribeIcsCalendar(name, url, password, layout);
            if (this.refreshCallback != null) {
                layout.actions.getFilterModel().removeListener(this.refreshCallback);
            }
            layout.actions.startSync(true, SyncType.SYNC_MANUAL);
        });
    }

    /**
     * No setup form is shown: a new visible EVERNOTE account goes straight to the login flow in
     * onEditAccount, with no runnable and no window.
     */
    static void addEvernoteAccount(SettingsAccountsController controller) {
        Account account;
        (account = new Account()).setAccountType(Account.AccountType.EVERNOTE);
        account.setVisible(true);
        onEditAccount(account, null, controller.programSettings, null);
    }

    static void addCalDAVAccount(SettingsAccountsController controller, LayoutContext layout, Window window,
            SetupCalDAVAccountController.AccountOptions options) {
        // The title and configurer take options, so every AccountOptions value shares the same
        // FXML form.
        DialogUtils.openDialog(options.getDisplayName(), "/com/prilelia/desktop/controller/setupcaldavaccount.fxml",
                layout, new CalDAVAccountConfigurer(controller, layout, options), true);
    }

    static void addExchangeAccount(SettingsAccountsController controller, LayoutContext layout, Window window) {
        // The dialog controller is configured through configureExchangeAccount.
        DialogUtils.openDialog("Microsoft Exchange",
                "/com/prilelia/desktop/controller/setupexchangeaccountcontroller.fxml", layout,
                (SetupExchangeAccountController exchangeController) -> controller.configureExchangeAccount(layout, exchangeController), true);
    }

    static void addOffice365Account(SettingsAccountsController controller, LayoutContext layout, Window window) {
        // Constructing the login controller starts the flow; this controller is passed in and the
        // other arguments are null.
        new SettingsOffice365LoginController(controller, layout, null, window, null, null, null);
    }

    static void addGraphAccount(SettingsAccountsController controller, LayoutContext layout, Window window) {
        Runnable runnable = () -> controller.refreshAccountsFor(layout);
        // Constructing the Graph controller starts the flow with this controller and the layout.
        new SettingsOffice365GraphController(controller, layout, null, window, null, null, null);
    }

    /**
     * Adds a LOCAL_CALENDAR account only if none exists. For example, with existing types
     * GOOGLE_CALENDAR and LOCAL_CALENDAR, the loop stops at the second and nothing is added.
     * Existing accounts are read from the layout's database, not from AccountManager's list.
     */
    static void addLocalAccount(SettingsAccountsController controller, LayoutContext layout, Window window) {
        CalendarDataManager dataManager = layout.database;
        ResourceBundle resources = controller.bundle;
        Account.AccountType type = Account.AccountType.LOCAL_CALENDAR;
        // only one local account may exist
        boolean found = false;
        Iterator iterator = dataManager.getAccounts().iterator();
        while (iterator.hasNext()) {
            if (((Account) iterator.next()).getAccountType() == type) {
                found = true;
                break;
            }
        }
        if (!found) {
            Account account;
            (account = new Account()).setAccountType(Account.AccountType.LOCAL_CALENDAR);
            account.setName(resources.getString("localaccount"));
            AccountManager.getInstance(resources).addAccount(account);
        }
    }

    static void addWebCalAccount(SettingsAccountsController controller, LayoutContext layout, Window window) {
        // The dialog controller is configured through configureWebCalAccount.
        DialogUtils.openDialog("WebCAL/ICS URL",
                "/com/prilelia/desktop/controller/setupwebcalaccount.fxml", layout,
                (SetupWebCALAccountController webCalController) -> controller.configureWebCalAccount(layout, webCalController), true);
    }

    static void addLocalSyncAccount(SettingsAccountsController controller, LayoutContext layout, Window window) {
        // The dialog is titled from the bundle, and its controller is configured through
        // configureLocalSyncAccount.
        DialogUtils.openDialog(controller.bundle.getString("localsyncaccount"),
                "/com/prilelia/desktop/controller/setuplocalsyncaccount.fxml", layout,
                localSyncController -> controller.configureLocalSyncAccount(layout, localSyncController), true);
    }
}
