package com.prilelia.desktop.view;

import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.persistency.CalendarDataManager;

import javafx.scene.control.CheckBoxTreeItem;

/**
 * Tree item of an account in the calendar tree; its check box shows and hides the account.
 */
public final class AccountDialogHost extends CheckBoxTreeItem<String> {
	public final Account account;

	public AccountDialogHost(Account account, CalendarDataManager persistency) {
		super(account.getDisplayName());
		this.account = account;
		this.setIndependent(true);
		this.setSelected(account.isVisible());
		this.selectedProperty().addListener(new AccountVisibilityListener(this, account, persistency));
	}
}
