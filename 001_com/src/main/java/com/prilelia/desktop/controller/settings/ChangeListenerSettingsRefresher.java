/*
 * Refreshes birthday data when notified of a change: it switches birthdays off and back on in the
 * layout's database, then reports a day change with an empty entry array.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.foundation.ChangeObserver;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

final class ChangeListenerSettingsRefresher implements ChangeObserver {
    private LayoutContext modularLayout;
    private SettingsSystem system;

    ChangeListenerSettingsRefresher(SettingsSystem system, LayoutContext layout) {
        this.system = system;
        this.modularLayout = layout;
    }

    @Override
    public final void changed() {
        // The off-then-on order leaves birthdays enabled afterwards; reversing the two calls would
        // leave them disabled.
        modularLayout.database.setBirthdaysEnabled(false);
        modularLayout.database.setBirthdaysEnabled(true);
        modularLayout.database.notifyDaysChanged(new DayEntry[0]);
    }
}
