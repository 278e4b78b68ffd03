package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.db.Account.AccountType;
import com.prilelia.desktop.view.AccountCreationListener;

/**
 * Label for a single account type.
 */
public final class AccountTypeLabel implements AccountCreationListener {

	/**
	 * Account manager singleton.
	 */
	private AccountManager accountManager;

	/**
	 * The account type.
	 */
	private AccountType accountType;

	/**
	 * Label to display if there is a visible account of this type.
	 */
	private String visibleLabel;

	/**
	 * Label to display if there is no visible account of this type.
	 */
	private String hiddenLabel;

	/**
	 * @param accountManager the Account manager
	 * @param accountType the account type
	 * @param visibleLabel label to display if there is a visible account of this type
	 * @param hiddenLabel label to display if there is no visible account of this type
	 */
	public AccountTypeLabel(AccountManager accountManager, AccountType accountType, String visibleLabel,
							String hiddenLabel) {
		super();

		this.accountManager = accountManager;
		this.accountType = accountType;
		this.visibleLabel = visibleLabel;
		this.hiddenLabel = hiddenLabel;
	}

	@Override
	public final String getLabel() {
		// getInstance returns the existing singleton, so this reads the same shared accounts list
		// that the stored manager holds.
		AccountManager am = AccountManager.getInstance(this.accountManager.resourceBundle);
		for (Account account : am.accounts) {
			// Hidden accounts do not count. One visible account of the type is enough to show the
			// visible label.
			if (account.getAccountType() == this.accountType && account.isVisible()) {
				return visibleLabel;
			}
		}
		return hiddenLabel;
	}
}
