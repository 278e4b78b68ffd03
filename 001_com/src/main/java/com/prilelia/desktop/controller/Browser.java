/*
 * Drives an embedded WebView window and routes links, mail addresses and map lookups to that
 * window, to the desktop's browser or mail handler, or to the app's mail composer. openURL and
 * openContent load browser.fxml, take its controller and call configureView, which loads a URL or
 * raw HTML and binds the progress bar, back button and title to the WebView engine and its
 * history. openURLWithSystemBrowser is the common path for external opening: it runs on the FX
 * thread and falls back to the internal window when the desktop cannot open the URI. Mail creation
 * uses the composer only when at least one account and one label exist, taking the first account,
 * and otherwise builds a mailto URI.
 */
package com.prilelia.desktop.controller;

import com.prilelia.common.http.OkHttpHelper;
import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.Attachment;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.mails.MailComposerHelper;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.http.client.utils.URIBuilder;

/**
 * Controller for a simple HTML browser window.
 */
public class Browser implements Initializable {

    /**
     * Nodes injected from browser.fxml; configureView reads them, so it must run only after the
     * loader has filled them.
     */
    public TextField textFieldURL;
    public WebView webview;
    public ProgressBar progressIndicator;
    public Button buttonBack;
    public Button buttonForward;
    public BorderPane rootpane;
    public StackPane stackPaneLoading;

    /**
     * Opens an attachment, either from Exchange or by its URL.
     *
     * @param attachment     attached resource.
     * @param layoutContext  context.
     * @param eventForExchange Exchange event to download the attachment from.
     */
    public static void openAttachment(final Attachment attachment,
                                      final LayoutContext layoutContext, final Event eventForExchange) {
        if (attachment.getFileUrl().startsWith("exchange://")) {
            DialogUtils.openDialog(attachment.title,
                    "/com/prilelia/desktop/controller/exchangeattachmentdownload.fxml",
                    layoutContext, (final ExchangeAttachmentDownloadController controller) -> controller.setParameters(attachment, eventForExchange), false);
        } else {
            openURLWithSystemBrowser(URI.create(attachment.getFileUrl()));
        }
    }

    /**
     * Nothing is set up at load time; all wiring happens in configureView once the URL or HTML is
     * known.
     */
    @Override
    public void initialize(final URL url, final ResourceBundle resourceBundle) {

    }

    /**
     * @param title title of the browser window.
     * @param url   URL.
     * @throws IOException any internal HTML window creation exception.
     */
    public static void openURL(final String title, final String url) throws IOException {
        // http(s) links open in the internal browser unless the setting says otherwise
        if (PropertyUtils.getIntegerProperty("genopenlinks", Integer.valueOf(0)).intValue() == 0 && (url.trim().toLowerCase().startsWith("http://") || url.trim().toLowerCase().startsWith("https://"))) {
            openURL(title, url, null);
            return;
        }

        // Other schemes, or any URL when genopenlinks is non-zero, go to the system handler; a
        // malformed URI makes URI.create throw here and the catch opens the internal window
        // instead, while launch failures surface later inside the runLater block and are handled
        // there.
        try {
            openURLWithSystemBrowser(URI.create(url));
        } catch (Exception ex) {
            ex.printStackTrace();
            openURL(title, url, null);
        }
    }

    /**
     * @param title           title of the window.
     * @param url             URL.
     * @param preferredHeight preferred height of the window content.
     * @return Stage.
     * @throws IOException general HTML window creation exception.
     */
    public static Stage openURL(final String title, final String url,
                                final Integer preferredHeight) throws IOException {
        // Each call builds a new window from browser.fxml, with the bundles.lang resources
        // available to the FXML.
        FXMLLoader loader = new FXMLLoader(
                Browser.class.getResource("browser.fxml"), ResourceBundle.getBundle("bundles.lang"));
        Stage stage = new Stage(StageStyle.DECORATED);
        stage.setTitle(title);
        // load() has to come before getController(), which returns null until the FXML has been
        // loaded.
        stage.setScene(new Scene((Pane) loader.load()));
        Browser fxController = loader.getController();
        // Because bindTitle is true, the title argument is replaced by the page title as soon as
        // the binding is set.
        fxController.configureView(url, null, stage, true, preferredHeight);
        // Hiding the window replaces its page with empty content, so the closed window's page no
        // longer runs.
        stage.setOnHidden((final WindowEvent event) -> fxController.webview.getEngine().loadContent(""));
        stage.show();
        return stage;
    }


