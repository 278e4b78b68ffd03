/*
 * Drives a dialog that sets up a CalDAV or CardDAV account: setAccountOptions adapts the form to
 * the chosen AccountOptions, and onSave turns the entered user, password and server into an
 * ordered list of candidate URLs, probes them one by one and hands the first that yields calendars
 * or address books to the AccountEntryCallback. For calendars each candidate is refined by WebDAV
 * PROPFIND lookups of the current user principal and the calendar home set before calendars are
 * fetched; for contacts a CardDavContactsSync is asked for address books. The static iCloud
 * helpers find the per-account path and host with two raw PROPFIND requests. setProgramSettings
 * must be called before setAccountOptions and onSave, and setCreateAccountListener before a save
 * can succeed, since both are read without null checks.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.PropfindRequest;
import com.prilelia.desktop.network.contacts.CardDavContactsSync;
import com.prilelia.desktop.network.tasks.CalDavClient;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Controller of the screen for CalDAV account creation.
 */
public class SetupCalDAVAccountController implements ProgramSettingsAware2, Initializable {

    public Button buttonCancel;
    public Button buttonSave;
    public TextField tfUsername;
    public PasswordField tfPassword;
    public TextField tfCalDAVURL;
    public CheckBox checkIgnoreSSLHostErrors;
    public Label labelCalDAVURL;
    public HBox hintiCloud;
    public GridPane gridPane;

    /**
     * Until setAccountOptions is called, onSave uses the default branch, which takes the URL field
     * as typed.
     */
    private AccountOptions accountOptions = AccountOptions.CALDAV;

    private LayoutContext programSettings;
    /**
     * Called with the working URL once onSave finds one; it is not null-checked there.
     */
    private AccountEntryCallback createAccountListener;

    /**
     * The focus request is deferred with Platform.runLater so it runs after initialize has
     * returned.
     */
    public void initialize(URL location, ResourceBundle resources) {
        Platform.runLater(() -> tfUsername.requestFocus());
    }

    public void onCancel(ActionEvent actionEvent) {
        onCloseWindow();
    }

    /**
     * Shared by cancel and by a successful save; hides whichever window holds the cancel button.
     */
    protected void onCloseWindow() {
        buttonCancel.getScene().getWindow().hide();
    }

    @Override
    public void setProgramSettings(@NotNull LayoutContext programSettings) {
        this.programSettings = programSettings;
    }

    public void setCreateAccountListener(AccountEntryCallback createAccountListener) {
        this.createAccountListener = createAccountListener;
    }

    @NotNull
    public LayoutContext getProgramSettings() {
        return programSettings;
    }

    /**
     * Reads programSettings.bundle for OWNCLOUD, BAIKAL and NEXTCLOUD, so settings must already be
     * set for those options.
     */
    public void setAccountOptions(AccountOptions accountOptions) {
        this.accountOptions = accountOptions;

        // Options with a fixed server address clear this, which hides the URL label and field and
        // collapses their grid rows below.
        boolean hasURL = true;
        switch (accountOptions) {
            case CARDDAV:
                labelCalDAVURL.setText("CardDAV URL:");
                break;
            case ICLOUD_CARDDAV:
            case ICLOUD:
            case FRUUX:
            case GMX:
            case GMX_COM:
            case YAHOO:
                hasURL = false;
                break;
            case OWNCLOUD:
            case BAIKAL:
            case NEXTCLOUD:
                // For these options the field takes a bare host name; onSave adds the scheme and
                // path.
                labelCalDAVURL.setText(programSettings.bundle.getString("hostname"));
                break;
            // Other options, CALDAV included, keep the label text the layout already has.
            default:
                break;
        }

        DialogUtils.setNodeVisible(labelCalDAVURL, hasURL);
        DialogUtils.setNodeVisible(tfCalDAVURL, hasURL);
        DialogUtils.setNodeVisible(checkIgnoreSSLHostErrors, accountOptions.isAllowsIgnoreSSLHostErrors());
        DialogUtils.setNodeVisible(hintiCloud, accountOptions == AccountOptions.ICLOUD || accountOptions == AccountOptions.ICLOUD_CARDDAV);

        // Pinning both min and max height to 0 makes these rows take no space; rows 2 and 3 go
        // when there is no URL, row 4 goes for every option other than the two iCloud ones.
        if (gridPane != null) {
            if (!hasURL) {
                gridPane.getRowConstraints().get(2).setMinHeight(0.0);
                gridPane.getRowConstraints().get(2).setMaxHeight(0.0);
                gridPane.getRowConstraints().get(3).setMinHeight(0.0);
                gridPane.getRowConstraints().get(3).setMaxHeight(0.0);
            }
            if (accountOptions != AccountOptions.ICLOUD && accountOptions != AccountOptions.ICLOUD_CARDDAV) {
                gridPane.getRowConstraints().get(4).setMinHeight(0.0);
                gridPane.getRowConstraints().get(4).setMaxHeight(0.0);
            }
        }

        tfUsername.requestFocus();
    }

