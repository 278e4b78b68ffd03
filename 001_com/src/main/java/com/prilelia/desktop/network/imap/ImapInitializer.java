/*
 * Opens OAuth-authenticated IMAP and SMTP connections through JavaMail and recovers from server
 * certificate errors. Both connect paths try once with normal checks; on a MessagingException they
 * ask handleCertificateError whether the certificate subject was accepted by the user or comes
 * from an Avast interception. Only then is a new session built with a socket factory that trusts
 * all hosts, and the connection is tried a second time. Accepted subjects persist in the
 * "emailigncert" property, while subjects already warned about in this run stay in a static set.
 */
package com.prilelia.desktop.network.imap;

import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.controller.ErrorController;
import com.prilelia.desktop.foundation.ControllerConfigurator;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.sun.mail.gimap.GmailSSLStore;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import javafx.scene.control.Label;

import javax.mail.MessagingException;
import javax.mail.Session;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("CallToPrintStackTrace")
public class ImapInitializer {

    private static final Logger logger = Logger.getLogger(ImapInitializer.class.getName());

    static {
        // Runs once when the class loads, so the SASL provider is registered before any connect
        // method builds a session.
        registerSecurityProvider();
    }

    public static void registerSecurityProvider() {
        Security.addProvider(new SaslOAuthProvider());
    }

    public static IMAPStore connectImapStore(String host, int port, String user, String accessToken, boolean ignoreCertificates, @Nullable ResourceBundle resourceBundle) throws MessagingException, GeneralSecurityException {
        Properties properties = new Properties();
        properties.put("mail.imaps.sasl.enable", "true");
        properties.put("mail.imaps.sasl.mechanisms", "");
        properties.put("mail.gimaps.sasl.enable", "true");
        properties.put("mail.gimaps.sasl.mechanisms", "");
        // Sets 30-second timeouts for the plain, SSL and Gmail variants of the protocol.
        properties.put("mail.imap.timeout", "30000");
        properties.put("mail.imaps.timeout", "30000");
        properties.put("mail.gimaps.timeout", "30000");
        // With partial fetch off, message content is fetched in one piece instead of in chunks.
        properties.put("mail.imap.partialfetch", "false");
        properties.put("mail.imaps.partialfetch", "false");
        properties.put("mail.gimaps.partialfetch", "false");
        // The access token travels only through this property; the connect call below passes an
        // empty password.
        properties.put("mail.imaps.sasl.mechanisms.oauth2.oauthToken", accessToken);
        Session session = Session.getInstance(properties);
        session.setDebug(true);
        // One-element arrays let the lambda swap in a new session and store, because locals
        // captured by a lambda must be effectively final.
        Session[] sessions = new Session[] {session};
        GmailSSLStore gmailSSLStore = new GmailSSLStore(sessions[0], null);
        GmailSSLStore[] gmailSSLStores = new GmailSSLStore[] {gmailSSLStore};

        // The first attempt always keeps certificate checks on; connectStore calls the lambda
        // again with true only if the error handler approves.
        connectStore(false, ignoreErrors -> {
            if (ignoreErrors) {
                Logger.getGlobal().info("Connecting without certificate check imap.");

                // The trust-all factory goes under both the imaps and gimaps keys, and a fresh
                // session and store are then built from the changed properties.
                MailSSLSocketFactory socketFactory = new MailSSLSocketFactory();
                socketFactory.setTrustAllHosts(true);
                properties.put("mail.imaps.ssl.socketFactory", socketFactory);
                properties.put("mail.gimaps.ssl.socketFactory", socketFactory);
                sessions[0] = Session.getInstance(properties);
                sessions[0].setDebug(true);
                gmailSSLStores[0] = new GmailSSLStore(sessions[0], null);
            }
            // Connects on port 993 with an empty password.
            gmailSSLStores[0].connect(host, 993, user, "");
        }, resourceBundle);

        // After a retry this is the replacement store, not the one created above.
        return gmailSSLStores[0];
    }

