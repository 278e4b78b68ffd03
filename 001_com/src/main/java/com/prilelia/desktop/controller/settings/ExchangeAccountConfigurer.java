/*
 * Configures a setup dialog for an existing mail account. configureController pre-fills the form
 * from the stored account and installs a listener that writes the confirmed email, password and
 * IMAP host back into that same account. It then saves the account through the mail storage and
 * starts a manual sync.
 */
package com.prilelia.desktop.controller.settings;

import app.content.UiUtils;
import com.prilelia.desktop.foundation.ControllerConfigurator;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailRepository;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import org.apache.commons.lang.StringUtils;

final class ExchangeAccountConfigurer implements ControllerConfigurator {
    private MailAccount account;
    private LayoutContext modularLayout;

    ExchangeAccountConfigurer(MailAccount account, LayoutContext layout) {
        this.account = account;
        this.modularLayout = layout;
    }

    @Override
    public final void configureController(Object o) {
        // The caller must pass a SetupExchangeAccountController; any other object throws
        // ClassCastException here.
        SetupExchangeAccountController controller = (SetupExchangeAccountController) o;
        ExchangeAccountConfigurer self = this;
        MailAccount mailAccount = self.account;
        LayoutContext layout = self.modularLayout;
        controller.setCreateAccountListener((email, password, imapHost) -> {
            // The one entered email becomes name, username and address alike.
            mailAccount.setName(email);
            mailAccount.setUsername(email);
            mailAccount.setEmailaddress(email);
            mailAccount.setPassword(new UiUtils<>(), password);
            mailAccount.setImapHost(imapHost);
            MailManager manager = MailManager.instance;
            MailRepository repository;
            (repository = MailManager.getMailStorage()).accountStore.save(mailAccount);
            // The sync is started only after the save.
            layout.actions.startSync(true, SyncType.SYNC_MANUAL);
        });

        // defaultString turns null values into empty text. The flag is true only for a non-blank
        // stored host, so null or "  " gives false.
        controller.setExistingData(
                StringUtils.defaultString(self.account.getUsername()),
                StringUtils.defaultString(self.account.getPassword(new UiUtils<>())),
                !StringUtils.isBlank(self.account.getImapHost()),
                StringUtils.defaultString(self.account.getImapHost()));
    }
}
