/*
 * Forwards each change notification to the controller, which then refreshes its calendar views.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ChangeObserver2;

class ControllerChangedListener implements ChangeObserver2 {

    private Controller controller;

    ControllerChangedListener(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void changed() {
        this.controller.refreshCalendarViews();
    }
}
