package com.prilelia.desktop.model.db;

import com.prilelia.desktop.controller.EvernoteManager;
import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions;
import com.prilelia.desktop.model.AccountCleanupUtils;
import com.prilelia.desktop.model.db.Account.AccountType;
import com.prilelia.desktop.model.db.TasksAccount.TasksAccountSubType;
import com.prilelia.desktop.model.db.TasksAccount.TasksAccountType;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.network.OAuthToken;
import com.prilelia.desktop.network.WebcalImporter;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.ObservableEntityList;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import app.content.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.transformation.FilteredList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Account manager singleton.
 */
public final class AccountManager {

	/**
	 * The account manager instance.
	 */
	private static AccountManager instance = null;

	/**
	 * All known accounts.
	 */
	public ObservableEntityList<Account> accounts;

	/**
	 * A translation bundle.
	 */
	ResourceBundle resourceBundle;

	/**
	 * @param bundle a translation bundle
	 */
	private AccountManager(ResourceBundle bundle) {
		super();
		this.resourceBundle = bundle;
	}

	/**
	 * @param bundle a translation bundle
	 * @return the account manager instance
	 */
	public static synchronized AccountManager getInstance(ResourceBundle bundle) {

		// Built once, on the first call; later calls ignore the bundle and return the instance
		// made with the first one. The method is synchronized, so only one caller loads the
		// accounts.
		if (instance == null) {
			instance = new AccountManager(bundle);

			ObservableEntityList<Account> list = new ObservableEntityList<>();
			// The "1=1" condition selects every account row.
			list.addAll(Database.getInstance().selectWhere(Account.class, "1=1", null));
			instance.accounts = list;

			// Remove duplicate special calendar accounts
			boolean foundOne = false;
			// Only the first SPECIAL_CALENDAR account in list order is kept. Later ones are
			// collected first and removed after the loop, so the list is not changed while it is
			// being iterated.
			List<Account> accountsToDelete = new ArrayList<>();
			for (Account account : instance.accounts) {
				if (account.getAccountType() == AccountType.SPECIAL_CALENDAR) {
					if (foundOne) {
						accountsToDelete.add(account);
					}
					// This is set after the check, so the first match is never added for deletion.
					foundOne = true;
				}
			}
			for (Account accountToDelete : accountsToDelete) {
				// Each duplicate's data is cleared before it leaves the in-memory list.
				AccountCleanupUtils.clearAccountData(accountToDelete, instance.resourceBundle);
			}
			instance.accounts.removeAll(accountsToDelete);
			// A single commit covers all the deletions. It also runs when there was nothing to
			// delete.
			DialogUtils.commit();
		}

		return instance;
	}

	/**
	 * @return the account representing subscribed Macintosh calendars
	 */
	@Nullable
	public final Account getMacCalendarAccount() {
		// Returns any MAC_CALENDAR account, or null when there is none.
		Optional<Account> result = this.accounts.stream().filter(e -> {
			if (e.getAccountType() == AccountType.MAC_CALENDAR) {
				return true;
			}
			return false;
		}).findAny();
		if (result.isPresent()) {
			return result.get();
		} else {
			return null;
		}
	}

	/**
	 * @return the account with the given primary key, or null
	 */
	public final Account getAccount(int pk) {
		// Locks the list itself, so callers that lock the same list do not change it during this
		// lookup. Returns the first account with a matching key, or null.
		synchronized (this.accounts) {
			for (Account account : this.accounts) {
				if (account.getPk() == pk) {
					return account;
				}
			}
		}
		return null;
	}

	/**
	 * @param account a new account
	 */
	public final void addAccount(final Account account) {
		// The row is saved on the calling thread. The list change is queued to the FX thread, so
		// the list can lag behind the database for a moment.
		Database.getInstance().save(account);

		DialogUtils.runOnFxThread(() -> {
			// Adding an account that is already listed only sends an update notification, so the
			// list never gets a duplicate entry.
			if (!accounts.contains(account)) {
				accounts.add(account);
			} else {
				accounts.notifyUpdated(account);
			}
		});
	}

