/*
 * Stores one account as a JPA entity: its settings, credentials, OAuth 2 token state and sync
 * markers, each behind a getter and setter. The capability checks derive their answers from the
 * account type or, for Google scopes, from substrings of the granted scope text.
 * authenticateOAuth2 renews the access token through OAuth2Client with the stored refresh token
 * and then saves the whole entity through the Database instance, so the token fields are persisted
 * together.
 */
package com.prilelia.desktop.model.db;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.apache.commons.lang.StringUtils;

/**
 * A calendar (and contacts) account.
 */
@Entity
public class Account implements PrimaryKeyed, com.prilelia.common.account.OAuth2Provider {

	/**
	 * Assigned by the database on insert; an account not stored yet keeps the Java default 0.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk; }

	private String name;
	private AccountType accountType;
	private String username;
	/**
	 * Tokens, URLs and scope text get columns of length 32000 so that long values fit.
	 */
	@Column(length = 32000)
	private String password;
	@Column(length = 32000)
	private String url;
	/**
	 * New accounts start visible; every other flag starts false and every number 0.
	 */
	private boolean visible = true;
	private boolean syncContacts;
	private boolean ignoreSSLHostProblems;
	private int calDAVDepth;
	@Column(length = 32000)
	private String oauth2accesstoken;
	@Column(length = 32000)
	private String oauth2refreshtoken;
	private Date oauth2expireson;
	private String oauth2tokentype;
	private int oauth2keyversion;
	private Date oauth2LastColorSyncDate;
	@Column(length = 32000)
	private String scope;
	private String userEmail;
	private String evernoteShardId;
	private int evernoteUserId;
	private Date lastSuccessfulSync;
	private Date lastSuccessfulContactsSync;
	@Column(length = 32000)
	private String contactsSyncToken;
	@Column(length = 32000)
	private String exchangeSharedCalendars;

	public Account() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name of the account, or the user name if it has none
	 */
	public String getDisplayName() {
		// Blank means null, empty or only whitespace; then the user name is used, which may itself
		// be null, and toString passes that on.
		return StringUtils.isBlank(name) ? username : name;
	}

	public AccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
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