    /**
     * Runs the connector with the given flag; a MessagingException that the handler approves leads
     * to exactly one retry with true, and a failure of that retry reaches the caller unhandled.
     * Unapproved errors are printed and rethrown.
     */
    public static void connectStore(boolean ignoreCertificates, StoreConnector storeConnect, ResourceBundle resourceBundle) throws MessagingException, GeneralSecurityException {
        if (ignoreCertificates) {
            Logger.getGlobal().info("Connecting without certificate check (ignore errors).");
        }
        try {
            storeConnect.storeConnect(ignoreCertificates);
        } catch (MessagingException e) {
            boolean repeat = handleCertificateError(resourceBundle, e);
            if (repeat) {
                Logger.getGlobal().info("Connecting without certificate check.");
                storeConnect.storeConnect(true);
            } else {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Lives only in memory, so an unaccepted subject gets its dialog again after a restart.
     */
    private static Set<String> warnedHosts = new HashSet<>();
    /**
     * Returns true only when a retry without certificate checks is allowed. If no issuer can be
     * read from the error, it returns false and the caller rethrows.
     */
    private static boolean handleCertificateError(@Nullable ResourceBundle resourceBundle, MessagingException e) {
        boolean repeat = false;
        String sslSubject = AppUtils.INSTANCE.getCertificateIssuer(e);
        if (!StringUtils.isBlank(sslSubject)) {
            // An Avast-style error is accepted unless the "emailavast" property has been set to
            // false.
            boolean avast = AppUtils.INSTANCE.isAvastCertificateError(e) && PropertyUtils.getBooleanPropertyOrDefault("emailavast", true);

            if (avast || PropertyUtils.getMappedStringSetProperty("emailigncert", "").contains(sslSubject)) {
                // Ignore the error.
                repeat = true;

                if (avast) {
                    // Let's set the MailManager to busy.
                    MailManager.INSTANCE.getBusyProperty().set(true);
                }

                // The Avast notice is shown once in total because its flag is persisted, and it
                // appears for any Avast-style error, even one accepted through the ignore list.
                if (AppUtils.INSTANCE.isAvastCertificateError(e) && !PropertyUtils.getBooleanPropertyOrDefault("emailavastdisplayed", false)) {
                    DialogUtils.showMessage(resourceBundle != null ? resourceBundle.getString("avastwarning") : "It seems that Avast is manipulating the SSL connection to the server. According to your configuration PrileLia will ignore this problem and will nevertheless connect. But it might reduce the security of your connection. You can fix this by turning the Avast email scanner off and restarting PrileLia. This warning will be displayed only once.", resourceBundle, null);
                    PropertyUtils.setBooleanProperty("emailavastdisplayed", true);
                }
            } else {
                // For a subject that is not accepted, the dialog shows once per run. repeat stays
                // false, so this attempt fails; pressing the button adds the subject to the list,
                // and the next connection then retries on its own.
                if (!warnedHosts.contains(sslSubject)) {
                    warnedHosts.add(sslSubject);
                    DialogUtils.showMessage(resourceBundle != null ? resourceBundle.getString("certificateproblem") : "When connecting to your email server a wrong certificate was received. Are you maybe using a virus scanner that tries to manipulate the SSL connection? Please try to turn the email scanner of your virus scanner off and try to sync PrileLia again.", resourceBundle, (ControllerConfigurator<ErrorController>) configurator -> {
                        Label l = new Label(sslSubject);
                        l.setWrapText(true);
                        l.getStyleClass().add("certificatename");
                        configurator.addRow(l);

                        configurator.addButton(resourceBundle != null ? resourceBundle.getString("ignoreandconnect") : "Ignore and connect", () -> {
                            Set<String> trustedHosts = PropertyUtils.getMappedStringSetProperty("emailigncert", "");
                            trustedHosts.add(sslSubject);
                            PropertyUtils.setStringCollectionProperty("emailigncert", trustedHosts);
                        });
                    });
                }
            }
        }
        return repeat;
    }


    /**
     * Requires STARTTLS on port 587 and repeats the same retry pattern inline: one retry with a
     * trust-all factory when approved, and any failure of that retry propagates.
     */
    public static SMTPTransport connectSmtpTransport(String host, int port, String username, String accessToken, boolean ignoreCertificates, @Nullable ResourceBundle resourceBundle) throws MessagingException, GeneralSecurityException {
        Properties props = new Properties();
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", "true");
        props.put("mail.smtp.sasl.enable", "true");
        props.put("mail.smtp.sasl.mechanisms", "");
        props.put("mail.imaps.sasl.mechanisms.oauth2.oauthToken", accessToken);
        Session session = Session.getInstance(props);
        session.setDebug(true);
        SMTPTransport transport = new SMTPTransport(session, null);
        try {
            transport.connect(host, 587, username, "");
        }  catch (MessagingException e) {
            boolean repeat = handleCertificateError(resourceBundle, e);
            if (repeat) {
                Logger.getGlobal().info("Connecting without certificate check smtp.");

                MailSSLSocketFactory socketFactory2 = new MailSSLSocketFactory();
                socketFactory2.setTrustAllHosts(true);
                props.put("mail.smtp.ssl.socketFactory", socketFactory2);
                session = Session.getInstance(props);
                session.setDebug(true);
                transport = new SMTPTransport(session, null);
                transport.connect(host, 587, username, "");
            } else {
                e.printStackTrace();
                throw e;
            }
        }

        return transport;
    }
}
