/*
 * Change observer that keeps the DayView passed to its constructor; its changed callback runs no
 * statements.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.ChangeObserver2;

final class DayViewChangeListener implements ChangeObserver2 {
    private DayView view;

    DayViewChangeListener(DayView view) {
        this.view = view;
    }

    @Override
    public final void changed() {
    }
}
