package com.prilelia.desktop.controller;

import java.net.URI;
import java.util.List;

import javafx.scene.web.WebView;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Listens to URLs being called in the browser and parses the query parameters
 * of redirects to localhost.
 */
public final class OAuthRedirectListener {

    private final Object lock = new Object();

    public OAuthRedirectListener(WebView webView, final AuthResultHandler authResultHandler) {
        webView.getEngine().locationProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.startsWith("http://localhost")) {
                synchronized (lock) {
                    List<NameValuePair> result = URLEncodedUtils.parse(URI.create(newValue), "utf-8");
                    authResultHandler.parseResult(result);
                    // Runs while holding lock and after the handler has returned, so any thread
                    // waiting on lock wakes only once the result is handled.
                    lock.notifyAll();
                }
            }
        });
    }
}
