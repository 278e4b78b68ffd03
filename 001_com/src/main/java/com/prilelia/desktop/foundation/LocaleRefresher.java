/*
 * Change listener that ignores the old and new values. On every change it refreshes the stored
 * WebView with the stored ResourceBundle through DialogUtils.refreshWebView.
 */
package com.prilelia.desktop.foundation;

import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.web.WebView;

final class LocaleRefresher implements ChangeListener {

    private ResourceBundle bundle;
    private WebView view;

    LocaleRefresher(WebView view, ResourceBundle bundle) {
        this.view = view;
        this.bundle = bundle;
    }

    @Override
    public final void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
        WebView webView = this.view;
        ResourceBundle resourceBundle = this.bundle;
        DialogUtils.refreshWebView(webView, resourceBundle);
    }
}