	/**
	 * @param access the caller's access to the stored credentials
	 * @param password the new password
	 */
	public void setPassword(Object access, String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isSyncContacts() {
		return syncContacts;
	}

	public void setSyncContacts(boolean syncContacts) {
		this.syncContacts = syncContacts;
	}

	public boolean isIgnoreSSLHostProblems() {
		return ignoreSSLHostProblems;
	}

	public void setIgnoreSSLHostProblems(boolean ignoreSSLHostProblems) {
		this.ignoreSSLHostProblems = ignoreSSLHostProblems;
	}

	public int getCalDAVDepth() {
		return calDAVDepth;
	}

	public void setCalDAVDepth(int calDAVDepth) {
		this.calDAVDepth = calDAVDepth;
	}

	/**
	 * @param access the caller's access to the stored credentials
	 * @return the OAuth 2 access token
	 */
	public String getOauth2accesstoken(app.content.UiUtils access) {
		return oauth2accesstoken;
	}

	public void setOauth2accesstoken(String oauth2accesstoken, Object access) {
		this.oauth2accesstoken = oauth2accesstoken;
	}

	/**
	 * @param access the caller's access to the stored credentials
	 * @return the OAuth 2 refresh token
	 */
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

	public Date getOauth2LastColorSyncDate() {
		return oauth2LastColorSyncDate;
	}

	public void setOauth2LastColorSyncDate(Date oauth2LastColorSyncDate) {
		this.oauth2LastColorSyncDate = oauth2LastColorSyncDate;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	private boolean hasScope(String part) {
		// A plain substring test on the whole scope text, which may name several scopes; a null
		// scope matches nothing. So "/auth/calendar" also matches any longer scope name that
		// contains it.
		return scope != null && scope.contains(part);
	}

	public boolean _isHasCalendarsScope() {
		return hasScope("/auth/calendar");
	}

	public boolean _isHasTasksScope() {
		return hasScope("/auth/tasks");
	}

	public boolean _isHasContactsScope() {
		return hasScope("/auth/contacts");
	}

	public boolean _isHasMailScope() {
		// Unlike the other checks, this one looks for a host name rather than an /auth/ path.
		return hasScope("mail.google.com");
	}

	public boolean _isHasDriveScope() {
		return hasScope("/auth/drive");
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getEvernoteShardId() {
		return evernoteShardId;
	}

	public void setEvernoteShardId(String evernoteShardId) {
		this.evernoteShardId = evernoteShardId;
	}

	public int getEvernoteUserId() {
		return evernoteUserId;
	}

	public void setEvernoteUserId(int evernoteUserId) {
		this.evernoteUserId = evernoteUserId;
	}

	public Date getLastSuccessfulSync() {
		return lastSuccessfulSync;
	}

	public void setLastSuccessfulSync(Date lastSuccessfulSync) {
		this.lastSuccessfulSync = lastSuccessfulSync;
	}

	public Date getLastSuccessfulContactsSync() {
		return lastSuccessfulContactsSync;
	}

	public void setLastSuccessfulContactsSync(Date lastSuccessfulContactsSync) {
		this.lastSuccessfulContactsSync = lastSuccessfulContactsSync;
	}

	public String getContactsSyncToken() {
		return contactsSyncToken;
	}

	public void setContactsSyncToken(String contactsSyncToken) {
		this.contactsSyncToken = contactsSyncToken;
	}

	public String getExchangeSharedCalendars() {
		return exchangeSharedCalendars;
	}

	public void setExchangeSharedCalendars(String exchangeSharedCalendars) {
		this.exchangeSharedCalendars = exchangeSharedCalendars;
	}

	/**
	 * @return whether contacts of this account can be edited and written back
	 */
	public boolean isSupportsEditingContacts() {
		// Six account types qualify; a null type matches none of them and gives false.
		return accountType == AccountType.GOOGLE_CALENDAR || accountType == AccountType.CARDDAV_CALENDAR
				|| accountType == AccountType.EXCHANGE_EWS_CALENDAR || accountType == AccountType.EXCHANGE_GRAPHAPI_CALENDAR
				|| accountType == AccountType.LOCAL_CALENDAR || accountType == AccountType.LOCAL_SYNC;
	}

	/**
	 * @return whether local changes are uploaded to a server
	 */
	public boolean isSupportsUpload() {
		// True for CalDAV, CardDAV, both Exchange types, Google and LOCAL_SYNC, the types whose
		// second constructor argument is true; a null type gives false.
		return accountType != null && accountType.isDirectlySyncedCalendarsAccount();
	}

	public boolean isSupportsGoogleDrive() {
		// Needs both the Google type and a granted Drive scope; a Google account without that
		// scope gives false.
		return accountType == AccountType.GOOGLE_CALENDAR && _isHasDriveScope();
	}

	/**
	 * @return whether attachments of events are stored in the events themselves (downloaded as files)
	 */
	public boolean isSavesAttachmentsInEvents() {
		// Only the two Exchange types and CalDAV; every other type, and null, gives false.
		return accountType == AccountType.EXCHANGE_EWS_CALENDAR || accountType == AccountType.EXCHANGE_GRAPHAPI_CALENDAR
				|| accountType == AccountType.CALDAV_CALENDAR;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	/**
	 * The kinds of accounts.
	 */
	public enum AccountType {
		/**
		 * The flags follow the constructor order: directly synced, supports adding calendars,
		 * included in the local search. CARDDAV_CALENDAR, for example, is synced but allows no new
		 * calendars and is left out of the search.
		 */
		ANDROID_CALENDAR("accounttypeandroid", false, false, false),
		CALDAV_CALENDAR("accounttypecaldav", true, true, true),
		CALENDAR("accounttypecalendar", false, false, true),
		CARDDAV_CALENDAR("accounttypecarddav", true, false, false),
		EVERNOTE("evernote", false, false, false),
		EXCHANGE_EWS_CALENDAR("accounttypeexchange", true, true, true),
		EXCHANGE_GRAPHAPI_CALENDAR("accounttypeexchangegraph", true, true, true),
		GOOGLE_CALENDAR("accounttypegoogle", true, true, true),
		LOCAL_CALENDAR("localaccount", false, true, true),
		LOCAL_SYNC("localsyncaccount", true, true, true),
		MAC_CALENDAR("accounttypemac", false, false, false),
		SPECIAL_CALENDAR("accounttypespecial", false, false, false),
		TASKS("tasks", false, false, false),
		WEBCAL_CALENDAR("accounttypewebcal", false, false, true);

		private final String resName;
		private final boolean directlySyncedCalendarsAccount;
		private final boolean supportsAddingCalendars;
		private final boolean includeInLocalDBSearch;

		AccountType(String resName, boolean directlySyncedCalendarsAccount, boolean supportsAddingCalendars, boolean includeInLocalDBSearch) {
			this.resName = resName;
			this.directlySyncedCalendarsAccount = directlySyncedCalendarsAccount;
			this.supportsAddingCalendars = supportsAddingCalendars;
			this.includeInLocalDBSearch = includeInLocalDBSearch;
		}

		/**
		 * @return the bundle key of the type's name
		 */
		public String getResName() {
			return resName;
		}

		/**
		 * @return whether the calendars of such an account are synchronized with a server by the program
		 */
		public boolean isDirectlySyncedCalendarsAccount() {
			return directlySyncedCalendarsAccount;
		}

		public boolean isSupportsAddingCalendars() {
			return supportsAddingCalendars;
		}

		/**
		 * @return whether the events of such an account are found by the search in the local database
		 */
		public boolean isIncludeInLocalDBSearch() {
			return includeInLocalDBSearch;
		}
	}

	/**
	 * Makes sure that an OAuth 2 access token is available: unless it is still valid (and no new one is asked for),
	 * gets a new one with the refresh token from Google (Google accounts) or Microsoft (the others) and stores it.
	 */
	@Override
	public void authenticateOAuth2(app.content.UiUtils uiUtils, boolean forceNew) {
		// The stored token is kept only when no renewal is forced, a token and an expiry are
		// present, and the expiry is still ahead; a missing expiry always leads to a renewal.
		if (!forceNew && oauth2accesstoken != null && oauth2expireson != null && new Date().before(oauth2expireson)) {
			return;
		}
		com.prilelia.desktop.network.OAuthToken token;
		try {
			// The boolean is true only for Google accounts; the refresh token and key version
			// stored on this account are passed as they are.
			token = com.prilelia.desktop.network.OAuth2Client.refreshAccessToken(accountType == AccountType.GOOGLE_CALENDAR, oauth2refreshtoken, oauth2keyversion);
		} catch (java.io.IOException e) {
			// Wrapped because the overridden method declares no checked exceptions; when the
			// request fails, no field has been changed yet.
			throw new java.io.UncheckedIOException(e);
		}
		oauth2accesstoken = token.accessToken;
		// A response without a new refresh token keeps the old one, so later renewals still have
		// one to send.
		if (token.refreshToken != null) {
			oauth2refreshtoken = token.refreshToken;
		}
		if (token.tokenType != null) {
			oauth2tokentype = token.tokenType;
		}
		// The expiry is set 10 seconds before the server's lifetime ends: expiresIn = 3600 gives
		// now + 3590 s, so a token close to its end is renewed rather than used.
		oauth2expireson = new Date(System.currentTimeMillis() + (token.expiresIn - 10) * 1000L);
		// Saving persists the new token fields; without it, the next load of the account would
		// bring back the old token.
		com.prilelia.desktop.persistency.Database.getInstance().save(this);
	}
}