    /**
     * @param title title of the window.
     * @param html  HTML contents .
     * @return Stage.
     * @throws IOException general HTML window creation exception.
     */
    public static Stage openContent(final String title, final String html) throws IOException {
        FXMLLoader loader = new FXMLLoader(
                Browser.class.getResource("browser.fxml"), ResourceBundle.getBundle("bundles.lang"));
        Stage stage = new Stage(StageStyle.DECORATED);
        stage.setTitle(title);
        stage.setScene(new Scene((Pane) loader.load()));
        Browser fxController = loader.getController();
        // Raw HTML gets no title binding, so the window keeps the given title, and no preferred
        // height is applied.
        fxController.configureView(null, html, stage, false, null);
        stage.setOnHidden((final WindowEvent event) -> fxController.webview.getEngine().loadContent(""));
        stage.show();
        return stage;
    }

    /**
     * @param url         URL.
     * @param html        HTML.
     * @param scene       scene.
     * @param bindTitle   whether the window title follows the page title.
     * @param prefPaneHeight pane height.
     */
    private void configureView(final String url, final String html, final Stage scene, final boolean bindTitle, final Integer prefPaneHeight) {
        // Shared WebView configuration is applied before anything is loaded, so it is in place for
        // the first page.
        DialogUtils.configureWebView(webview);

        // url takes precedence, and html is used only when url is null; openContent passes null
        // for url.
        if (url != null) {
            loadUrl(url);
        } else {
            loadHtml(html);
        }

        // The bar follows the load worker's progress and is visible exactly while progress is
        // below 1, so a finished load hides it.
        progressIndicator.progressProperty().bind(webview.getEngine().getLoadWorker().progressProperty());
        progressIndicator.visibleProperty().bind(progressIndicator.progressProperty().lessThan(1));
        // Back is disabled while the history index is 0, at the first entry; forward starts
        // disabled and is changed only by the listener below, since it depends on both the index
        // and the entry count.
        buttonBack.disableProperty().bind(webview.getEngine().getHistory().currentIndexProperty().isEqualTo(0));
        buttonForward.setDisable(true);

        if (prefPaneHeight != null) {
            rootpane.setPrefHeight(prefPaneHeight);
        }

        // On each history move, forward stays enabled only if entries exist past the new index,
        // and the URL field shows the entry now current; with 3 entries, index 1 gives 1 >= 2
        // false, so forward is enabled, and index 2 disables it.
        webview.getEngine().getHistory().currentIndexProperty().addListener((ov, oldValue, newValue)
                ->
                {
                    buttonForward.setDisable(newValue.intValue() >= webview.getEngine().getHistory().getEntries().size() - 1);
                    textFieldURL.setText(webview.getEngine().getHistory().getEntries().get(newValue.intValue()).
                            getUrl());
                });

        if (bindTitle) {
            // Once bound, the stage title cannot be set directly; setTitle would throw until the
            // binding is removed.
            scene.titleProperty().bind(webview.getEngine().titleProperty());
        }

        // Lets the URL field take the free horizontal space in its HBox.
        HBox.setHgrow(textFieldURL, Priority.ALWAYS);
    }

    /**
     * Go back action.
     *
     * @param actionEvent event.
     */
    public void onBack(final ActionEvent actionEvent) {
        // Navigation goes through the page's JavaScript history and is deferred to a later pulse
        // of the FX thread.
        Platform.runLater(() -> webview.getEngine().executeScript("history.back()"));
    }

    /**
     * Go forward action.
     *
     * @param actionEvent event.
     */
    public void onForward(final ActionEvent actionEvent) {
        Platform.runLater(() -> webview.getEngine().executeScript("history.forward()"));
    }

    /**
     * Load URL action.
     *
     * @param actionEvent event.
     */
    public void onLoad(final ActionEvent actionEvent) {
        loadUrl(textFieldURL.getText());
    }

    /**
     * Loads the URL.
     *
     * @param url URL.
     */
    private void loadUrl(final String url) {
        String usedUrl = url;
        if (!url.contains("://")) {
            usedUrl = "http://" + url;
        }

        textFieldURL.setText(usedUrl);
        webview.getEngine().load(usedUrl);
    }

    /**
     * @param html HTML.
     */
    private void loadHtml(final String html) {
        // HTML content has no address, so the field is cleared.
        textFieldURL.setText("");
        webview.getEngine().loadContent(html);
    }

    /**
     * Opens the current page in a browser window.
     *
     * @param actionEvent event.
     */
    public void onBrowser(final ActionEvent actionEvent) {
        // Uses what the field currently holds, which the history listener keeps in step with
        // navigation; text that cannot be parsed makes URI.create throw.
        openURLWithSystemBrowser(URI.create(textFieldURL.getText()));
    }

