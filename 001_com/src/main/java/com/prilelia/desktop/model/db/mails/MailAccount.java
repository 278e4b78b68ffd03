/*
 * Persists an email account: its type, addresses, IMAP or POP3 and SMTP servers, credentials,
 * OAuth 2 token state, sync options and display settings such as color, signature and sort order.
 * A JavaFX name property mirrors the stored name so listeners see changes; setName and hasLoaded
 * after a load keep it in step. authenticateOAuth2 refreshes the tokens in the same way as the
 * tasks account does, treating both Google types as Google.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.PrimaryKeyed;
import com.prilelia.desktop.persistency.LoadListener;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * An email account.
 */
@Entity
public class MailAccount implements PrimaryKeyed, LoadListener, com.prilelia.common.account.OAuth2Provider {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk;}

	private String name;
	private MailAccountType accountType;
	private String emailaddress;
	private String username;
	@Column(length = 32000)
	private String password;
	private String imapHost;
	/**
	 * The port fields hold 0 on a new instance until set; MailAccountType supplies a default port
	 * per type.
	 */
	private int imapPort;
	private String smtpHost;
	private int smtpPort;
	private String smtpUsername;
	@Column(length = 32000)
	private String smtpPassword;
	private boolean ignoreCertificateErrors;
	@Column(length = 32000)
	private String oauth2accesstoken;
	@Column(length = 32000)
	private String oauth2refreshtoken;
	private Date oauth2expireson;
	private String oauth2tokentype;
	private int oauth2keyversion;
	/**
	 * Held as a BigInteger, so its value is not limited to the range of a long.
	 */
	private BigInteger historyId;
	/**
	 * Saving sent mails and syncing are on by default for new accounts; loading replaces these
	 * defaults.
	 */
	private boolean saveSentMails = true;
	private String archiveFolderPkAndLabel;
	@Lob
	@Column(columnDefinition = "clob")
	private String signature;
	/**
	 * Integer rather than int, so an account can have no color at all (null).
	 */
	private Integer color;
	private int sortOrder;
	private boolean sync = true;
	private boolean hasIdleCapability;
	private boolean pop3deletemessages;
	private Integer pop3deleteafterxdays;
	@Column(length = 32000)
	private String exchangeSharedCalendars;

	/**
	 * The name property.
	 */
	@Transient
	public final StringProperty _nameProperty = new SimpleStringProperty();

	public MailAccount() {
	}

	@Override
	public void hasLoaded() {
		// Brings the property up to the loaded name, since setName only updates it for later
		// changes.
		_nameProperty.set(name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// Field and property are set together, so listeners of the property see each rename.
		_nameProperty.set(name);
	}

	public MailAccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(MailAccountType accountType) {
		this.accountType = accountType;
	}

	public String getEmailaddress() {
		return emailaddress;
	}

	public void setEmailaddress(String emailaddress) {
		this.emailaddress = emailaddress;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @param access the caller's access to the stored credentials
	 * @return the password
	 */
	public String getPassword(Object access) {
		return password;
	}

	public void setPassword(Object access, String password) {
		this.password = password;
	}

	public String getImapHost() {
		return imapHost;
	}

	public void setImapHost(String imapHost) {
		this.imapHost = imapHost;
	}

	public int getImapPort() {
		return imapPort;
	}

	public void setImapPort(int imapPort) {
		this.imapPort = imapPort;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public String getSmtpUsername() {
		return smtpUsername;
	}

	public void setSmtpUsername(String smtpUsername) {
		this.smtpUsername = smtpUsername;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	public boolean getIgnoreCertificateErrors() {
		return ignoreCertificateErrors;
	}

	public void setIgnoreCertificateErrors(boolean ignoreCertificateErrors) {
		this.ignoreCertificateErrors = ignoreCertificateErrors;
	}

	@Override
	public String getOauth2accesstoken(app.content.UiUtils access) {
		return oauth2accesstoken;
	}

	public void setOauth2accesstoken(String oauth2accesstoken, Object access) {
		this.oauth2accesstoken = oauth2accesstoken;
	}

	public String getOauth2refreshtoken(Object access) {
		return oauth2refreshtoken;
	}

	public void setOauth2refreshtoken(String oauth2refreshtoken, Object access) {
		this.oauth2refreshtoken = oauth2refreshtoken;
	}

	public Date getOauth2expireson() {
		return oauth2expireson;
	}

	public void setOauth2expireson(Date oauth2expireson) {
		this.oauth2expireson = oauth2expireson;
	}

	public String getOauth2tokentype() {
		return oauth2tokentype;
	}

	public void setOauth2tokentype(String oauth2tokentype) {
		this.oauth2tokentype = oauth2tokentype;
	}

	public int getOauth2keyversion() {
		return oauth2keyversion;
	}

	public void setOauth2keyversion(int oauth2keyversion) {
		this.oauth2keyversion = oauth2keyversion;
	}

	public BigInteger getHistoryId() {
		return historyId;
	}

	public void setHistoryId(BigInteger historyId) {
		this.historyId = historyId;
	}

	public boolean isSaveSentMails() {
		return saveSentMails;
	}

	public void setSaveSentMails(boolean saveSentMails) {
		this.saveSentMails = saveSentMails;
	}

	/**
	 * @return the archive folder as "pk:label"
	 */
	public String getArchiveFolderPkAndLabel() {
		return archiveFolderPkAndLabel;
	}

	public void setArchiveFolderPkAndLabel(String archiveFolderPkAndLabel) {
		this.archiveFolderPkAndLabel = archiveFolderPkAndLabel;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public Integer getColor() {
		return color;
	}

	public void setColor(Integer color) {
		this.color = color;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isSync() {
		return sync;
	}

	/**
	 * The Boolean argument is unboxed into the primitive field, so null must not be passed.
	 */
	public void setSync(Boolean sync) {
		this.sync = sync;
	}

	public boolean isHasIdleCapability() {
		return hasIdleCapability;
	}

	public void setHasIdleCapability(boolean hasIdleCapability) {
		this.hasIdleCapability = hasIdleCapability;
	}

	public boolean isPop3deletemessages() {
		return pop3deletemessages;
	}

	public void setPop3deletemessages(boolean pop3deletemessages) {
		this.pop3deletemessages = pop3deletemessages;
	}

	/**
	 * Integer, so it stays null when no day count has been set.
	 */
	public Integer getPop3deleteafterxdays() {
		return pop3deleteafterxdays;
	}

	public void setPop3deleteafterxdays(Integer pop3deleteafterxdays) {
		this.pop3deleteafterxdays = pop3deleteafterxdays;
	}

	/**
	 * @return the email addresses of the shared mailboxes, or null if there are none
	 */
	public List<String> getExchangeSharedCalendars() {
		// Null, empty or whitespace-only text yields null rather than an empty list, so callers
		// must check for null.
		if (StringUtils.isBlank(exchangeSharedCalendars)) {
			return null;
		}
		// StringUtils.split treats adjacent commas as one and drops empty parts, e.g. "a,,b" gives
		// ["a", "b"]; copying into an ArrayList makes the result changeable in size.
		return new ArrayList<>(Arrays.asList(StringUtils.split(exchangeSharedCalendars, ",")));
	}

	public void setExchangeSharedCalendars(String exchangeSharedCalendars) {
		this.exchangeSharedCalendars = exchangeSharedCalendars;
	}

	@Override
	public String toString() {
		// Returns null for an account without a name.
		return name;
	}

	/**
	 * The kinds of mail accounts.
	 */
	public enum MailAccountType {
		/**
		 * The constructor arguments are label, server type for the XML configuration and default
		 * port. 993 and 995 are the usual ports of IMAP and POP3 over TLS, and 443 that of HTTPS;
		 * GOOGLE and EXCHANGE have an empty XML type.
		 */
		GOOGLE("Google", "", 993),
		GOOGLE_IMAP("Google", "imap", 993),
		IMAP("IMAP", "imap", 993),
		POP3("POP3", "pop3", 995),
		EXCHANGE("Exchange", "", 443);

		private final String label;
		private final String xmlMailAccountType;
		private final int defaultPort;

		MailAccountType(String label, String xmlMailAccountType, int defaultPort) {
			this.label = label;
			this.xmlMailAccountType = xmlMailAccountType;
			this.defaultPort = defaultPort;
		}

		/**
		 * @return the type an account set up with this type gets
		 */
		public MailAccountType getAccountType() {
			// Each constant maps to itself.
			return this;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * @return the server type as named in the client configuration XML files (Thunderbird autoconfig)
		 */
		public String getXmlMailAccountType() {
			return xmlMailAccountType;
		}

		public int getDefaultPort() {
			return defaultPort;
		}
	}
	/**
	 * Makes sure that an OAuth 2 access token is available: unless it is still valid (and no new one is asked for),
	 * gets a new one with the refresh token from Google (Gmail) or Microsoft (Exchange) and stores it.
	 */
	@Override
	public void authenticateOAuth2(app.content.UiUtils uiUtils, boolean forceNew) {
		// Refreshes unless no new token is forced and a token with a known expiry is still valid;
		// a missing token or expiry leads to a refresh.
		if (!forceNew && oauth2accesstoken != null && oauth2expireson != null && new Date().before(oauth2expireson)) {
			return;
		}
		com.prilelia.desktop.network.OAuthToken token;
		try {
			// The first argument is true for both GOOGLE and GOOGLE_IMAP, and false for IMAP, POP3
			// and EXCHANGE.
			token = com.prilelia.desktop.network.OAuth2Client.refreshAccessToken(accountType == MailAccountType.GOOGLE || accountType == MailAccountType.GOOGLE_IMAP, oauth2refreshtoken, oauth2keyversion);
		} catch (java.io.IOException e) {
			// Only the IOException is wrapped, as unchecked; no token field has changed when it is
			// thrown.
			throw new java.io.UncheckedIOException(e);
		}
		oauth2accesstoken = token.accessToken;
		// Fields missing from the response keep their stored values.
		if (token.refreshToken != null) {
			oauth2refreshtoken = token.refreshToken;
		}
		if (token.tokenType != null) {
			oauth2tokentype = token.tokenType;
		}
		// Ten seconds are taken off expiresIn so the token counts as expired slightly early, e.g.
		// 1800 gives an expiry 1790 seconds from now.
		oauth2expireson = new Date(System.currentTimeMillis() + (token.expiresIn - 10) * 1000L);
		// Stores the whole account, including any other field changed in memory since the last
		// save.
		com.prilelia.desktop.persistency.Database.getInstance().save(this);
	}
}
