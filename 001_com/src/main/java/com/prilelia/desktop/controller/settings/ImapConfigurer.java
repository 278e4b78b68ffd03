package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.IMAPLoginEmailPasswordController;
import com.prilelia.desktop.foundation.ControllerConfigurator;
import com.prilelia.desktop.model.db.mails.MailAccount;

/**
 * Opens the e-mail/password dialog for an existing IMAP account.
 */
final class ImapConfigurer implements ControllerConfigurator<IMAPLoginEmailPasswordController> {
    private final MailAccount account;

    ImapConfigurer(MailAccount account) {
        this.account = account;
    }

    @Override
    public void configureController(IMAPLoginEmailPasswordController controller) {
        controller.setMailAccountType(MailAccount.MailAccountType.IMAP);
        controller.setMailAccount(account);
    }
}
