/*
 * Persists a tasks account: its type and CalDAV sub-type, credentials, server settings and OAuth 2
 * token state. initTasksManager picks the sync class that suits the type and keeps it in a field
 * that is not stored, so after a load get_tasksManager returns null until it is called again.
 * authenticateOAuth2 refreshes the token fields through OAuth2Client when needed and saves the
 * account. The nested enum gives each type its due-time, subtask and upload-after-save flags.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * A tasks account.
 */
@Entity
public class TasksAccount implements PrimaryKeyed, com.prilelia.common.account.OAuth2Provider {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk; }

	private String name;
	private TasksAccountType accountType;
	@Transient
	private transient com.prilelia.desktop.persistency.tasks.TasksSyncService _tasksManager;
	private TasksAccountSubType accountSubType;
	private String username;
	/**
	 * Password, URL and both tokens get a 32000-character column, unlike the default-length
	 * strings.
	 */
	@Column(length = 32000)
	private String password;
	@Column(length = 32000)
	private String url;
	/**
	 * New accounts start visible; loading a stored account replaces this default with the stored
	 * value.
	 */
	private boolean visible = true;
	private boolean ignoreSSLHostProblems;
	private int calDAVDepth;
	@Column(length = 32000)
	private String oauth2accesstoken;
	@Column(length = 32000)
	private String oauth2refreshtoken;
	private Date oauth2expireson;
	private String oauth2tokentype;
	private int oauth2keyversion;

	public TasksAccount() {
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
	public String getDisplayName(ConvertTranslations translations) {
		// A blank name, including one of only whitespace, falls back to the user name, which may
		// itself be null.
		return StringUtils.isBlank(name) ? username : name;
	}

	public TasksAccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(TasksAccountType accountType) {
		this.accountType = accountType;
	}

	public TasksAccountSubType getAccountSubType() {
		return accountSubType;
	}

	public void setAccountSubType(TasksAccountSubType accountSubType) {
		this.accountSubType = accountSubType;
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

	/**
	 * @return the manager that loads and syncs the task lists of this account; null until {@link #initTasksManager}
	 */
	public com.prilelia.desktop.persistency.tasks.TasksSyncService get_tasksManager() {
		return _tasksManager;
	}

	/**
	 * Creates the manager of the task lists that suits the account's type.
	 *
	 * @throws UnsatisfiedLinkError for the macOS reminders, which need the native library of macOS
	 */
	public void initTasksManager(com.prilelia.desktop.network.TaskSyncManager listener, app.content.UiUtils uiUtils,
			com.prilelia.desktop.persistency.CalendarDataManager dataManager, com.prilelia.desktop.view.modularlayout.LayoutContext layoutContext) {
		// Switching on a null type throws NullPointerException, so the type must be set first.
		// Each call replaces any previous manager.
		switch (accountType) {
			case GOOGLE_TASKS_NEW:
				_tasksManager = new com.prilelia.desktop.network.GoogleTasksManager(listener, false, this);
				break;
			case LOCAL:
			case LOCAL_SYNC:
				// LOCAL and LOCAL_SYNC use the same class as GOOGLE_TASKS_NEW, but with the second
				// argument true instead of false.
				_tasksManager = new com.prilelia.desktop.network.GoogleTasksManager(listener, true, this);
				break;
			case TOODLEDO:
				_tasksManager = new com.prilelia.desktop.persistency.tasks.ToodledoTasksSynchronizer(listener, this, uiUtils, dataManager);
				break;
			case CALDAV:
				_tasksManager = new com.prilelia.desktop.persistency.tasks.CalDavTaskSync(listener, this, uiUtils, dataManager);
				break;
			case EXCHANGE:
				_tasksManager = new com.prilelia.common.exchange.ExchangeTasksSync2(listener, this, uiUtils, dataManager);
				break;
			case EXCHANGE_GRAPH_API:
				// The Graph API variant is built without the data manager that the other server
				// syncs receive.
				_tasksManager = new com.prilelia.common.exchange.ExchangeTasksSync(listener, this, uiUtils);
				break;
			case MACOS:
				// Leaves any earlier manager in place, since the field is not touched before the
				// throw.
				throw new UnsatisfiedLinkError("The macOS reminders need the native library of macOS");
		}
	}

	/**
	 * @return whether local changes are uploaded to a server
	 */
	public boolean isSupportsUpload() {
		// LOCAL_SYNC counts as uploading; only LOCAL, MACOS and a missing type return false, so
		// e.g. a CALDAV account returns true.
		return accountType != null && accountType != TasksAccountType.LOCAL && accountType != TasksAccountType.MACOS;
	}

	@Override
	public String toString() {
		return StringUtils.isBlank(name) ? username : name;
	}

	/**
	 * The kinds of tasks accounts.
	 */
	public enum TasksAccountType {
		/**
		 * The flags are, in order, due time, subtasks and upload after save; e.g. LOCAL(true,
		 * true, false) keeps due times and subtasks but uploads nothing after a save.
		 */
		GOOGLE_TASKS_NEW(false, true, true),
		LOCAL(true, true, false),
		LOCAL_SYNC(true, true, true),
		TOODLEDO(true, false, true),
		CALDAV(true, true, true),
		MACOS(true, false, false),
		EXCHANGE(false, false, true),
		EXCHANGE_GRAPH_API(false, false, true);

		private final boolean supportsDueTime;
		private final boolean supportsSubTasks;
		private final boolean needsToRunUploadAfterSave;

		TasksAccountType(boolean supportsDueTime, boolean supportsSubTasks, boolean needsToRunUploadAfterSave) {
			this.supportsDueTime = supportsDueTime;
			this.supportsSubTasks = supportsSubTasks;
			this.needsToRunUploadAfterSave = needsToRunUploadAfterSave;
		}

		public boolean isSupportsDueTime() {
			return supportsDueTime;
		}

		public boolean isSupportsSubTasks() {
			return supportsSubTasks;
		}

		/**
		 * @return whether changed tasks are uploaded right after they were saved
		 */
		public boolean isNeedsToRunUploadAfterSave() {
			return needsToRunUploadAfterSave;
		}
	}

	/**
	 * The CalDAV servers that need special handling.
	 */
	public enum TasksAccountSubType {
		NONE, OWNCLOUD, YAHOO, FRUUX, ICLOUD
	}

	/**
	 * Makes sure that an OAuth 2 access token is available: unless it is still valid (and no new one is asked for),
	 * gets a new one with the refresh token from Google (Google Tasks) or Microsoft (Exchange) and stores it.
	 */
	@Override
	public void authenticateOAuth2(app.content.UiUtils uiUtils, boolean forceNew) {
		// Returns early only when no new token is forced and a token with a known expiry is still
		// ahead of the current time; a missing token or expiry always leads to a refresh.
		if (!forceNew && oauth2accesstoken != null && oauth2expireson != null && new Date().before(oauth2expireson)) {
			return;
		}
		com.prilelia.desktop.network.OAuthToken token;
		try {
			// The first argument is true only for GOOGLE_TASKS_NEW; every other type refreshes
			// through the other provider, with the stored refresh token and key version.
			token = com.prilelia.desktop.network.OAuth2Client.refreshAccessToken(accountType == TasksAccountType.GOOGLE_TASKS_NEW, oauth2refreshtoken, oauth2keyversion);
		} catch (java.io.IOException e) {
			// Rethrown unchecked so the method needs no IOException in its signature; when this
			// happens, no token field has been changed yet.
			throw new java.io.UncheckedIOException(e);
		}
		oauth2accesstoken = token.accessToken;
		// A response without a new refresh token or token type keeps the stored ones.
		if (token.refreshToken != null) {
			oauth2refreshtoken = token.refreshToken;
		}
		if (token.tokenType != null) {
			oauth2tokentype = token.tokenType;
		}
		// expiresIn is in seconds, as the multiplication to milliseconds shows. Ten seconds are
		// taken off so the token is renewed just before it runs out, e.g. 3600 gives an expiry
		// 3590 seconds from now.
		oauth2expireson = new Date(System.currentTimeMillis() + (token.expiresIn - 10) * 1000L);
		// Saving the whole account lets the new token outlive a restart; the fields above are
		// already set even if the save fails.
		com.prilelia.desktop.persistency.Database.getInstance().save(this);
	}
}
