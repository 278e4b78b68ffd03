package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.OptionSelectionListener;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.model.db.mails.MailAccount.MailAccountType;

import java.util.Date;

/**
 * Adds a mail account of the type picked: Google (IMAP), IMAP, Microsoft Exchange, Microsoft Office 365 or POP3.
 * The new account is opened like an existing one; an Office 365 account is an Exchange account signed in with
 * OAuth, so it starts with an expired token and the sign-in opens.
 */
final class MailAccountTypeSelector implements OptionSelectionListener {

    private final SettingsMailAccountsController controller;

    MailAccountTypeSelector(SettingsMailAccountsController controller) {
        this.controller = controller;
    }

    @Override
    public void optionSelected(int option) {
        MailAccount account = new MailAccount();
        switch (option) {
            case 0:
                account.setAccountType(MailAccountType.GOOGLE_IMAP);
                break;
            case 1:
                account.setAccountType(MailAccountType.IMAP);
                break;
            case 2:
                account.setAccountType(MailAccountType.EXCHANGE);
                break;
            case 3:
                account.setAccountType(MailAccountType.EXCHANGE);
                account.setOauth2expireson(new Date());
                break;
            case 4:
                account.setAccountType(MailAccountType.POP3);
                break;
            default:
                return;
        }
        controller.editAccount(account);
    }
}
