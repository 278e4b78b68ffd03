/*
 * Shows the mail accounts from the mail manager's account store in a reorderable list, and lets
 * the user add, edit, delete and reorder them. initialize wires the list to that store, adds a
 * sync options button to the toolbar and keeps the delete button in step with the selection. The
 * host must supply the program settings and the sync-options handler, which the cells and the
 * button read when they are used. Editing opens a login or setup dialog chosen by account type,
 * whether it starts from a double-click, a cell's own edit action or another class calling the
 * static onEditAccount.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.CalendarDataReceiver;
import com.prilelia.desktop.controller.GoogleMailLoginController;
import com.prilelia.desktop.controller.ProgramSettingsAware2;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.model.db.mails.MailAccount.MailAccountType;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.ReorderableListView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.desktop.view.mails.MailAccountsListCell;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

import org.jetbrains.annotations.NotNull;

public class SettingsMailAccountsController implements CalendarDataReceiver, ProgramSettingsAware2, Initializable {

	public ReorderableListView<MailAccount> listViewAccounts;
	public Button buttonDeleteAccount;
	public ToolBar toolbar;
	private ResourceBundle resourceBundle;
	private CalendarDataManager calendarData;
	/**
	 * Run when the sync options button is clicked, so it must be set through
	 * setOnSyncOptionsClicked before that first click.
	 */
	private Runnable syncOptionsHandler;
	private LayoutContext programSettings;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.resourceBundle = resources;

		// programSettings is read each time a node is built, not when this factory is set, and the
		// cell's edit callback edits the same account the node shows.
		this.listViewAccounts.setNodeForItem(node -> {
			MailAccountsListCell cellFactory = new MailAccountsListCell(this.programSettings,
					() -> editAccount(node));
			return cellFactory.createMailAccountNode(node);
		});
		// After a drag, every account's sort index is renumbered from the new list order.
		this.listViewAccounts.setNodeMoved(this::updateSortOrder);

		// The store's own item list is handed to the view, and onDeleteAccount removes accounts
		// from this same list.
		this.listViewAccounts.setItems(MailManager.getInstance().getMailStorage().accountStore.getItems());
		this.listViewAccounts.setOnMouseClicked(event -> {
			// Only a double-click with an account selected opens the editor, so a double-click
			// with nothing selected does nothing.
			if (event.getClickCount() == 2 && listViewAccounts.getSelectionModel().getSelectedItem() != null) {
				editAccount(listViewAccounts.getSelectionModel().getSelectedItem());
			}
		});

		// A spacer that grows horizontally pushes the sync button to the toolbar's right end.
		var space = new Pane();
		space.setPrefSize(15, 0);
		HBox.setHgrow(space, Priority.ALWAYS);
		toolbar.getItems().add(space);

		var buttonSyncOptions = new Button(resources.getString("sync_options"));
		buttonSyncOptions.setOnMouseClicked(event -> syncOptionsHandler.run());
		toolbar.getItems().add(buttonSyncOptions);

		// The delete button is enabled only while an account is selected, and onDeleteAccount
		// relies on that. The direct call sets the state for the initial empty selection.
		listViewAccounts.getSelectionModel().selectedItemProperty().addListener((e, oldValue, seleected) -> updateDeleteButtonState());
		updateDeleteButtonState();
	}

	/**
	 * Updates the sort index of all items.
	 */
	private void updateSortOrder() {
		// Numbers the accounts 0 to n-1 in list order. For example, dragging the third of three
		// accounts to the top gives it 0, and the former first and second get 1 and 2.
		int i = 0;
		for (MailAccount a : listViewAccounts.getItems()) {
			a.setSortOrder(i++);
		}
	}

	private void updateDeleteButtonState() {
		this.buttonDeleteAccount.setDisable(this.listViewAccounts.getSelectionModel().getSelectedItem() == null);
	}

	public void onAddAccount(ActionEvent actionEvent) {
		// The user picks one of these five labels, and the selector, which is given this
		// controller, handles the choice.
		MailAccountTypeSelector selector = new MailAccountTypeSelector(this);
		DialogUtils.showOptionDialog(selector, new String[]{"Google (IMAP)", "IMAP", "Microsoft Exchange", "Microsoft Office 365", "POP3"});
	}

	/**
	 * Edit the given account.
	 */
	final void editAccount(MailAccount account) {
		// Uses the toolbar's window as the dialog owner, so the view must already be in a scene.
		onEditAccount(account, programSettings, toolbar.getScene().getWindow());
	}
	
	@SuppressWarnings("TypeMayBeWeakened")
	public static void onEditAccount(MailAccount account, LayoutContext programSettings, Window w) {
		// An account's type matches at most one of these branches, and any type not tested here
		// opens nothing. The Google login controller is created and not kept; an IOException is
		// only printed, and no dialog appears.
		if (account.getAccountType() == MailAccountType.GOOGLE || account.getAccountType() == MailAccountType.GOOGLE_IMAP) {
			try {
				GoogleMailLoginController googleLogin = new GoogleMailLoginController(account, programSettings, w);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// IMAP and POP3 use the same FXML form, each with its own configurer.
		if (account.getAccountType() == MailAccountType.IMAP) {
			var imapLogin = new ImapConfigurer(account);
			DialogUtils.openDialog("IMAP", "/com/prilelia/desktop/controller/imaploginemailpassword.fxml", programSettings, imapLogin, false);
		}
		if (account.getAccountType() == MailAccountType.POP3) {
			var imapLogin = new Pop3Configurer(account);
			DialogUtils.openDialog("POP3", "/com/prilelia/desktop/controller/imaploginemailpassword.fxml", programSettings, imapLogin, false);
		}
		if (account.getAccountType() == MailAccountType.EXCHANGE) {
			// An Exchange account with an OAuth2 expiry set goes through the Office 365 login. One
			// without an expiry gets the Exchange setup form.
			if (account.getOauth2expireson() != null) {
				new Office365LoginHandler(programSettings, null, w, null, null, account.getUsername(), account);
			}
			else {
				DialogUtils.openDialog("Microsoft Exchange", "/com/prilelia/desktop/controller/setupexchangeaccountcontroller.fxml", programSettings, new ExchangeAccountConfigurer(account, programSettings), false);
			}
		}
	}

	public void onDeleteAccount(ActionEvent actionEvent) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Delete account");
		// This is reached only while an account is selected, because the delete button is disabled
		// otherwise.
		MailAccount account = this.listViewAccounts.getSelectionModel().getSelectedItem();
		alert.setHeaderText("Would you really like to delete the account " + account.getName() + "?");
		ButtonType delete = new ButtonType("Delete");
		ButtonType cancel = new ButtonType("Cancel");
		alert.getButtonTypes().setAll(delete, cancel);
		Optional<ButtonType> result = alert.showAndWait();
		// The account is removed only when the user presses Delete. Cancel, or closing the dialog,
		// leaves the store unchanged.
		if (result.isPresent() && result.get() == delete) {
			MailManager.getInstance().getMailStorage().accountStore.getItems().remove(account);
		}
	}

	@Override
	public void setCalendarData(CalendarDataManager calendarData) {
		this.calendarData = calendarData;


	}

	public void setOnSyncOptionsClicked(Runnable r) {
		this.syncOptionsHandler = r;
	}

	@NotNull
	public LayoutContext getProgramSettings() {
		return this.programSettings;
	}

	@Override
	public void setProgramSettings(LayoutContext programSettings) {
		this.programSettings = programSettings;
	}
}
