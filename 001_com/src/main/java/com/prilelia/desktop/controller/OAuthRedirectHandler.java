/*
 * Handles the browser's redirect to a local HTTP server at the end of an OAuth login and hands the
 * result to the login controller. An error parameter gets an error page, an alert and a closed
 * login window. Otherwise a finished page is served, the login window switches to its
 * code-received pane, and on a separate thread the server is stopped and the oauth_verifier value
 * is passed to the controller.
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

import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;

final class OAuthRedirectHandler implements HttpHandler {
    private HttpServer server;
    private EvernoteBrowserLoginController loginController;

    public OAuthRedirectHandler(final EvernoteBrowserLoginController controller, final HttpServer server) {
        this.loginController = controller;
        this.server = server;
    }

    @Override
    public final void handle(final HttpExchange exchange) throws IOException {
        // The redirect's query string is decoded into a name-to-value map; only error and
        // oauth_verifier are read.
        Map<String, String> query = ContactTextUtils.decodeUrlQuery(exchange.getRequestURI().getQuery());
        String error = query.get("error");
        if (error != null) {
            String html = AppUtils.readStreamToString(getClass().getResourceAsStream("/com/prilelia/desktop/controller/html/loginerror.html"));
            exchange.sendResponseHeaders(200, html.length());
            OutputStream os = exchange.getResponseBody();
            os.write(html.getBytes());
            os.close();
            // The UI steps are queued on the JavaFX thread, since this method runs on the HTTP
            // server's thread.
            DialogUtils.runOnFxThread(() -> {
                ((Stage) loginController.vBoxCodeReceived.getScene().getWindow()).toFront();
                // access_denied is shown as a cancelled login; any other error value is shown
                // verbatim in an error alert.
                if (StringUtils.equals(error, "access_denied")) {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle(loginController.resourceBundle.getString("login"));
                    alert.setContentText(loginController.programSettings.bundle.getString("logincancelledmsg"));
                    alert.initOwner(loginController.labelExplanation.getScene().getWindow());
                    alert.showAndWait();
                } else {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(loginController.programSettings.bundle.getString("anerrorhasoccurred"));
                    alert.setContentText(error);
                    alert.initOwner(loginController.labelExplanation.getScene().getWindow());
                    alert.showAndWait();
                }
                ((Stage) loginController.vBoxCodeReceived.getScene().getWindow()).close();
            });
            // The success steps below are skipped on the error path.
            return;
        }
        String authCode = query.get("oauth_verifier");
        String html = AppUtils.readStreamToString(getClass().getResourceAsStream("/com/prilelia/desktop/controller/html/loginfinished.html"));
        exchange.sendResponseHeaders(200, html.length());
        OutputStream os = exchange.getResponseBody();
        os.write(html.getBytes());
        os.close();
        DialogUtils.runOnFxThread(() -> {
            loginController.vBoxSignIn.setVisible(false);
            loginController.vBoxCodeReceived.setVisible(true);
            ((Stage) loginController.vBoxCodeReceived.getScene().getWindow()).toFront();
        });
        // HttpServer.stop waits up to 10 seconds for open exchanges, including this one. Calling
        // it on the handler thread would wait on itself, so onCodeReceived runs only after stop
        // returns, off the JavaFX thread.
        new Thread(() -> {
            // finish oauth in a different thread than the web server thread
            server.stop(10);
            loginController.onCodeReceived(authCode);
        }).start();
    }
}
