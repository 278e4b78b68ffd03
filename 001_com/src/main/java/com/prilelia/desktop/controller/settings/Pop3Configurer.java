package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.model.db.mails.MailAccount;

/**
 * Opens the e-mail/password dialog for an existing POP3 account.
 */
final class Pop3Configurer extends ImapConfigurer {

    Pop3Configurer(MailAccount account) {
        super(account, MailAccount.MailAccountType.POP3);
    }
}
