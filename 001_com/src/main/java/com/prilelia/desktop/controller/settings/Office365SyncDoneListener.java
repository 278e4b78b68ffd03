/*
 * One-shot observer: the first filter model change after an Office 365 login runs onLoginDone and
 * then removes itself, so later syncs do not repeat it.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.ChangeObserver2;

final class Office365SyncDoneListener implements ChangeObserver2 {

    private Office365AccountLogin owner;

    Office365SyncDoneListener(Office365AccountLogin owner) {
        this.owner = owner;
    }

    @Override
    public final void changed() {
        this.owner.onLoginDone.run();
        this.owner.programSettings.actions.getFilterModel().removeListener(this);
    }
}
