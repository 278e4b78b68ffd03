/*
 * Answers each HTTP request with a redirect to the stored local address, and sends no body.
 */
package com.prilelia.desktop.controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Dieser Handler leitet jede Anfrage per Redirect auf die angegebene Adresse weiter.
 */
final class RedirectHandler implements HttpHandler
{
    private EvernoteBrowserLoginController controller;
    private String location;

    public RedirectHandler(EvernoteBrowserLoginController controller, String myLocalHostURL) {
        this.controller = controller;
        this.location = myLocalHostURL;
    }

    @Override
    public final void handle(HttpExchange httpExchange) throws IOException
    {
        httpExchange.getResponseHeaders().set("Location", location);
        // Status 302 with length -1 sends only the Location header and no response body.
        httpExchange.sendResponseHeaders(302, -1);

    }
}
