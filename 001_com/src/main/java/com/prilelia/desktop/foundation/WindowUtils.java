package com.prilelia.desktop.foundation;

import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Small windows that belong to another window.
 */
public final class WindowUtils {

    private WindowUtils() {
    }

    /** Makes the stage (not shown yet) belong to the window and places it beside it. */
    public static void attachToWindow(Window window, Stage stage) {
        if (window == null) {
            return;
        }
        stage.initOwner(window);
        stage.setOnShown(e -> {
            UiHelper.positionNextTo(window, stage);
            UiHelper.keepOnScreen(stage);
        });
    }
}
