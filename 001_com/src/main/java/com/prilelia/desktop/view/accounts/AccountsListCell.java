/*
 * List cell that renders one account from an FXML row showing name, type, calendar and contact
 * counts, last sync time and a visibility check box. The FXML is loaded once per cell with the
 * cell as controller, so its public fields receive the row's controls. The check-box listener is
 * wired at that same point. Each update refills the labels for the current item and syncs the box.
 * Unchecking strikes the labels through and stores the account hidden through AccountManager, then
 * reloads accounts and notifies day listeners.
 */
package com.prilelia.desktop.view.accounts;

import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.controller.Controller;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.network.TimestampedFile;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.Pane;

public class AccountsListCell extends ListCell<Account> {
    private FXMLLoader loader;
    private ResourceBundle resourceBundle;
    private LayoutContext layout;
    private Account account;
    public Label labelType;
    public Label labelCalendars;
    public Label labelContacts;
    public Label labelName;
    public CheckBox checkBoxAccount;
    public Pane vBox;
    public Label lastSync;

    public AccountsListCell(ResourceBundle resourceBundle, LayoutContext layoutContext) {
        this.resourceBundle = resourceBundle;
        this.layout = layoutContext;
    }

    /**
     * Applies the strikethrough style class to the five labels according to whether the box is
     * unchecked.
     */
    private void updateStrikethrough() {
        DialogUtils.toggleStyleClass(!this.checkBoxAccount.isSelected(), "strikethrough", new Node[]{this.labelContacts, this.labelCalendars, this.labelName, this.labelType, this.lastSync});
    }

    @Override
    protected void updateItem(Account item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            this.account = item;
            // Cells are reused for other items, so loading and wiring happen only on the first
            // non-empty update; later updates just refill the controls.
            if (this.loader == null) {
                this.loader = new FXMLLoader(this.getClass().getResource("/com/prilelia/desktop/controller/singleaccountlistentry.fxml"));
                // Set before load so the FXML fills this cell's public fields; if loading fails
                // the exception is only printed and the fields stay unset.
                this.loader.setController(this);

                try {
                    this.loader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Reads this.account when the event fires, so one listener serves whichever
                // account the cell shows at that time.
                this.checkBoxAccount.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    boolean checkBoxChecked = newValue;
                    this.updateStrikethrough();
                    // Skips saving when the box is set from the item during an update, since the
                    // value then already matches.
                    if (this.account.isVisible() != checkBoxChecked) {
                        this.account.setVisible(checkBoxChecked);
                        AccountManager.getInstance(this.resourceBundle).addAccount(this.account);
                        AccountManager.getInstance(this.resourceBundle).accounts.notifyUpdated(this.account);
                        this.layout.database.reloadAccounts();
                        this.layout.database.notifyDaysChanged(new DayEntry[0]);
                    }

                });
            }

            this.labelName.setText(item.getDisplayName());
            if (item.getAccountType() == Account.AccountType.LOCAL_SYNC) {
                int port = Controller.localSyncServer.port;
                this.labelType.setText(this.resourceBundle.getString(item.getAccountType().getResName()) + " " + "https://" + TimestampedFile.localAddress() + ":" + port + "/account" + item.getPk());
            } else {
                this.labelType.setText(this.resourceBundle.getString(item.getAccountType().getResName()));
            }

            // Counts are queried again on every update; for account pk 3 this counts Calendar rows
            // with fkAccount=3 and appends the bundle's word.
            this.labelCalendars.setText(Database.getInstance().queryInt("SELECT COUNT(pk) FROM Calendar WHERE fkAccount=" + item.getPk()) + " " + this.resourceBundle.getString("calendars"));
            // The contacts count is hidden for accounts without the contacts scope and for Mac
            // calendar accounts.
            if (item._isHasContactsScope() && item.getAccountType() != Account.AccountType.MAC_CALENDAR) {
                this.labelContacts.setVisible(true);
                this.labelContacts.setText(Database.getInstance().queryInt("SELECT COUNT(pk) FROM Contact WHERE fkAccount=" + item.getPk()) + " " + this.resourceBundle.getString("contacts"));
            } else {
                this.labelContacts.setVisible(false);
            }

            // Without a last successful sync the label stays empty; otherwise it shows the
            // default-locale date and time.
            this.lastSync.setText(item.getLastSuccessfulSync() != null ? DateFormat.getDateTimeInstance().format(item.getLastSuccessfulSync()) : "");
            this.checkBoxAccount.setSelected(item.isVisible());
            this.updateStrikethrough();
            // Text cleared so only the loaded pane shows, as the graphic.
            this.setText(null);
            this.setGraphic(this.vBox);
        } else {
            // Empty or null rows clear both text and graphic, so a reused cell shows nothing of
            // its previous account.
            this.setText(null);
            this.setGraphic(null);
        }

    }
}
