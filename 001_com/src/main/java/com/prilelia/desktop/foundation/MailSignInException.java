package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.mails.MailAccount;

import java.io.IOException;

/**
 * Thrown when signing in to a mail account failed.
 */
public final class MailSignInException extends IOException {
	
	/**
	 * The mail account for which the error occurred.
	 */
	public MailAccount account;

	/**
	 * Creates a new {@link MailSignInException}.
	 */
	public MailSignInException() {
		super();
	}

	/**
	 * Creates a new {@link MailSignInException}.
	 * 
	 * @param account
	 */
	public MailSignInException(MailAccount account) {
		super();

		this.account = account;
	}

	/**
	 * Every instance returns the same fixed text; the account, which is null after the no-argument
	 * constructor, is not included.
	 */
	@Override
	public String getLocalizedMessage() {
		return "Could not sign in.";
	}

}
