package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.IMAPLoginEmailPasswordController;
import com.prilelia.desktop.foundation.ControllerConfigurator;
import com.prilelia.desktop.model.db.mails.MailAccount;

/**
 * Opens the e-mail/password dialog for an existing IMAP account.
 */
class ImapConfigurer implements ControllerConfigurator<IMAPLoginEmailPasswordController> {
    private final MailAccount account;

    private final MailAccount.MailAccountType accountType;

    ImapConfigurer(MailAccount account) {
        this(account, MailAccount.MailAccountType.IMAP);
    }

    /** For the accounts of another type that the same dialog edits. */
    ImapConfigurer(MailAccount account, MailAccount.MailAccountType accountType) {
        this.account = account;
        this.accountType = accountType;
    }

    @Override
    public void configureController(IMAPLoginEmailPasswordController controller) {
        controller.setMailAccountType(accountType);
        controller.setMailAccount(account);
    }
}
