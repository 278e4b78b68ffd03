/*
 * Runs a Google OAuth sign-in through the system browser and a local HTTP server. The constructor
 * loads the FXML view with itself as controller, shows it in a new stage or inside a given
 * container, and after two seconds calls signIn on the FX thread. signIn binds a loopback
 * HttpServer on the first free port from 8000 up, with the authorization URL behind /start/ and a
 * callback handler on every other path. It then checks that /start/ answers 302 before opening the
 * browser there. onCodeReceived exchanges a code for a token, polls the userinfo endpoint for the
 * email, and posts both to the subclass's onAccountReady before closing the window; redirectUri,
 * set by signIn, carries the redirect into the token exchange.
 */
package com.prilelia.desktop.controller;

import com.prilelia.common.http.OkHttpHelper;
import com.prilelia.desktop.controller.settings.SettingsAccountsController;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.network.GoogleCredentials.KeyVersion;
import com.prilelia.desktop.network.GoogleTokenClient;
import com.prilelia.desktop.network.OAuthToken;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.PrileLiaHelper;

/**
 * Subclasses must supply getScope and onAccountReady; getProviderName can be overridden to change
 * the name shown in the explanation text.
 */
public abstract class GoogleBrowserLoginController implements Initializable {

    /**
     * Public UI fields are filled by the FXMLLoader in the constructor, matched by fx:id, so they
     * are null until loader.load() returns.
     */
    public ImageView imageLogo;

    public Label labelExplanation;
    public Label labelOptionalText;

    public VBox vBoxSignIn;

    public VBox vBoxCodeReceived;
    public Label labelCodeReceived;
    public Label labelProgress;

    public Button buttonOpenBrowser;

    /**
     * Set by initialize during loader.load(), which passes the bundle given to setResources, i.e.
     * programSettings.bundle.
     */
    protected ResourceBundle resourceBundle;

    public LayoutContext programSettings;

    /**
     * May be null; every subclass checks before running it.
     */
    protected Runnable onComplete;

    /**
     * Also decides whether the logo is hidden and whether closeWindow closes a stage.
     */
    private Pane container; // If not set, a new stage should be created

    /**
     * Loopback address plus the bound port, or null when no port could be bound; requestToken
     * sends this same value so the token exchange matches the authorization request.
     */
    private String redirectUri;

    /**
     * Login hint to preselect the right email address.
     */
    protected String loginHint;

    /**
     * @param container can be null to show the login in a new stage
     */
    public GoogleBrowserLoginController(LayoutContext programSettings, Runnable onComplete, Window window, String optionalText, @Nullable Pane container) {
        this.programSettings = programSettings;
        this.onComplete = onComplete;
        this.container = container;

        // Setting this object as controller makes load() inject the fields and call initialize,
        // which is why labelExplanation can be used right after loading.
        FXMLLoader loader = new FXMLLoader();
        loader.setController(this);
        loader.setResources(programSettings.bundle);
        loader.setLocation(SettingsAccountsController.class.getResource("/com/prilelia/desktop/controller/googlebrowserlogincontroller.fxml"));

        Pane pane;
        try {
            pane = loader.load();
        } catch (IOException e) {
            // Rethrows the IOException unchecked, so the constructor needs no throws clause.
            throw sneakyThrow(e);
        }
        // The bundle pattern's first placeholder receives getProviderName(), "Google" unless a
        // subclass overrides it.
        labelExplanation.setText(MessageFormat.format(programSettings.bundle.getString("loginaccountmsg"), getProviderName()));

        if (optionalText != null) {
            labelOptionalText.setText(optionalText);
            DialogUtils.setNodeVisible(labelOptionalText, true);
        }

        // Stays disabled until the delayed automatic sign-in below starts, so no manual sign-in
        // can begin during those two seconds.
        buttonOpenBrowser.setDisable(true);

        // Without a container a new stage is created, owned by the window when one is given and
        // sized to the pane's preferred width and height.
        if (container == null) {
            Stage stage = new Stage();
            stage.setTitle("PrileLia");
            if (window != null) {
                stage.initOwner(window);
            }
            stage.setScene(new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight()));
            stage.show();
        } else {
            // Embedded in a container, the logo is hidden and the pane is appended to the
            // container's children.
            DialogUtils.setNodeVisible(imageLogo, false);
            container.getChildren().add(pane);
        }