    /**
     * Creates a new e-mail.
     *
     * @param saveEmail address.
     * @param layoutContext context.
     */
    public static void createEmail(final String saveEmail, final LayoutContext layoutContext) {
        // The built-in composer is used only when there is at least one mail account and at least
        // one label; the first account in the store is used, and its pk goes to openNewMail.
        if (MailManager.INSTANCE.getMailStorage().accountStore.getItems().size() > 0 && MailManager.INSTANCE.getMailStorage().labels.getItems().size() > 0) {
            MailAccount mailAccount = MailManager.INSTANCE.getMailStorage().accountStore.getItems().get(0);
            MailComposerHelper mailComposer = MailComposerHelper.INSTANCE;
            mailComposer.openNewMail(mailAccount.pk, layoutContext, saveEmail, null, null);
        } else {
            // Without accounts, only the bare address goes into the mailto URI: a display name
            // with an angle-bracketed address keeps only the part inside the brackets.
            openURLWithSystemBrowser(URI.create("mailto:" + extractAddress(saveEmail)));
        }
    }

    /**
     * Creates a new e-mail.
     *
     * @param saveEmail address.
     * @param subject   subject.
     * @param body      body.
     * @param layoutContext context.
     */
    public static void createEmail(final String saveEmail, final String subject,
                                   final String body, final LayoutContext layoutContext) {
        if (MailManager.INSTANCE.getMailStorage().accountStore.getItems().size() > 0 && MailManager.INSTANCE.getMailStorage().labels.getItems().size() > 0) {
            MailAccount mailAccount = MailManager.INSTANCE.getMailStorage().accountStore.getItems().get(0);
            // Convert line breaks to HTML.
            MailComposerHelper mailComposer = MailComposerHelper.INSTANCE;
            // body must be non-null on this path, while the mailto path below accepts null through
            // defaultString.
            mailComposer.openNewMail(mailAccount.pk, layoutContext, saveEmail, subject, body.replace("\n", "<br/>"));
        } else {
            try {
                // URIBuilder with no scheme or host renders only "?subject=...&body=...", which is
                // appended after the address; it encodes spaces as "+" and a literal plus as %2B,
                // so swapping "+" for %20 touches only spaces, and subject "Hi there" becomes
                // "?subject=Hi%20there".
                openURLWithSystemBrowser(URI.create("mailto:" + extractAddress(saveEmail) + new URIBuilder().addParameter("subject", StringUtils.defaultString(subject)).addParameter("body", StringUtils.defaultString(body
                )).build().toString().replace("+", "%20")));
            } catch (URISyntaxException exception) {
                // If build() fails, no mail window opens and the error is only printed.
                exception.printStackTrace();
            }
        }
    }

    /**
     * @param name complex e-mail address.
     * @return simple e-mail address.
     */
    private static String extractAddress(final String name) {
        try {
            // InternetAddress.parse accepts a comma-separated list and only the first entry's bare
            // address is kept; an empty result or unparsable text returns the input unchanged.
            InternetAddress[] addresses = InternetAddress.parse(name);
            if (addresses.length > 0) {
                return addresses[0].getAddress();
            }
            return name;
        } catch (AddressException exception) {
            exception.printStackTrace();
            return name;
        }
    }

    /**
     * @param uri such as mailto.
     */
    public static void openURLWithSystemBrowserOrMailComposer(final URI uri, final LayoutContext layoutContext) {
        // mailto URIs go to the built-in composer under the same account-and-label rule as
        // createEmail; any other URI, or a mailto when that rule fails, goes to the system
        // browser.
        if (StringUtils.equals("mailto", uri.getScheme()) && MailManager
                .INSTANCE.getMailStorage().accountStore.getItems().size() > 0 && MailManager.INSTANCE.getMailStorage().labels.getItems().size() > 0) {
            MailAccount mailAccount = MailManager.INSTANCE.getMailStorage().accountStore.getItems().get(0);

            try {
                URI uriFromMailScheme = URI.create("http://" + uri.getRawSchemeSpecificPart());
                Map<String, String> params = ContactTextUtils.decodeUrlQuery(uriFromMailScheme.getRawQuery());
                MailComposerHelper mailComposer = MailComposerHelper.INSTANCE;
                // The recipient is the decoded scheme-specific part up to the first "?"; subject
                // may be null, while body defaults to empty before newlines become <br/>.
                mailComposer.openNewMail(mailAccount.pk,
                    layoutContext,
                    StringUtils.substringBefore(uri.getSchemeSpecificPart(), "?"), params.get("subject"), StringUtils.defaultString(params.get("body")).replace("\n", "<br/>"));
                return;
            } catch (UnsupportedEncodingException exception) {
                // If decoding fails, the composer is skipped and control falls through to the
                // system browser below.
                exception.printStackTrace();
                // Continue execution.
            }
        }
        openURLWithSystemBrowser(uri);
    }