	/**
	 * @param account an account to delete
	 * @param dataManager the calendar data manager
	 */
	public final void removeAccount(Account account, CalendarDataManager dataManager) {
		// Data is cleared first. The Evernote notebook reload and the data manager refresh run
		// only after the account has left the list.
		AccountCleanupUtils.clearAccountData(account, resourceBundle);

		// Unlike addAccount, this changes the list on the calling thread.
		this.accounts.remove(account);
		if (account.getAccountType() == Account.AccountType.EVERNOTE) {
			EvernoteManager.getInstance().reloadNotebooks();
		}

		dataManager.refresh();
	}

	/**
	 * @param exchangeAccount Exchange account user name
	 * @param password Exchange account password
	 * @param exchangeServer Exchange server URL
 	* @param layoutContext the current layout context
	 */
	public static void addExchangeAccount(@NotNull String exchangeAccount, @NotNull String password, @NotNull String exchangeServer,
                                          @NotNull LayoutContext layoutContext) {
		Account account = new Account();
		account.setName("Exchange: " + exchangeAccount.trim());
		account.setAccountType(AccountType.EXCHANGE_EWS_CALENDAR);
		account.setUsername(exchangeAccount);
		account.setPassword(new UiUtils<String>(), password);
		account.setUrl(exchangeServer);
		account.setVisible(true);

		AccountManager.getInstance(layoutContext.bundle).addAccount(account);
	}

	/**
	 * Stores the tokens in the data source.
	 *
	 * @param exchangeAccount Exchange account user name
	 * @param oAuthResponse the tokens
	 * @param layoutContext the current context
	 */
	public static void addOffice365Account(@NotNull String exchangeAccount, @NotNull OAuthToken oAuthResponse,
                                           @NotNull LayoutContext layoutContext) {
		Account account = new Account();
		account.setName("Office 365: " + exchangeAccount.trim());
		account.setAccountType(AccountType.EXCHANGE_EWS_CALENDAR);
		account.setUsername(exchangeAccount);
		account.setOauth2accesstoken(oAuthResponse.accessToken, new UiUtils<>());
		account.setOauth2refreshtoken(oAuthResponse.refreshToken, new UiUtils<>());
		// Expiry is set 10 seconds before the server's value, so the token is renewed early. For
		// example, expiresIn 3600 gives now plus 3,590,000 ms. The 1000L keeps the multiplication
		// in long arithmetic.
		account.setOauth2expireson(new Date(new Date().getTime() + (oAuthResponse.expiresIn - 10) * 1000L));
		account.setOauth2tokentype(oAuthResponse.tokenType);
		account.setVisible(true);

		AccountManager.getInstance(layoutContext.bundle).addAccount(account);
	}

	/**
	 * Same as addOffice365Account, but with the Graph API calendar type and its own name prefix.
	 */
	public static void addOffice365GraphAccount(@NotNull String exchangeAccount, @NotNull OAuthToken oAuthResponse,
												@NotNull LayoutContext layoutContext) {
		Account account = new Account();
		account.setName("Office 365 (Graph API): " + exchangeAccount.trim());
		account.setAccountType(AccountType.EXCHANGE_GRAPHAPI_CALENDAR);
		account.setUsername(exchangeAccount);
		account.setOauth2accesstoken(oAuthResponse.accessToken, new UiUtils<>());
		account.setOauth2refreshtoken(oAuthResponse.refreshToken, new UiUtils<>());
		account.setOauth2expireson(new Date(new Date().getTime() + (oAuthResponse.expiresIn - 10) * 1000L));
		account.setOauth2tokentype(oAuthResponse.tokenType);
		account.setVisible(true);

		AccountManager.getInstance(layoutContext.bundle).addAccount(account);
	}

	/**
	 * @param name user name
	 * @param password password
	 * @param server server URL
	 * @param calDAVDepth recursion depth
	 * @param ignoreSslHost true iff SSL host problem should be ignored
	 * @param layoutContext the current layout context
	 * @param accountOptions options for this account type
	 */
	public static void addCalDAVAccount(String name, String password, String server, int calDAVDepth,
										boolean ignoreSslHost, LayoutContext layoutContext, @Nullable AccountOptions accountOptions) {
		Account account = new Account();
		String displayName = "CalDAV";
		// A display name from the options replaces the default prefix. Only the label uses the
		// trimmed name; the username is stored as given.
		if (accountOptions != null) {
			displayName = accountOptions.getDisplayName();
		}
		account.setName(displayName  + ": " + name.trim());
		account.setAccountType(AccountType.CALDAV_CALENDAR);
		account.setUsername(name);
		account.setPassword(new UiUtils<String>(), password);
		account.setUrl(server);
		account.setIgnoreSSLHostProblems(ignoreSslHost);
		account.setCalDAVDepth(calDAVDepth);
		account.setVisible(true);
		// CalDAV accounts are left out of getSyncContactAccounts; CardDAV accounts below are
		// included.
		account.setSyncContacts(false);

		AccountManager.getInstance(layoutContext.bundle).addAccount(account);
    }

