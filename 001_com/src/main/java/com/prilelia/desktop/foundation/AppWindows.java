package com.prilelia.desktop.foundation;

import java.util.ArrayList;

import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The program's open windows.
 */
public final class AppWindows {

    private AppWindows() {
    }

    /** Closes every window of the program, the main window last. */
    public static void closeAll(Stage mainWindow) {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window != mainWindow) {
                window.hide();
            }
        }
        if (mainWindow != null) {
            mainWindow.close();
        }
    }

    /** Tells the user that a mail server refused the login, with the server's details. */
    public static void showMailError(String details, com.prilelia.desktop.view.modularlayout.LayoutContext context, Window owner) {
        DialogUtils.showError(details, context.resourceBundle, owner);
    }
}