    /**
     * Builds candidate URLs in order of preference, tries them in that order and stops at the
     * first that works, so the order within each case decides which URL is saved.
     */
    public void onSave(ActionEvent actionEvent) {
        String user = tfUsername.getText();
        String password = tfPassword.getText();

        String userLocalPart = user;
        if (userLocalPart.indexOf('@') >= 0) {
            userLocalPart = userLocalPart.substring(0, userLocalPart.indexOf('@'));
        }


        boolean ignoreSSLHostError = false;
        List<String> urls = new ArrayList<>();
        switch (accountOptions) {
            case YAHOO:
                // YAHOO uses the local part, while FRUUX, GMX and GMX_COM put the full user name
                // into the path.
                urls.add("https://caldav.calendar.yahoo.com/dav/" + userLocalPart + "/Calendar/");
                break;
            case FRUUX:
                urls.add("https://dav.fruux.com/calendars/" + user + "/");
                break;
            case GMX:
                urls.add("https://caldav.gmx.net/begenda/dav/" + user);
                break;
            case GMX_COM:
                urls.add("https://calendar.gmx.com/begenda/dav/" + user);
                break;
            case ICLOUD:
                try {
                    urls.add("https://caldav.icloud.com");
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showError("CalDAV iCloud", e);
                }
                break;
            case ICLOUD_CARDDAV:
                try {
                    // The CardDAV host is found by network calls before probing starts; if they
                    // throw, the error is shown and urls stays empty, so nothing is probed.
                    urls.add(getICloudCardDAVURLFor(user, password));
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showError("CardDAV iCloud", e);
                }
                break;
            case BAIKAL: {
                String serverUrl = tfCalDAVURL.getText();
                List<String> urlPrefixes = new ArrayList<>();
                // A host without scheme is tried over https first and then http; for
                // "dav.example.org" and user "u" this gives four candidates: https
                // …/cal.php/calendars/u, https …/baikal/cal.php/calendars/u, then the same two
                // over http.
                if (StringUtils.startsWith(serverUrl, "https://") || StringUtils.startsWith(serverUrl, "http://")) {
                    urlPrefixes.add(serverUrl);
                } else {
                    urlPrefixes.add("https://" + serverUrl);
                    urlPrefixes.add("http://" + serverUrl);
                }
                for (String prefix : urlPrefixes) {
                    urls.add(prefix + "/cal.php/calendars/" + user);
                    urls.add(prefix + "/baikal/cal.php/calendars/" + user);
                }
                ignoreSSLHostError = checkIgnoreSSLHostErrors.isSelected();

            }
            break;
            case OWNCLOUD: {
                String serverUrl = tfCalDAVURL.getText();
                List<String> urlPrefixes = new ArrayList<>();
                if (StringUtils.startsWith(serverUrl, "https://") || StringUtils.startsWith(serverUrl, "http://")) {
                    urlPrefixes.add(serverUrl);
                } else {
                    urlPrefixes.add("https://" + serverUrl);
                    urlPrefixes.add("http://" + serverUrl);
                }
                for (String prefix : urlPrefixes) {
                    // Three candidates per prefix, with the bare server URL last so the principal
                    // lookup below can start from the root.
                    urls.add(prefix + "/remote.php/caldav/calendars/" + userLocalPart + "/");
                    urls.add(prefix + "/owncloud/remote.php/caldav/calendars/" + userLocalPart + "/");
                    urls.add(prefix);
                }
                ignoreSSLHostError = checkIgnoreSSLHostErrors.isSelected();
            }
            break;
            case NEXTCLOUD: {
                // Only this case trims the field; a host without scheme yields eight candidates,
                // four over https followed by four over http.
                String serverUrl = tfCalDAVURL.getText().trim();
                List<String> urlPrefixes = new ArrayList<>();
                if (StringUtils.startsWith(serverUrl, "https://") || StringUtils.startsWith(serverUrl, "http://")) {
                    urlPrefixes.add(serverUrl);
                } else {
                    urlPrefixes.add("https://" + serverUrl);
                    urlPrefixes.add("http://" + serverUrl);
                }
                for (String prefix : urlPrefixes) {
                    urls.add(prefix + "/remote.php/dav/calendars/" + userLocalPart + "/");
                    urls.add(prefix + "/nextcloud/remote.php/dav/calendars/" + userLocalPart + "/");
                    urls.add(prefix);
                    urls.add(prefix + "/remote.php/caldav/calendars/" + userLocalPart + "/");
                }
                ignoreSSLHostError = checkIgnoreSSLHostErrors.isSelected();
            }
            break;
            default: {
                String serverUrl = tfCalDAVURL.getText();
                if (!isValidUrl(serverUrl)) {
                    serverUrl = "https://" + serverUrl;
                }
                urls.add(serverUrl);
                ignoreSSLHostError = checkIgnoreSSLHostErrors.isSelected();
            }
        }

        String correctUrl = null;
        List<?> urlFirstCals = null;
        // Holds the type of the last fetch, which is passed to the callback with the chosen URL.
        int caltype = 0;
        for (String url : urls) {
            // For contacts a URL counts as working once it lists at least one address book; a
            // failing URL shows an error dialog and the loop goes on to the next.
            if (accountOptions == AccountOptions.CARDDAV || accountOptions == AccountOptions.ICLOUD_CARDDAV) {
                try {
                    CardDavContactsSync cardDavContactsSync = new CardDavContactsSync(user, password, url, ignoreSSLHostError, programSettings, null);
                    if (cardDavContactsSync.fetchAddressbooks().size() > 0) {
                        correctUrl = url;
                        break;
                    }
                } catch (Exception e) {
                    DialogUtils.showError("CardDAV", e);
                }
                continue;
            }
            // Kept so the calendar fetch can fall back to the candidate itself if the discovered
            // URLs yield nothing.
            String originalUrl = url;
            CalDavClient client = new CalDavClient(user, password, url, TasksAccount.TasksAccountSubType.NONE, ignoreSSLHostError, programSettings.database);
            String xmlnamespaces = "xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"";
            try {
                // PROPFIND for current-user-principal; the href read by the XPath-like path
                // replaces only the path of the URL, keeping scheme, host and port, and failures
                // are only logged so the candidate is still tried as is.
                String nameSpaceBody = "<d:propfind " + xmlnamespaces + "><d:prop><d:current-user-principal /></d:prop></d:propfind>";
                String nameSpacePath = "/multistatus/response/propstat/prop/current-user-principal/href";
                String principal = client.requestProperty(nameSpaceBody, nameSpacePath);
                if (principal != null) {
                    url = new URIBuilder(url).setPath(principal).build().toString();
                    client.url = url;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The home set is asked of the principal URL found above; an absolute href
                // replaces the whole URL, a path replaces only the path.
                String nameSpaceBody2 = "<d:propfind " + xmlnamespaces + "><d:prop><c:calendar-home-set /></d:prop></d:propfind>";
                String nameSpacePath2 = "/multistatus/response/propstat/prop/calendar-home-set/href";

                String principal = client.requestProperty(nameSpaceBody2, nameSpacePath2);
                if (principal != null) {
                    if (isValidUrl(principal)) {
                        url = principal;
                    } else {
                        url = new URIBuilder(url).setPath(principal).build().toString();
                    }
                    client.url = url;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Tries type 0, then type 1 on the discovered URL, then both again on the original
                // candidate; the first non-empty result wins and caltype keeps the type that
                // produced it.
                caltype = 0;
                List<?> cals = client.fetchCalendars(caltype);
                if (cals.size() == 0) {
                    caltype = 1;
                    cals = client.fetchCalendars(caltype);
                }
                if (cals.size() == 0) {
                    // Revert to the original url.
                    url = originalUrl;
                    client.url = url;

                    caltype = 0;
                    cals = client.fetchCalendars(caltype);
                }
                if (cals.size() == 0) {
                    caltype = 1;
                    cals = client.fetchCalendars(caltype);
                }
                urlFirstCals = cals;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // urlFirstCals is only null if every fetch so far threw; the loop stops on the first
            // candidate with at least one calendar.
            if (urlFirstCals != null && urlFirstCals.size() > 0) {
                correctUrl = url;
                break;
            }
        }

        if (correctUrl != null) {
            // The callback gets the user name as typed, not the local part, along with the
            // discovered URL.
            createAccountListener.submit(tfUsername.getText(), tfPassword.getText(), correctUrl, caltype, ignoreSSLHostError);
            onCloseWindow();
            return;
        }
        // Only generic CARDDAV ends without a message here; every other option, ICLOUD_CARDDAV
        // included, shows the calendar error.
        if (accountOptions != AccountOptions.CARDDAV) {
            DialogUtils.showError("Could not load your calendars.");
        }
    }

    /**
     * True only when java.net.URL accepts the text, which needs a scheme it knows.
     */
    private static boolean isValidUrl(String principal) {
        try {
            new URL(principal);
        } catch (MalformedURLException e) {
            return false;
        }
        return true;
    }


    /**
     * Try to find the iCloud-CalDAV URL.
     */
    @SneakyThrows
    public static String getICloudURLFor(String user, String password) {
        // First PROPFIND asks the base host for the user's principal with Basic auth built from
        // "user:password"; @SneakyThrows lets checked I/O and parser exceptions escape undeclared.
        PropfindRequest httpPost = new PropfindRequest("https://caldav.icloud.com");
        String authString = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        httpPost.setHeader("Authorization", "Basic " + authString);
        httpPost.setHeader("Depth", "1");

        StringEntity entity = new StringEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<A:propfind xmlns:A=\"DAV:\">\n" +
                "  <A:prop>\n" +
                "    <A:current-user-principal/>\n" +
                "  </A:prop>\n" +
                "</A:propfind>");
        entity.setContentType("application/xml; charset=utf-8");
        entity.setContentEncoding(new BasicHeader("Content-Type", "application/xml; charset=utf-8"));
        httpPost.setEntity(entity);

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(httpPost);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        response.getEntity().writeTo(baos);
        String responseBody = new String(baos.toByteArray(), "utf-8");

        int statusCode = response.getStatusLine().getStatusCode();
        // A 401 aborts with "Wrong password"; any other status goes on to parsing.
        if (statusCode == 401) {
            // Wrong password.
            throw new IOException("Wrong password");
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // The parser rejects any DOCTYPE in the response, so such a body makes parse throw.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(new StringBufferInputStream(responseBody));

        // Takes the text of the first response/propstat/prop/current-user-principal/href; a
        // missing element along the chain throws NullPointerException.
        String xml = ((Element) ((Element) ((Element) ((Element) doc.getElementsByTagNameNS("DAV:", "response").item(0)).
                getElementsByTagName("propstat").item(0)).getElementsByTagName("prop").item(0)).
                getElementsByTagName("current-user-principal").item(0)).getElementsByTagName("href").item(0).
                getFirstChild().getNodeValue();
        // Keeps the first path segment, for example "/12345/principal/" gives "12345".
        String icloudDir = xml.substring(1, xml.indexOf("/", 1));

        httpClient = new DefaultHttpClient();
        String url = "https://caldav.icloud.com/" + icloudDir + "/calendars/";

        // Second PROPFIND with allprop on that account's calendars path; its status and body tell
        // which host serves the data.
        httpPost = new PropfindRequest(url);
        httpPost.setHeader("Authorization", "Basic " + authString);
        httpPost.setHeader("Depth", "1");

        entity = new StringEntity("<propfind xmlns=\"DAV:\">\n" +
                "  <allprop />\n" +
                "</propfind>");
        entity.setContentType("application/xml");

        httpPost.setEntity(entity);

        response = httpClient.execute(httpPost);
        baos = new ByteArrayOutputStream();
        response.getEntity().writeTo(baos);
        responseBody = new String(baos.toByteArray(), "utf-8");

        statusCode = response.getStatusLine().getStatusCode();

        String iCloudMailHost;
        // A 330 status with the host header wins; otherwise the host is read from the body text,
        // and failing that the base host is used.
        if (statusCode == 330 && response.getFirstHeader("X-Apple-Mme-Host") != null) {
            iCloudMailHost = response.getFirstHeader("X-Apple-Mme-Host").getValue();
        } else {
            // For a body with "<p>Calendar data must be accessed on srv.icloud.com</p>" the group
            // is "srv." and the host becomes "srv.icloud.com".
            Pattern regex = Pattern.compile(".*<p>Calendar data must be accessed on (.*)icloud.com</p>");
            Matcher m = regex.matcher(responseBody);
            if (m.find()) {
                iCloudMailHost = m.group(1) + "icloud.com";
            } else {
                iCloudMailHost = "caldav.icloud.com";
            }
        }

        return "https://" + iCloudMailHost + "/" + icloudDir + "/calendars/";
    }


    /**
     * Try to find the iCloud-CardDAV URL.
     */
    @SneakyThrows
    public static String getICloudCardDAVURLFor(String user, String password) {
        // Same two-step discovery as getICloudURLFor, run against the contacts host; the result is
        // a host-only URL with no account path.
        PropfindRequest httpPost = new PropfindRequest("https://contacts.icloud.com");
        String authString = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        httpPost.setHeader("Authorization", "Basic " + authString);
        httpPost.setHeader("Depth", "1");

        StringEntity entity = new StringEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<A:propfind xmlns:A=\"DAV:\">\n" +
                "  <A:prop>\n" +
                "    <A:current-user-principal/>\n" +
                "  </A:prop>\n" +
                "</A:propfind>");
        entity.setContentType("application/xml; charset=utf-8");
        entity.setContentEncoding(new BasicHeader("Content-Type", "application/xml; charset=utf-8"));
        httpPost.setEntity(entity);

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(httpPost);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        response.getEntity().writeTo(baos);
        String responseBody = new String(baos.toByteArray(), "utf-8");

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 401) {
            // Wrong password.
            throw new IOException("Wrong password");
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(new StringBufferInputStream(responseBody));

        String xml = ((Element) ((Element) ((Element) ((Element) doc.getElementsByTagNameNS("DAV:", "response").item(0)).
                getElementsByTagName("propstat").item(0)).getElementsByTagName("prop").item(0)).
                getElementsByTagName("current-user-principal").item(0)).getElementsByTagName("href").item(0).
                getFirstChild().getNodeValue();
        // First path segment of the principal href, used for the second request.
        String icloudDir = xml.substring(1, xml.indexOf("/", 1));

        httpClient = new DefaultHttpClient();
        String url = "https://contacts.icloud.com/" + icloudDir + "/calendars/";

        httpPost = new PropfindRequest(url);
        httpPost.setHeader("Authorization", "Basic " + authString);
        httpPost.setHeader("Depth", "1");

        entity = new StringEntity("<propfind xmlns=\"DAV:\">\n" +
                "  <allprop />\n" +
                "</propfind>");
        entity.setContentType("application/xml");

        httpPost.setEntity(entity);

        response = httpClient.execute(httpPost);
        baos = new ByteArrayOutputStream();
        response.getEntity().writeTo(baos);
        responseBody = new String(baos.toByteArray(), "utf-8");

        statusCode = response.getStatusLine().getStatusCode();

        String iCloudHost;
        if (statusCode == 330 && response.getFirstHeader("X-Apple-Mme-Host") != null) {
            iCloudHost = response.getFirstHeader("X-Apple-Mme-Host").getValue();
        } else {
            // A body naming "srv-caldav.icloud.com" gives group "srv", and the contacts host
            // becomes "srv-contacts.icloud.com".
            Pattern regex = Pattern.compile(".*<p>Calendar data must be accessed on (.*)-caldav.icloud.com</p>");
            Matcher m = regex.matcher(responseBody);
            if (m.find()) {
                iCloudHost = m.group(1) + "-contacts.icloud.com";
            } else {
                iCloudHost = "contacts.icloud.com";
            }
        }

        return "https://" + iCloudHost;
    }

    public void oniCloudAppPasswords(ActionEvent actionEvent) {
        openBrowseriCloudAppPasswords();
    }

    /**
     * A URI syntax error is only printed; nothing is opened then.
     */
    public static void openBrowseriCloudAppPasswords() {
        try {
            Browser.openURLWithSystemBrowser(new URI("https://appleid.apple.com/account/manage"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * To bookmark some special account types which need some special treatment.
     */
    public enum AccountOptions {
        /**
         * Each option carries the account type it maps to, whether the ignore-SSL-errors checkbox
         * is shown and its display name; every DAV option, CARDDAV included, maps to CALDAV.
         */
        GOOGLE(TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW, false, "Google"),
        LOCAL(TasksAccount.TasksAccountType.LOCAL, false, "Local"),
        OWNCLOUD(TasksAccount.TasksAccountType.CALDAV, true, "ownCloud"),
        YAHOO(TasksAccount.TasksAccountType.CALDAV, false, "Yahoo"),
        CALDAV(TasksAccount.TasksAccountType.CALDAV, true, "Generic CalDAV"),
        FRUUX(TasksAccount.TasksAccountType.CALDAV, false, "Fruux"),
        ICLOUD(TasksAccount.TasksAccountType.CALDAV, false, "iCloud"),
        BAIKAL(TasksAccount.TasksAccountType.CALDAV, true, "Baikal"),
        GMX(TasksAccount.TasksAccountType.CALDAV, false, "Gmx.net, Gmx.de"),
        GMX_COM(TasksAccount.TasksAccountType.CALDAV, false, "Gmx.com"),
        GOOGLE_BROWSER(TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW, false, "Google"),
        NEXTCLOUD(TasksAccount.TasksAccountType.CALDAV, true, "NextCloud"),
        CARDDAV(TasksAccount.TasksAccountType.CALDAV, true, "Generic CardDAV"),
        ICLOUD_CARDDAV(TasksAccount.TasksAccountType.CALDAV, false, "iCloud Contacts");

        /**
         * Set once by the constructor and only read through the getters.
         */
        private TasksAccount.TasksAccountType tasksAccountType;
        private boolean allowsIgnoreSSLHostErrors;
        private String name;

        AccountOptions(TasksAccount.TasksAccountType tasksAccountType, boolean allowsIgnoreSSLHostErrors, String name) {
            this.tasksAccountType = tasksAccountType;
            this.allowsIgnoreSSLHostErrors = allowsIgnoreSSLHostErrors;
            this.name = name;
        }

        public final TasksAccount.TasksAccountType getTasksAccountType() {
            return tasksAccountType;
        }

        /**
         * @return If <pre>true</pre>, then the checkbox to ignore SSL/hostname errors is visible.
         */
        public final boolean isAllowsIgnoreSSLHostErrors() {
            return allowsIgnoreSSLHostErrors;
        }

        /**
         * @return Name that should appear in the options.
         */
        public final String getDisplayName() {
            return name;
        }

    }
}