        // After 2 seconds, enable the button and start the sign in automatically.
        new Thread(() -> {
            Utils.sleepQuietly(2 * 1000L);
            // Only the wait happens on the background thread; the button change and signIn run on
            // the FX application thread.
            Platform.runLater(() -> {
                buttonOpenBrowser.setDisable(false);
                signIn();
            });
        }).start();

    }

    @NotNull
    protected String getProviderName() {
        // Default provider name used in the explanation text.
        return "Google";
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    public void onOpenBrowser(ActionEvent actionEvent) {
        // Starts a new sign-in; the loop in signIn binds a new server on the first port that is
        // still free.
        signIn();
    }

    public void signIn() {
        String googleScopes = getScope();

        Logger.getGlobal().info("Google sign in");

        // Reset so that, if every bind attempt fails, the null check below reports it.
        redirectUri = null;
        // Tries ports 8000 through 63999 in order; an IOException, such as a port already in use,
        // moves on to the next port, and the first successful bind ends the loop.
        for (int port = 8000; port < 64000; port++) {
            try {
                InetAddress localIP = InetAddress.getLoopbackAddress();
                HttpServer httpServer = HttpServer.create(new InetSocketAddress(localIP, port), 0);
                redirectUri = "http://" + localIP.getHostName() + ":" + port;
                // Built only once the port is known, because the URL embeds the redirect.
                String authenticationURL = buildAuthUrl(googleScopes, redirectUri);
                // HttpServer routes each request to the longest matching context prefix, so
                // /start/ requests reach RedirectHandler2 and all other paths, including the
                // callback, reach LoginCallbackHandler.
                httpServer.createContext("/start/", new RedirectHandler2(this, authenticationURL));
                httpServer.createContext("/", new LoginCallbackHandler(this, httpServer));
                httpServer.start();
                break;
            } catch (IOException e) {
                // Try the next port.
            }
        }

        // Computed before the null check but only used when a port was bound.
        String startUrl = redirectUri + "/start/";

        try {
            if (redirectUri != null) {
                try {
                    // Redirects are not followed, so the probe sees the local server's own 302
                    // instead of Google's page; a 302 proves the local server is reachable.
                    OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
                    Request request = new Request.Builder().url(startUrl).build();
                    Response response = client.newCall(request).execute();
                    if (response.networkResponse().code() == 302) {
                        // The browser opens the local /start/ URL rather than the Google URL, so
                        // it goes through the local server.
                        Browser.openURLWithSystemBrowser(new URI(startUrl));
                    } else {
                        // Any other status means the local URL is unreachable as expected,
                        // reported on the FX thread with the owning window.
                        DialogUtils.runOnFxThread(() -> {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("An error has occurred");
                            alert.setContentText("Cannot access the local URL " + startUrl + ". Is maybe a firewall blocking the access? PrileLia needs that URL to receive the authentication token from Google.");
                            alert.initOwner(labelExplanation.getScene().getWindow());
                            alert.showAndWait();
                        });
                    }
                } catch (NullPointerException | IOException e) {
                    // A failing probe, including a NullPointerException from the response, is
                    // reported as a sign-in error.
                    e.printStackTrace();
                    DialogUtils.showError("Sign In", e);
                }
            } else {
                // Reached when every port in the range failed to bind.
                DialogUtils.showError("Could not bind to any port on localhost. Is maybe a firewall program blocking the access? Please contact support@calendar-app.example if you have questions.");
            }
        } catch (URISyntaxException e) {
            // Only new URI(startUrl) can throw this; it is printed without a dialog.
            e.printStackTrace();
        }
    }

    @NotNull
    protected String buildAuthUrl(String googleScopes, String redirectUri) {
        // Query parameters are URL-encoded; the space-separated scopes become plus signs.
        // access_type=offline with prompt=consent asks Google for a refresh token alongside the
        // access token. The redirect_uri comes from the field, which signIn sets just before
        // calling this method.
        String authenticationURL = "https://accounts.google.com/o/oauth2/auth?" +
                "response_type=code&" +
                "client_id=YOUR_CLIENT_ID.apps.googleusercontent.com&" +
                "redirect_uri=" + URLEncoder.encode(this.redirectUri) + "&" +
                "scope=" + URLEncoder.encode(googleScopes) + "&" +
                "access_type=offline&prompt=consent";
        // The login hint is appended only when a subclass has set it, encoded as UTF-8.
        if (loginHint != null) {
            try {
                authenticationURL += "&login_hint=" + URLEncoder.encode(loginHint, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw sneakyThrow(e);
            }
        }
        return authenticationURL;
    }

    /**
     * Runs on the calling thread and blocks on network calls; only the account handling and window
     * closing are posted to the FX thread. A null token or email shows the error dialog, while an
     * IOException from the token request is only printed.
     */
    public void onCodeReceived(String code, Label labelProgress) {
        PrileLiaHelper.printInfo("Google sign in code received");

        try {
            OAuthToken oauthToken = requestToken(code, redirectUri);
            if (oauthToken != null) {
                PrileLiaHelper.printInfo("Getting email address");
                String emailaddress = fetchEmailAddress(oauthToken, labelProgress);

                if (emailaddress != null) {
                    PrileLiaHelper.printInfo("Email address received: " + emailaddress);
                    Platform.runLater(() -> {
                        onAccountReady(oauthToken, emailaddress);
                        closeWindow();
                    });
                } else {
                    showTokenError();
                }
            } else {
                showTokenError();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void showTokenError() {
        // Posted to the FX thread; the window closes only after the user dismisses the dialog,
        // because showAndWait blocks until then.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error has occurred");
            alert.setContentText("Could not retrieve access token, please try again.");
            alert.initOwner(labelExplanation.getScene().getWindow());
            alert.showAndWait();
            closeWindow();
        });
    }

    protected OAuthToken requestToken(String code, String redirectUrl) throws IOException {
        // Exchanges the code with key version V1 and the redirectUri field; subclasses may
        // override the exchange.
        return GoogleTokenClient.fetchAccessToken(code, null, redirectUri, KeyVersion.V1);
    }

    /**
     * Repeats the userinfo request until it returns an email, waiting five seconds between
     * attempts and showing a waiting message meanwhile, so the calling thread blocks until it
     * succeeds. An interrupt during the wait is printed and the loop goes on.
     */
    protected String fetchEmailAddress(OAuthToken oauthToken, Label progressLabel) {
        while (true) {
            try {
                Logger.getGlobal().info("Loading email address");
                // We just load the user info
                String json = OkHttpHelper.getBody("https://openidconnect.googleapis.com/v1/userinfo", oauthToken.tokenType + " " + oauthToken.accessToken);
                ObjectMapper mapper = new ObjectMapper();
                JsonNode tree = mapper.readTree(json);
                String emailAddress = tree.get("email").getValueAsText();

                // Clears any waiting message left by an earlier failed attempt.
                Platform.runLater(() -> progressLabel.setText(""));

                return emailAddress;
            } catch (Exception e) {
                // Getting the email address failed. We try to fetch it until we've got a token.
                e.printStackTrace();
                try {
                    Platform.runLater(() -> progressLabel.setText(resourceBundle.getString("waitingforgoogletograntaccess")));
                    Logger.getGlobal().info("Retrying after five seconds");
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    protected final void closeWindow() {
        // Only a stage created by this controller is closed; a pane embedded in a container stays
        // in place.
        if (container == null) {
            ((Stage) vBoxCodeReceived.getScene().getWindow()).close();
        }
    }

    /**
     * Called on the FX thread with the token and verified email, just before closeWindow.
     */
    protected abstract void onAccountReady(OAuthToken oauthToken, String emailaddress);

    /**
     * Space-separated OAuth scopes placed in the authorization URL.
     */
    protected abstract String getScope();

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast never fails and any Throwable escapes unchecked; the
        // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // treats the branch as ending.
        throw (T) thrown;
    }
}
