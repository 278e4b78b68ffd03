/*
 * Handles the browser redirect that ends a login, acting on the error or code query parameter. It
 * first returns a static HTML page to the browser, then updates the login window on the JavaFX
 * thread. On error it raises an alert and closes the login window. On a code it switches to the
 * "code received" pane, stops the HTTP server, and hands the code to the controller on a new
 * thread. A request carrying neither parameter gets no handling here.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;

final class LoginCallbackHandler implements HttpHandler {
	private HttpServer server;

	private GoogleBrowserLoginController controller;

	public LoginCallbackHandler(
			GoogleBrowserLoginController googleBrowserLoginController,
			HttpServer httpServer) {
		this.controller = googleBrowserLoginController;
		this.server = httpServer;
	}

	@Override
	public final void handle(final HttpExchange httpExchange) throws IOException {
		Map<String, String> queryMap = ContactTextUtils.decodeUrlQuery(httpExchange
				.getRequestURI().getQuery());
		// The error branch is checked first and returns, so a query carrying both error and code
		// is treated as an error only.
		final String error = queryMap.get("error");
		if (error != null) {
			String responseText = AppUtils.INSTANCE
					.readStreamToString(this
							.getClass()
							.getResourceAsStream(
									"/com/prilelia/desktop/controller/html/loginerror.html"));
			httpExchange.sendResponseHeaders(200, responseText.length());
			OutputStream os = httpExchange.getResponseBody();
			os.write(responseText.getBytes());
			os.close();

			// The error page has already been sent to the browser by the time the desktop alert
			// appears.
			DialogUtils.runOnFxThread(() -> {
				// Open the alert
                ((Stage) controller.vBoxCodeReceived.getScene().getWindow()).toFront();
                // "access_denied" gets a warning with a localized cancel message, while any other
                // error value is shown verbatim in an error alert.
                if (StringUtils.equals(error, "access_denied")) {
                    // Generate a different message
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle(controller.resourceBundle.getString("login"));
                    alert.setContentText(controller.programSettings.bundle.getString("logincancelledmsg"));
                    alert.initOwner(controller.labelExplanation.getScene().getWindow());
                    alert.showAndWait();
                } else {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(controller.programSettings.bundle.getString("anerrorhasoccurred"));
                    alert.setContentText(error);
                    alert.initOwner(controller.labelExplanation.getScene().getWindow());
                    alert.showAndWait();
                }

				// showAndWait blocks until the alert is dismissed, so the login window closes only
				// afterwards.
				controller.closeWindow();
			});
			return;
		}

		final String code = queryMap.get("code");
		if (code != null) {
			String responseText = AppUtils.INSTANCE
					.readStreamToString(this
							.getClass()
							.getResourceAsStream(
									"/com/prilelia/desktop/controller/html/loginfinished.html"));
			httpExchange.sendResponseHeaders(200, responseText.length());
			OutputStream os = httpExchange.getResponseBody();
			os.write(responseText.getBytes());
			os.close();

			DialogUtils.runOnFxThread(() -> {
				controller.vBoxSignIn.setVisible(false);
				controller.vBoxCodeReceived.setVisible(true);
                ((Stage) controller.vBoxCodeReceived.getScene().getWindow()).toFront();
                // Briefly keep the window on top to bring it to the foreground
                ((Stage) controller.vBoxCodeReceived.getScene().getWindow()).setAlwaysOnTop(true);
                // Always-on-top is switched off again in a later FX pulse, so the window is pinned
                // on top only briefly to bring it forward.
                Platform.runLater(() -> ((Stage) controller.vBoxCodeReceived.getScene().getWindow()).setAlwaysOnTop(false));
            });

			// HttpServer.stop waits up to the given seconds for active exchanges, including this
			// one, to finish, so it runs on its own thread rather than blocking this handler.
			new Thread(() -> server.stop(10)).start();

			// The received code is processed on a separate thread with the progress label passed
			// for status output, keeping the HTTP handler and FX threads free.
			new Thread(() -> controller.onCodeReceived(code, controller.labelProgress)).start();
		}
	}
}
