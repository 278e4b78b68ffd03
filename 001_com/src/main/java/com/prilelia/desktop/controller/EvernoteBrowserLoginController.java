/*
 * Opens a login window and runs an OAuth 1 sign-in. A background thread binds a loopback web
 * server, fetches a request token and sends the system browser to the server's start page, which
 * forwards to the authorization page. The redirect back brings the verifier to onCodeReceived,
 * which trades it, with the stored request token, for an access token. The service and
 * requestToken fields link these two steps, so onCodeReceived relies on signIn's thread having
 * finished.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.controller.settings.SettingsAccountsController;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.sun.net.httpserver.HttpServer;

import app.content.UiUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import unnamed.PrileLiaHelper;

/**
 * Signs an Evernote account in (OAuth 1): the system browser opens Evernote's authorization page, which
 * redirects to a local web server ({@link OAuthRedirectHandler}) with the verifier; the access token is then
 * stored in the account, whose user data is loaded and which is saved.
 */
public class EvernoteBrowserLoginController implements Initializable {

    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    /**
     * Public so the FXML loader can inject the controls by fx:id; they are set only after
     * loader.load().
     */
    public Label labelExplanation;
    public Label labelOptionalText;

    public VBox vBoxSignIn;

    public VBox vBoxCodeReceived;

    public Button buttonOpenBrowser;

    protected ResourceBundle resourceBundle;

    public LayoutContext programSettings;

    private final Account account;

    private final Runnable onComplete;

    /**
     * Written by the sign-in thread and read in onCodeReceived; each signIn call replaces both.
     */
    private OAuthService service;

    private Token requestToken;

    public EvernoteBrowserLoginController(LayoutContext programSettings, Account account, Runnable onComplete, Window window,
                                          String optionalText) throws IOException {
        this.programSettings = programSettings;
        this.account = account;
        this.onComplete = onComplete;

        // This object is the layout's controller, so initialize runs during load and receives the
        // bundle set here.
        FXMLLoader loader = new FXMLLoader();
        loader.setController(this);
        loader.setResources(programSettings.bundle);
        loader.setLocation(SettingsAccountsController.class.getResource("/com/prilelia/desktop/controller/googlebrowserlogincontroller.fxml"));
        Pane pane = loader.load();
        labelExplanation.setText(MessageFormat.format(programSettings.bundle.getString("loginaccountmsg"), "Evernote"));
        if (optionalText != null && !optionalText.isEmpty()) {
            labelOptionalText.setText(optionalText);
            DialogUtils.setNodeVisible(labelOptionalText, true);
        }

        Stage stage = new Stage();
        stage.setTitle("Evernote");
        if (window != null) {
            stage.initOwner(window);
        }
        stage.setScene(new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight()));
        stage.show();

        // Sign-in starts at once; onOpenBrowser repeats it when the browser has to be opened
        // again.
        signIn();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    public void onOpenBrowser(ActionEvent actionEvent) {
        signIn();
    }

    /**
     * Starts the local web server, fetches a request token and opens the authorization page in the system browser.
     */
    private void signIn() {
        HttpServer httpServer = null;
        String localUrl = null;
        // Takes the first loopback port that binds, counting up from 8000. With 8000 and 8001
        // taken, the server listens on 8002 and its URLs end in :8002.
        for (int port = 8000; port < 64000 && httpServer == null; port++) {
            try {
                InetAddress localIP = InetAddress.getLoopbackAddress();
                httpServer = HttpServer.create(new InetSocketAddress(localIP, port), 0);
                localUrl = "http://" + localIP.getHostName() + ":" + port;
            } catch (IOException e) {
                // Try the next port.
            }
        }
        // When no port below 64000 binds, the sign-in ends with an error and no thread starts.
        if (httpServer == null) {
            DialogUtils.showError("Could not bind to any port on localhost. Is maybe a firewall program blocking the access?");
            return;
        }
        HttpServer server = httpServer;
        String startUrl = localUrl + "/start/";
        String callbackUrl = localUrl + "/";
        // The request-token call goes over the network, so it and the browser launch run on their
        // own thread.
        new Thread(() -> {
            try {
                service = new ServiceBuilder().provider(EvernoteManager.apiClass).apiKey(CONSUMER_KEY).apiSecret(CONSUMER_SECRET)
                        .callback(callbackUrl).build();
                requestToken = service.getRequestToken();
                // The /start/ path forwards to the authorization URL; every other path reaches the
                // OAuth handler, which is the callback target.
                server.createContext("/start/", new RedirectHandler(this, service.getAuthorizationUrl(requestToken)));
                server.createContext("/", new OAuthRedirectHandler(this, server));
                server.start();
                Browser.openURLWithSystemBrowser(new URI(startUrl));
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the server is stopped at once, so its port is released.
                server.stop(0);
                DialogUtils.showError("Sign In", e);
            }
        }).start();
    }

    /**
     * The authorization page returned the verifier: gets the access token and saves the account.
     */
    public void onCodeReceived(String verifier) {
        PrileLiaHelper.printInfo("Evernote sign in verifier received");
        try {
            // The verifier only fits the requestToken from the same signIn run.
            Token accessToken = service.getAccessToken(requestToken, new Verifier(verifier));
            account.setOauth2accesstoken(accessToken.getToken(), new UiUtils<>());
            EvernoteManager.syncUserInfo(account, programSettings.bundle);
            // Closing the window and running onComplete happen on the FX application thread.
            Platform.runLater(() -> {
                ((Stage) vBoxCodeReceived.getScene().getWindow()).close();
                if (onComplete != null) {
                    onComplete.run();
                }
            });
        } catch (Exception e) {
            // On failure the window stays open, so the user can try again with the browser button.
            e.printStackTrace();
            DialogUtils.showError("Sign In", e);
        }
    }
}
