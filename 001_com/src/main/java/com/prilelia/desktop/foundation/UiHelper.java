package com.prilelia.desktop.foundation;

import com.prilelia.desktop.controller.CenterHereController;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Window helpers of the main window: confirmations, placing windows on the screens, windows around a node.
 */
public final class UiHelper {

    private UiHelper() {
    }

    /**
     * Asks the user to confirm the message; OK runs onConfirm, anything else onCancel (either may be null).
     * @param titleKey key of the window title in the bundle, or null for none
     */
    public static void showConfirmation(String message, String titleKey, ResourceBundle bundle, Runnable onCancel, Runnable onConfirm) {
        DialogUtils.runOnFxThread(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL);
            alert.setHeaderText(null);
            if (titleKey != null && bundle != null) {
                alert.setTitle(bundle.getString(titleKey));
            }
            ButtonType result = alert.showAndWait().orElse(ButtonType.CANCEL);
            Runnable action = result == ButtonType.OK ? onConfirm : onCancel;
            if (action != null) {
                action.run();
            }
        });
    }

    /** Moves the window back onto the screen it is (mostly) on, so that all of it can be seen. */
    public static void keepOnScreen(Window window) {
        if (window == null) {
            return;
        }
        Rectangle2D bounds = screenOf(window).getVisualBounds();
        double x = Math.max(bounds.getMinX(), Math.min(window.getX(), bounds.getMaxX() - window.getWidth()));
        double y = Math.max(bounds.getMinY(), Math.min(window.getY(), bounds.getMaxY() - window.getHeight()));
        window.setX(x);
        window.setY(y);
    }

    /** Places the window to the right of the reference window, or to its left when there is no room. */
    public static void positionNextTo(Window reference, Window window) {
        Rectangle2D bounds = screenOf(reference).getVisualBounds();
        double width = window.getWidth() > 0 ? window.getWidth() : 400;
        double x = reference.getX() + reference.getWidth();
        if (x + width > bounds.getMaxX()) {
            x = reference.getX() - width;
        }
        window.setX(Math.max(bounds.getMinX(), x));
        window.setY(Math.max(bounds.getMinY(), reference.getY()));
    }

    /** Shows on the screen a small window with a button that moves the main window there. */
    public static void identifyScreen(Screen screen, Window window, ResourceBundle bundle) {
        FXMLLoader loader = new FXMLLoader(UiHelper.class.getResource("/com/prilelia/desktop/controller/centerhere.fxml"), bundle);
        Parent root;
        try {
            root = loader.load();
        } catch (IOException ex) {
            DialogUtils.showError("Center Window", ex);
            return;
        }
        CenterHereController controller = loader.getController();
        controller.screen = screen;
        controller.window = window;
        Stage stage = new Stage(StageStyle.UTILITY);
        stage.initOwner(window);
        stage.setScene(new Scene(root));
        DialogUtils.styleScene(stage.getScene());
        stage.setOnShown(e -> DialogUtils.centerOnScreen(stage, screen));
        stage.show();
    }

    private static Screen screenOf(Window window) {
        return Screen.getScreensForRectangle(window.getX(), window.getY(), Math.max(1, window.getWidth()), Math.max(1, window.getHeight()))
                .stream().findFirst().orElse(Screen.getPrimary());
    }

    /** Logs what a thread of the program throws and nobody catches. */
    public static void initialize() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
                java.util.logging.Logger.getGlobal().log(java.util.logging.Level.SEVERE, "Uncaught in " + thread.getName(), e));
    }

    /** Logs how long the start took. */
    public static void finishStartup() {
        java.util.logging.Logger.getGlobal().info("Started in "
                + (System.currentTimeMillis() - java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime()) + " ms");
    }

    /** Shows the detail pane: makes it visible and selects the tab that holds it. */
    public static void revealDetailPane(javafx.scene.layout.Pane pane) {
        pane.setVisible(true);
        pane.setManaged(true);
        selectTabsHolding(pane);
    }

    /** Selects, in every tab pane around the node, the tab that holds it. */
    public static void selectTabsHolding(javafx.scene.Node view) {
        for (javafx.scene.Node parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof javafx.scene.control.TabPane) {
                for (javafx.scene.control.Tab tab : ((javafx.scene.control.TabPane) parent).getTabs()) {
                    for (javafx.scene.Node node = view; node != null; node = node.getParent()) {
                        if (node == tab.getContent()) {
                            ((javafx.scene.control.TabPane) parent).getSelectionModel().select(tab);
                        }
                    }
                }
            }
        }
    }
}
