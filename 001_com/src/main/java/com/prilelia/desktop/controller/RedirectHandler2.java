/*
 * Answers every request with an HTTP 302 to the fixed URL given at construction, sending headers
 * only and no body, whatever the request's path or method.
 */
package com.prilelia.desktop.controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class RedirectHandler2 implements HttpHandler {

	private String redirectUrl;

	private GoogleBrowserLoginController controller;

	public RedirectHandler2(
			GoogleBrowserLoginController googleBrowserLoginController,
			String string) {
		this.controller = googleBrowserLoginController;
		this.redirectUrl = string;
	}

	@Override
	public final void handle(final HttpExchange httpExchange) throws IOException {
		/*
		 * Specifies the location, but don't return any content, hence
		 * sending length of -1.
		 */
		httpExchange.getResponseHeaders().set("Location", redirectUrl);
		httpExchange.sendResponseHeaders(302, -1);
	}
}