    /**
     * @param uri URI.
     */
    public static void openURLWithSystemBrowser(final URI uri) {
        URI actualUri = uri;
        if (uri.getScheme() == null) {
            actualUri = URI.create("http://" + uri.toString());
        }

        final URI finalActualUri = actualUri;
        // The launch is deferred to the FX thread, so callers return before the URI opens and
        // failures never reach them; the fallback window below also needs that thread.
        Platform.runLater(() -> {
            try {
                if (SystemUtils.IS_OS_LINUX) {
                    // On Linux, reading one byte of the output of "which xdg-open" shows whether
                    // the tool exists; -1 (no output) falls back to Desktop.browse, and xdg-open
                    // is started without waiting for it.
                    if (Runtime.getRuntime().exec(new String[]{"which", "xdg-open"}).getInputStream().read() != -1) {
                        Runtime.getRuntime().exec(new String[]{"xdg-open",
                                finalActualUri.toString()});
                    } else {
                        Desktop.getDesktop().browse(finalActualUri);
                    }
                } else {
                    Desktop.getDesktop().browse(finalActualUri);
                }
            } catch (Throwable ex) {
                // Any failure, including Desktop being unsupported, falls back to the internal
                // window titled with the URI itself; an error dialog appears only if that also
                // fails.
                ex.printStackTrace();
                try {
                    openURL(finalActualUri.toString(), finalActualUri.toString(), null);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    DialogUtils.showError(exception);
                }
            }
        });
    }

    /**
     * URL-encodes a string.
     *
     * @param value string to encode.
     * @return encoded value.
     */
    public static String encode(final String value) {
        return OkHttpHelper.urlEncode(value);
    }

    /**
     * Opens a web browser with a certain address.
     *
     * @param title location.
     */
    public static void openLocation(final String title) {
        // detailopenlocation selects the map service: 1 opens OpenStreetMap, 2 opens Bing Maps,
        // and 0 or any other value opens Google Maps.
        switch (PropertyUtils.getIntegerProperty("detailopenlocation", Integer.valueOf(0))) {
            case 1:
                openLocationOpenStreetMap(title);
                break;
            case 2:
                openLocationBingMaps(title);
                break;
            default:
                openLocationGoogle(title);
                break;
        }
    }

    /**
     * Opens a web browser with navigation to a certain address.
     *
     * @param title location.
     */
    public static void openLocationNavigation(final String title) {
        // Same setting and mapping as openLocation, but each branch opens a route to the address
        // instead of a search.
        switch (PropertyUtils.getIntegerProperty("detailopenlocation", Integer.valueOf(0))) {
            case 1:
                openLocationOpenStreetMapNavigation(title);
                break;
            case 2:
                openLocationBingMapsNavigation(title);
                break;
            default:
                openLocationGoogleNavigation(title);
                break;
        }
    }

    /**
     * Opens a web browser with a Google Maps address.
     *
     * @param title location.
     */
    public static void openLocationGoogle(final String title) {
        try {
            // The address is URL-encoded into the q parameter; if UnsupportedEncodingException is
            // thrown it is only printed and nothing opens.
            openURLWithSystemBrowser(URI.create(
                    "http://maps.google.com?q=" + ContactTextUtils.urlEncode(title)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a web browser with Google Maps navigation.
     *
     * @param title address.
     */
    public static void openLocationGoogleNavigation(final String title) {
        try {
            // Only the destination is passed, as daddr; no start address is given.
            openURLWithSystemBrowser(URI.create("http://maps.google.com?daddr=" + ContactTextUtils.urlEncode(title)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param title address.
     */
    public static void openLocationOpenStreetMap(final String title) {
        try {
            openURLWithSystemBrowser(URI.create("https://www.openstreetmap.org/search?query=" + ContactTextUtils.urlEncode(title)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param title address.
     */
    public static void openLocationOpenStreetMapNavigation(final String title) {
        try {
            // Only the "to" end of the route is filled in.
            openURLWithSystemBrowser(URI.create("https://www.openstreetmap.org/directions?to=" + ContactTextUtils.urlEncode(title)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param title address.
     */
    public static void openLocationBingMaps(final String title) {
        try {
            openURLWithSystemBrowser(URI.create("https://www.bing.com/maps?where1=" + ContactTextUtils.urlEncode(title)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param title address.
     */
    public static void openLocationBingMapsNavigation(final String title) {
        try {
            // The encoded address is appended directly after the fixed rtp prefix.
            openURLWithSystemBrowser(URI.create("https://bing.com/maps/default.aspx?rtp=~adr." + ContactTextUtils.urlEncode(title)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
