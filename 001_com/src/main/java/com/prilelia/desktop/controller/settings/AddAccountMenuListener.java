/*
 * Runs the account setup flow chosen in the add-account option dialog. The option index is the
 * position in the label array built by SettingsTaskAccountsController.onAddAccount, so both must
 * stay in the same order. Flows that accept a completion callback reload the controller's account
 * list. The CalDAV-based choices open one shared setup dialog that differs only in the
 * AccountOptions preset. The local sync choice creates and saves the account and its first task
 * list itself.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions;
import com.prilelia.desktop.controller.SetupLocalSyncAccountController;
import com.prilelia.desktop.controller.ToodledoBrowserLoginController;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.OptionSelectionListener;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.model.db.TasksAccount.TasksAccountType;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.IOException;

final class AddAccountMenuListener implements OptionSelectionListener {

    private SettingsTaskAccountsController controller;

    AddAccountMenuListener(SettingsTaskAccountsController controller) {
        this.controller = controller;
    }

    @Override
    public final void optionSelected(int option) {
        // Indexes are 0 Google, 1 local, 2 to 10 CalDAV presets, 11 Exchange, 12 Office 365, 13
        // Graph API, 14 Toodledo and 15 local sync; any other value matches default and does
        // nothing.
        switch(option) {
            case 0:
                // The new account is only given its type here, not saved; onEditAccount matches
                // GOOGLE_TASKS_NEW and hands this account to the Google login controller.
                TasksAccount googleAccount;
                (googleAccount = new TasksAccount()).setAccountType(TasksAccountType.GOOGLE_TASKS_NEW);
                SettingsTaskAccountsController.onEditAccount(googleAccount, controller.programSettings, this.controller.toolbar.getScene().getWindow(), () -> {
                    this.controller.reloadAccounts(this.controller.programSettings.bundle);
                });
                return;
            case 1:
                AppUtils appUtils = AppUtils.INSTANCE;
                appUtils.addLocalTaskList(controller.programSettings);
                return;
            case 2:
                // Cases 2 to 10 share the title and FXML, and only the preset passed to the
                // configurer differs; option 3, for example, passes YAHOO together with the
                // controller and program settings.
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", this.controller.programSettings, new TaskCalDAVAccountConfigurer(this.controller, AccountOptions.CALDAV, this.controller.programSettings), true);
                return;
            case 3:
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", this.controller.programSettings, new TaskCalDAVAccountConfigurer(this.controller, AccountOptions.YAHOO, this.controller.programSettings), true);
                return;
            case 4:
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", this.controller.programSettings, new TaskCalDAVAccountConfigurer(this.controller, AccountOptions.FRUUX, this.controller.programSettings), true);
                return;
            case 5:
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", this.controller.programSettings, new TaskCalDAVAccountConfigurer(this.controller, AccountOptions.ICLOUD, this.controller.programSettings), true);
                return;
            case 6:
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", this.controller.programSettings, new TaskCalDAVAccountConfigurer(this.controller, AccountOptions.BAIKAL, this.controller.programSettings), true);
                return;
            case 7:
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", this.controller.programSettings, new TaskCalDAVAccountConfigurer(this.controller, AccountOptions.GMX, this.controller.programSettings), true);
                return;
            case 8:
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", this.controller.programSettings, new TaskCalDAVAccountConfigurer(this.controller, AccountOptions.GMX_COM, this.controller.programSettings), true);
                return;
            case 9:
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", this.controller.programSettings, new TaskCalDAVAccountConfigurer(this.controller, AccountOptions.NEXTCLOUD, this.controller.programSettings), true);
                return;
            case 10:
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", this.controller.programSettings, new TaskCalDAVAccountConfigurer(this.controller, AccountOptions.OWNCLOUD, this.controller.programSettings), true);
                return;
            case 11:
                // A null account makes openExchangeAccount show an empty form, and its listener
                // then adds a new account instead of updating one.
                SettingsTaskAccountsController.openExchangeAccount(this.controller.programSettings, null, () -> {
                    this.controller.reloadAccounts(this.controller.programSettings.bundle);
                });
                return;
            case 12:
                // The window of the toolbar's scene owns the browser login, and a null account
                // means a fresh login with no username hint.
                SettingsTaskAccountsController.openOffice365Account(this.controller.programSettings, null, () -> {
                    this.controller.reloadAccounts(this.controller.programSettings.bundle);
                }, this.controller.toolbar.getScene().getWindow());
                return;
            case 13:
                SettingsTaskAccountsController.openGraphApiAccount(this.controller.programSettings, null, () -> {
                    this.controller.reloadAccounts(this.controller.programSettings.bundle);
                }, this.controller.toolbar.getScene().getWindow());
                return;
            case 14:
                SettingsTaskAccountsController owner = this.controller;
                LayoutContext settings = this.controller.programSettings;
                try {
                    // A blank TasksAccount and a null existing account start a new Toodledo login.
                    // The callback is empty, so the list is not reloaded from here, and an
                    // IOException is only printed.
                    new ToodledoBrowserLoginController(settings, new TasksAccount(), () -> {

                    }, null, "", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            default:
                break;
            case 15:
                // The dialog title is the localized local sync label. The initializer casts the
                // loaded controller and sets runOnSave, which receives the password entered in
                // that dialog.
                DialogUtils.openDialog(this.controller.bundle.getString("localsyncaccount"), "/com/prilelia/desktop/controller/setuplocalsyncaccount.fxml", controller.programSettings, o -> {
                    ((SetupLocalSyncAccountController) o).runOnSave = password -> {
                        // The account is saved before the task list is built, so getPk already
                        // holds its key when it is used as the list's foreign key.
                        TasksAccount account = new TasksAccount();
                        account.setName(controller.bundle.getString("localsyncaccount"));
                        account.setAccountType(TasksAccountType.LOCAL_SYNC);
                        account.setPassword(null, password);
                        account.setVisible(true);

                        Database.getInstance().save(account);

                        // Default task list for the new account
                        GTasksList tasklist = new GTasksList();
                        tasklist.setName(controller.bundle.getString("tasklist"));
                        // assignTaskListColor is passed the current number of task lists, so with
                        // 3 lists present the new list is given 3.
                        Utils.assignTaskListColor(tasklist, controller.calendarData.getNetworkService().getTaskLists().size());
                        tasklist.setFkAccount(account.getPk());
                        Database.getInstance().save(tasklist);

                        // Appending to the network service's accounts list makes the new account
                        // visible to that list's observers.
                        controller.programSettings.database.getNetworkService().accounts.getItems().add(account);
                    };
                }, true);
        }

    }

}
