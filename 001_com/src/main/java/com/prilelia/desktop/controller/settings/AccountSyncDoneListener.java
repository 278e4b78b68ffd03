/*
 * One-shot observer for the filter model: on its first change it runs the form's onAccountCreated
 * callback, then removes itself so later changes do nothing.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.ChangeObserver2;

final class AccountSyncDoneListener implements ChangeObserver2 {

    private AccountFormListener owner;

    AccountSyncDoneListener(AccountFormListener owner) {
        this.owner = owner;
    }

    @Override
    public final void changed() {
        this.owner.onAccountCreated.run();
        this.owner.programSettings.actions.getFilterModel().removeListener(this);
    }
}