	/**
	 * @param name user name
	 * @param password password
	 * @param server server URL
	 * @param calDAVDepth recursion depth
	 * @param ignoreSslHost true iff SSL host problem should be ignored
	 * @param layoutContext the current layout context
	 */
	public static void addCardDAVAccount(String name, String password, String server, int calDAVDepth,
										boolean ignoreSslHost, LayoutContext layoutContext, @Nullable AccountOptions accountOptions) {
		Account account = new Account();
		String displayName = "CardDAV";
		if (accountOptions != null) {
			displayName = accountOptions.getDisplayName();
		}
		account.setName(displayName  + ": " + name.trim());
		account.setAccountType(AccountType.CARDDAV_CALENDAR);
		account.setUsername(name);
		account.setPassword(new UiUtils<String>(), password);
		account.setUrl(server);
		account.setIgnoreSSLHostProblems(ignoreSslHost);
		// CardDAV accounts keep their depth in the CalDAV depth field.
		account.setCalDAVDepth(calDAVDepth);
		account.setVisible(true);
		account.setSyncContacts(true);

		AccountManager.getInstance(layoutContext.bundle).addAccount(account);
	}

	/**
	 * @param exchangeAccount Exchange user name
	 * @param password Exchange password
	 * @param exchangeServer Exchange server URL
	 * @param layoutContext the current layout context
	 */
	public static void addTasksExchangeAccount(String exchangeAccount, String password, String exchangeServer,
									   LayoutContext layoutContext) {
		TasksAccount account = new TasksAccount();
		account.setName("Exchange: " + exchangeAccount.trim());
		account.setAccountType(TasksAccountType.EXCHANGE);
		account.setUsername(exchangeAccount);
		account.setPassword(new UiUtils<String>(), password);
		account.setUrl(exchangeServer);
		account.setVisible(true);

		// Tasks accounts go to the network service's account list, not to this manager's accounts.
		layoutContext.database.getNetworkService().getAccounts().add(account);
	}

	/**
	 * Adds an Exchange account in the data source.
	 *
	 * @param exchangeAccount the name of the Exchange account
	 * @param oAuthResponse the tokens
	 * @param layoutContext the current context
	 * @param editAccount an account to edit
	 */
	public static void addOffice365TasksAccount(String exchangeAccount, OAuthToken oAuthResponse, LayoutContext layoutContext, TasksAccount editAccount) {
		// When editAccount is given, it is updated in place and not added again. When it is null,
		// a new account is created and added.
		TasksAccount account = editAccount;
		if (editAccount == null) {
			account = new TasksAccount();
		}
		account.setName("Office 365: " + exchangeAccount.trim());
		account.setAccountType(TasksAccountType.EXCHANGE);
		account.setUsername(exchangeAccount);
		account.setOauth2accesstoken(oAuthResponse.accessToken, new UiUtils<String>());
		account.setOauth2refreshtoken(oAuthResponse.refreshToken, new UiUtils<String>());
		account.setOauth2expireson(new Date(new Date().getTime() + (oAuthResponse.expiresIn - 10) * 1000L));
		account.setOauth2tokentype(oAuthResponse.tokenType);
		account.setVisible(true);

		if (editAccount == null) {
			layoutContext.database.getNetworkService().getAccounts().add(account);
		}
	}

