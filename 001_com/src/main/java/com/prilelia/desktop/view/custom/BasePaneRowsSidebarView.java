/*
 * Default ViewLifecycle behaviour for row-based sidebar views: leaving does nothing, a close
 * request is accepted at once, and the pop-up flag is only stored in isInPopUpWindow for
 * subclasses to read.
 */
package com.prilelia.desktop.view.custom;

import com.prilelia.desktop.foundation.ResultCallback;
import com.prilelia.desktop.foundation.ViewLifecycle;

import java.util.ResourceBundle;

public abstract class BasePaneRowsSidebarView extends BasePaneRows implements ViewLifecycle {

    protected boolean isInPopUpWindow;

    public BasePaneRowsSidebarView(ResourceBundle resourceBundle) {
        super(resourceBundle);
    }

    @Override
    public void leaveView() {
        // nothing by default
    }

    @Override
    public void canBeClosed(ResultCallback<Boolean> resultCallback) {
        // by default can be closed
        resultCallback.finished(true);
    }

    @Override
    public void setIsInPopUpWindow(boolean isInPopUpWindow) {
        this.isInPopUpWindow = isInPopUpWindow;
    }
}
