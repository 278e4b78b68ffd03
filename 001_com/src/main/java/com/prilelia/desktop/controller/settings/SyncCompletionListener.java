/*
 * On the first change notification it receives, runs the owning login controller's onCreated and
 * then removes itself from the filter model, so it fires once.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.ChangeObserver2;

final class SyncCompletionListener implements ChangeObserver2 {

    private TasksAccountLoginController owner;

    SyncCompletionListener(TasksAccountLoginController owner) {
        this.owner=owner;
    }

    @Override
    public void changed() {
        owner.onCreated.run();

        owner.programSettings.actions.getFilterModel().removeListener(this);
    }
}
