/*
 * Rebuilds the notification view whenever the watched font changes. The event pane's children are
 * cleared first, so buildView starts from an empty pane. The old and new font values are not used.
 */
package com.prilelia.desktop.view;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.text.Font;

final class NotificationFontListener implements ChangeListener<Font> {
    private NotificationView view;

    NotificationFontListener(NotificationView view) {
        this.view = view;
    }

    @Override
    public final void changed(ObservableValue<? extends Font> observable, Font oldValue, Font newValue) {
        this.view.anchorPaneEvent.getChildren().clear();
        this.view.buildView();
    }
}
