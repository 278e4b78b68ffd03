/*
 * A controller that hands the text area's content to closeListener whenever the window holding it
 * is hidden. The listener is read at that moment, so it may be set after the view is loaded; while
 * it is null, hiding passes nothing on.
 */
package com.prilelia.desktop.foundation;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.stage.WindowEvent;

/**
 * Controller of icstexteditor.fxml: a text area to paste ICS text into. When its window closes, the close
 * listener gets the text.
 */
public class ICSTextEditorController implements Initializable {

    @FXML
    public TextArea textArea;

    public StringConsumer closeListener;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The scene and window do not exist yet during initialize, so the hidden handler is added
        // only once the text area reaches a window.
        textArea.sceneProperty().addListener((sceneProperty, oldScene, scene) -> {
            if (scene != null) {
                scene.windowProperty().addListener((windowProperty, oldWindow, window) -> {
                    if (window != null) {
                        window.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> {
                            if (closeListener != null) {
                                closeListener.accept(textArea.getText());
                            }
                        });
                    }
                });
            }
        });
    }
}
