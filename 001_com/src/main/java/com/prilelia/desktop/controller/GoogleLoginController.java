package com.prilelia.desktop.controller;

import com.prilelia.common.http.OkHttpHelper;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.network.GoogleCredentials.KeyVersion;
import com.prilelia.desktop.network.GoogleTokenClient;
import com.prilelia.desktop.network.OAuthToken;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import app.content.UiUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.Initializable;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.http.NameValuePair;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.PrileLiaHelper;

/**
 * A popup controller for adding a new account with Google Calendar + tasks + contacts.
 */
public class GoogleLoginController implements Initializable {

    /**
     * Injected by the FXMLLoader by fx:id.
     */
    public WebView webview;
    /**
     * Must be set before a code arrives, because the callback writes into it.
     */
    private Account account;
    private ResourceBundle resourceBundle;
    /**
     * Must be set through setProgramSettings before a code arrives, because the callback uses it
     * to start the sync.
     */
    private LayoutContext programSettings;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void signIn() {
        // The same space-separated scope set as GoogleCalendarsLoginController.getScope.
        String googleScopes = "https://www.googleapis.com/auth/calendar https://www.googleapis.com/auth/tasks https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/contacts https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file";

        Logger.getGlobal().info("Google sign in");

        WebEngine webEngine = webview.getEngine();

        // The listener fires on every load state change; only SUCCEEDED pages get the style, and
        // each completed load adds another style element.
        webEngine.getLoadWorker().stateProperty().addListener(
                (ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) -> {
                    if (newState == Worker.State.SUCCEEDED) {
                        Document doc = webEngine.getDocument();
                        Element style = doc.createElement("style");
                        style.appendChild(doc.createTextNode(".banner h1 {" +
                                "    font-family: Helvetica, san-serif;" +
                                "} .banner h2 {" +
                                "    font-family: Helvetica, san-serif;" +
                                "}"));
                        // The loaded page needs a head element, since item(0) returns null when
                        // none exists.
                        doc.getDocumentElement().getElementsByTagName("head").item(0).appendChild(style);

                        // The script's result, the page HTML, is discarded.
                        webEngine.executeScript(
                                "document.documentElement.innerHTML");
                    }
                });

        // Load the Open Sans font.
        Font.loadFont(GoogleLoginController.class.getResource("fonts/open-sans/OpenSans-Regular.ttf").toExternalForm(), 10);

        String authenticationURL = "https://accounts.google.com/o/oauth2/auth?" +
                "response_type=code&" +
                "client_id=YOUR_CLIENT_ID.apps.googleusercontent.com&" +
                "redirect_uri=" + URLEncoder.encode("http://localhost") + "&" +
                "scope=" + URLEncoder.encode(googleScopes) + "&" +
                "access_type=offline&prompt=consent";
        // Loading is asynchronous; the listener above reacts once it completes.
        webEngine.load(authenticationURL);

        new Thread(() -> {
            new OAuthRedirectListener(webview, (params) -> {
                // Only the first "code" parameter is handled, after which the callback returns;
                // parameter sets without a code do nothing.
                for (NameValuePair parameter : params) {
                    if ("code".equals(parameter.getName())) {
                        String authorizationCode = parameter.getValue();

                        try {
                            OAuthToken oauthToken = GoogleTokenClient.fetchAccessToken(authorizationCode, null, "http://localhost", KeyVersion.V1);

                            PrileLiaHelper.printInfo("Getting email address");

                            // A single userinfo request with the "type token" Authorization value,
                            // without the retry loop of
                            // GoogleBrowserLoginController.fetchEmailAddress.
                            String json = OkHttpHelper.getBody("https://openidconnect.googleapis.com/v1/userinfo", oauthToken.tokenType + " " + oauthToken.accessToken);
                            ObjectMapper mapper = new ObjectMapper();
                            JsonNode tree = mapper.readTree(json);
                            String emailAddress = tree.get("email").getValueAsText();

                            PrileLiaHelper.printInfo("Email address received: " + emailAddress);

                            String emailaddress = emailAddress;

                            Logger.getGlobal().info("Creating new Google account");

                            account.setUsername(emailaddress);
                            account.setName(emailaddress);
                            account.setOauth2accesstoken(oauthToken.accessToken, new UiUtils<>());
                            // Expiry is kept 10 seconds early, e.g. an expiresIn of 3600 gives now
                            // plus 3,590,000 ms.
                            account.setOauth2expireson(new Date(new Date().getTime() + (oauthToken.expiresIn - 10) * 1000L));
                            account.setOauth2keyversion(KeyVersion.V1.ordinal());
                            account.setOauth2refreshtoken(oauthToken.refreshToken, new UiUtils<>());
                            account.setOauth2tokentype(oauthToken.tokenType);

                            account.setScope("https://www.googleapis.com/auth/calendar https://www.googleapis.com/auth/tasks https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/contacts https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file");

                            account.setAccountType(Account.AccountType.GOOGLE_CALENDAR);

                            // Saved before the sync is queued.
                            AccountManager.getInstance(resourceBundle).addAccount(account);

                            Logger.getGlobal().info("Saved new Google account");

                            // Trigger sync on the JavaFX application thread
                            Platform.runLater(() -> programSettings.actions.startSync(true, SyncType.SYNC_MANUAL));

                            // Close the login window.
                            Platform.runLater(((Stage) webview.getScene().getWindow())::close);
                            return;
                        } catch (IOException e) {
                            // A failed exchange or lookup is only printed; the window stays open
                            // and the account is not saved.
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            });
        }).start();
    }

    public void setProgramSettings(LayoutContext programSettings) {
        // Called before signIn so the callback can start the sync.
        this.programSettings = programSettings;
    }
}