	/**
	 * Adds a Microsoft Graph account.
	 *
	 * @param exchangeAccount the account name
	 * @param oAuthResponse the OAuth response
	 * @param layoutContext the current context
	 * @param editAccount an account to edit
	 */
	public static void addGraphApiTasksAccount(String exchangeAccount, OAuthToken oAuthResponse, LayoutContext layoutContext, TasksAccount editAccount) {
		TasksAccount account = editAccount;
		if (editAccount == null) {
			account = new TasksAccount();
		}
		// Same token handling as addOffice365TasksAccount, including the 10-second early expiry,
		// but with the Graph API type.
		account.setName("GraphAPI Office 365: " + exchangeAccount.trim());
		account.setAccountType(TasksAccountType.EXCHANGE_GRAPH_API);
		account.setUsername(exchangeAccount);
		account.setOauth2accesstoken(oAuthResponse.accessToken, new UiUtils<String>());
		account.setOauth2refreshtoken(oAuthResponse.refreshToken, new UiUtils<String>());
		account.setOauth2expireson(new Date(new Date().getTime() + (oAuthResponse.expiresIn - 10) * 1000L));
		account.setOauth2tokentype(oAuthResponse.tokenType);
		account.setVisible(true);

		if (editAccount == null) {
			layoutContext.database.getNetworkService().getAccounts().add(account);
		}
    }

	/**
	 * @param name name of tasks account
	 * @param password password for tasks account
	 * @param server URL for tasks account
	 * @param depth recursion depth for tasks account
	 * @param layoutContext the current layout context
	 * @param ignoreSslHost ignore SSL host problem
	 * @param options options
	 */
	public static void addCalDAVTasksAccount(String name, String password, String server, int depth, LayoutContext layoutContext, boolean ignoreSslHost, AccountOptions options) {
		TasksAccount account = new TasksAccount();
		// Unlike addCalDAVAccount, options must not be null here. Options that are not listed
		// below get subtype NONE.
		account.setName(options.getDisplayName() + ": " + name.trim());
		account.setAccountType(TasksAccountType.CALDAV);
		//noinspection EnhancedSwitchMigration
		switch (options) {
			case FRUUX:
				account.setAccountSubType(TasksAccountSubType.FRUUX);
				break;
			case OWNCLOUD:
				account.setAccountSubType(TasksAccountSubType.OWNCLOUD);
				break;
			case YAHOO:
				account.setAccountSubType(TasksAccountSubType.YAHOO);
				break;
			case ICLOUD:
				account.setAccountSubType(TasksAccountSubType.ICLOUD);
				break;
			default:
				account.setAccountSubType(TasksAccountSubType.NONE);
				break;
		}
		account.setUsername(name);
		account.setPassword(new UiUtils<String>(), password);
		account.setIgnoreSSLHostProblems(ignoreSslHost);
		account.setUrl(server);
		account.setVisible(true);
		account.setCalDAVDepth(depth);

		layoutContext.database.getNetworkService().getAccounts().add(account);
    }

	/**
	 * @param name name of mail account
	 * @param password mail account password
	 * @param host mail account host
	 * @param context the model
	 */
	public static void addMailExchangeAccount(String name, String password, String host, LayoutContext context) {
		MailAccount account = new MailAccount();
		// One value serves as display name, username and email address.
		account.setName(name);
		account.setAccountType(MailAccount.MailAccountType.EXCHANGE);
		account.setUsername(name);
		account.setEmailaddress(name);
		account.setPassword(new UiUtils<String>(), password);
		account.setImapHost(host);

		// Mail accounts are saved through the mail storage, not this manager. The refresh after
		// saving updates the view.
		MailManager.getInstance().mailStorage.accountStore.save(account);
		context.actions.refresh();
	}

	/**
	 * @param calendarname name of ICS calendar
	 * @param url webcal URL
	 * @param emailaddress email address (if already known)
	 * @param context the model
	 */
	public static void subscribeIcsCalendar(String calendarname, String emailaddress, String url, LayoutContext context) {
		// Subscribes with automatic sync, using new Account and Calendar objects.
		WebcalImporter.INSTANCE.importWebcal(url, calendarname, emailaddress, url, Calendar.SubscribeICSSyncInterval.AUTOSYNC, context.database, new Account(), new Calendar(), context.bundle);
    }

	/**
	 * @return the accounts that are to be synced with contacts
	 */
	public final Collection<Account> getSyncContactAccounts() {
		// A live filtered view over accounts, not a copy, so later changes to the list show up in
		// it.
		return new FilteredList<>(this.accounts, account -> account.isSyncContacts());
	}

	/**
	 * Reloads the accounts from the database.
	 */
	public final void reset() {
		// Replaces the contents in place, so observers and filtered views stay attached. The
		// duplicate special calendar cleanup is not repeated here.
		this.accounts.setAll(Database.getInstance().selectWhere(Account.class, "1=1", null));
	}
}
