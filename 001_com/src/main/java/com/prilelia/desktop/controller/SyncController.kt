/*
 * Synchronises calendars and notes for every configured account by sending each account, by its
 * type, to a Google, CalDAV, Exchange, Webcal or Evernote handler. The Google syncer built at
 * construction does three jobs: it holds the sync listeners, it raises start and stop
 * notifications for every kind of sync, and it is the lock that background sync threads hold, so
 * full syncs and upload-only syncs run one at a time. Exchange handlers are cached per account in
 * a shared synchronized map and reused on later syncs. Background work ends by posting a database
 * refresh and a day-change notification to the JavaFX thread, and then stopping the sync state.
 */
package com.prilelia.desktop.controller

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.ExchangeCalendarSyncManager
import com.prilelia.common.exchange.ExchangeGraphSyncer
import com.prilelia.common.exchange.ExchangeSyncCallback
import com.prilelia.common.formatting.DayEntry
import com.prilelia.common.http.HttpStatusException
import com.prilelia.desktop.controller.settings.SettingsAccountsController
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.FormControlExtensions
import com.prilelia.desktop.foundation.MailSignInException
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.WeatherEventSync
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.GoogleCalendarSync
import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.SyncMultiWindow
import com.prilelia.desktop.view.SyncProgressView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.evernote.edam.error.EDAMSystemException
import com.evernote.edam.error.EDAMUserException
import com.evernote.thrift.TException
import app.content.UiUtils
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import javafx.application.Platform
import javafx.stage.Window
import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException
import org.apache.commons.lang.StringUtils

/**
 * The context supplies the database and resource bundle, and is itself passed to several handlers
 * as their settings.
 */
class SyncController(private val programSettings: LayoutContext) {

    /**
     * Built once per controller. Besides syncing Google accounts, it is used for listener
     * registration and for notifySyncStarted/stopSync on every sync kind, and its monitor
     * serialises the background threads below.
     */
    internal val syncManager: GoogleCalendarSync = GoogleCalendarSync(programSettings.database, ConvertTranslations(), programSettings.bundle)
    /**
     * Holds one Exchange handler per account, keyed by primary key followed by username. EWS and
     * Graph lookups share this map and key format, so an account's key returns whichever handler
     * was stored first.
     */
    private val exchangeManagers = Collections.synchronizedMap(HashMap<String, com.prilelia.common.exchange.ExchangeSyncCallback>())

    init {
        // Registered during construction so the controller's own listener receives every
        // notification raised through this class.
        syncManager.addSyncListener(ControllerSyncListener(this, programSettings))
    }


    /**
     * A new CalDAV syncer is built on every call, so, unlike Exchange, no CalDAV handler is kept
     * between syncs.
     */
    private fun createCalDavManager(account: com.prilelia.desktop.model.db.Account): CalDavSyncer {
        return CalDavSyncer(account.username, account.getPassword(UiUtils<String>()), account.url, null,
                account.isIgnoreSSLHostProblems, programSettings.database, account.calDAVDepth, account)
    }

    /**
     * Returns the cached handler or creates one. Creation happens inside the lock, so two threads
     * asking for the same account get the same instance.
     */
    internal fun getExchangeEwsManager(account: com.prilelia.desktop.model.db.Account): ExchangeSyncCallback {
        synchronized(exchangeManagers) {
            // For example, pk 12 and username "ann" give the key "12ann".
            val key = "${account.pk}${account.username}"
            var exchangeManager = exchangeManagers[key]
            if (exchangeManager == null) {
                val manager = ExchangeCalendarSyncManager(programSettings.database, account, programSettings)
                exchangeManager = manager

                // The push subscription is set up on its own thread so the caller isn't blocked.
                // It starts only when a manager is first created, so once per key for this
                // controller's lifetime.
                Thread {
                    ExchangePushSubscriber(manager, ExchangeCalendarFolderListener(manager, programSettings))
                }.start()
                exchangeManagers[key] = exchangeManager
            }
            return exchangeManager
        }
    }

    /**
     * Same lookup and caching as the EWS getter, but no push subscription is started.
     */
    private fun getExchangeGraphManager(account: com.prilelia.desktop.model.db.Account): ExchangeSyncCallback {
        synchronized(exchangeManagers) {
            val key = "${account.pk}${account.username}"
            var exchangeManager = exchangeManagers[key]
            if (exchangeManager == null) {
                exchangeManager = ExchangeGraphSyncer(programSettings.database, account, programSettings)
                exchangeManagers[key] = exchangeManager
            }
            return exchangeManager
        }
    }

    /**
     * Raises the start notification on the caller's thread, then uploads local changes of visible
     * accounts on a new thread without fetching remote calendars. Webcal and Evernote accounts are
     * passed over.
     */
    fun syncUploadOnly() {
        syncManager.notifySyncStarted(SyncType.SYNC_UPLOAD_ONLY)
        Thread {
            // Holding the syncManager monitor makes this wait for any running full sync, and a
            // full sync waits for this.
            synchronized(syncManager) {
                // The same list is handed to every account's handler; whatever events it holds
                // afterwards are expanded into days for the change notification.
                val toUpload = ArrayList<Event>()
                // The account list is copied so that changes to it during the upload don't disturb
                // this iteration.
                for (account in ArrayList(AccountManager.getInstance(programSettings.bundle).accounts)) {
                    if (account.isVisible) {
                        try {
                            if (account.accountType == com.prilelia.desktop.model.db.Account.AccountType.CALDAV_CALENDAR) {
                                createCalDavManager(account).uploadChangedEvents(toUpload)
                            } else if (account.accountType == com.prilelia.desktop.model.db.Account.AccountType.EXCHANGE_EWS_CALENDAR) {
                                getExchangeEwsManager(account).onEventsFetched(programSettings, toUpload)
                            } else if (account.accountType == com.prilelia.desktop.model.db.Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR) {
                                getExchangeGraphManager(account).onEventsFetched(programSettings, toUpload)
                            } else if (account.accountType == com.prilelia.desktop.model.db.Account.AccountType.GOOGLE_CALENDAR) {
                                syncManager.uploadChangedEvents(account, toUpload)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
                // The notifications reach the UI, so they are posted to the JavaFX thread; this
                // runs only after every account has been processed.
                Platform.runLater {
                    try {
                        val entries = ArrayList<DayEntry>()
                        for (event in toUpload) {
                            // An event can cover several days, and each day becomes an entry; for
                            // example, an event from Monday to Wednesday adds three.
                            entries.addAll(DayEntry.expandEventDays(event, programSettings.database))
                        }
                        val days = entries.toTypedArray()
                        programSettings.database.notifyDaysChanged(*days)
                        syncManager.notifySyncFinished(*days)
                    } catch (e: IllegalArgumentException) {
                        programSettings.database.notifyDaysChanged()
                        syncManager.stopSync()
                    }
                }
            }

        }.start()
    }

    /**
     * Syncs a single calendar synchronously on the calling thread, between a manual-sync start
     * notification and stopSync.
     */
    fun syncCalendar(calendar: Calendar) {
        sync(SyncType.SYNC_MANUAL)
        try {
            val account = programSettings.database.getAccountOfCalendar(calendar)
            when (account.accountType) {
                com.prilelia.desktop.model.db.Account.AccountType.GOOGLE_CALENDAR ->
                    syncManager.syncCalendar(account, calendar, null, emptySet(),
                            SyncType.SYNC_MANUAL)
                com.prilelia.desktop.model.db.Account.AccountType.CALDAV_CALENDAR ->
                    createCalDavManager(account).syncCalendar(calendar, FormControlExtensions())
                com.prilelia.desktop.model.db.Account.AccountType.EXCHANGE_EWS_CALENDAR ->
                    getExchangeEwsManager(account).onCalendarsFetched(listOf(calendar))
                com.prilelia.desktop.model.db.Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR ->
                    getExchangeGraphManager(account).onCalendarsFetched(listOf(calendar))
                com.prilelia.desktop.model.db.Account.AccountType.WEBCAL_CALENDAR ->
                    com.prilelia.desktop.network.WebcalImporter.syncWebcalAccount(com.prilelia.android.ConvertTranslations(),
                            programSettings.database, account, Calendar.SubscribeICSSyncInterval.AUTOSYNC)
                else -> {
                }
            }
        } catch (e: Exception) {
            // Errors are only printed; stopSync and the refresh below still run.
            e.printStackTrace()
        }

        stopSync()
        // The refresh comes before the notification so that views redraw from reloaded data.
        programSettings.database.refresh()
        programSettings.database.notifyDaysChanged()
    }

    fun addListener(listener: SyncListener) {
        syncManager.addSyncListener(listener)
    }

    fun removeListener(listener: SyncListener) {
        syncManager.removeSyncListener(listener)
    }

    /** Shows the data changed after a sync (e.g. moved floating events) in the views. */
    fun refreshAfterSync() {
        Platform.runLater {
            programSettings.database.refresh()
            programSettings.database.notifyDaysChanged()
        }
    }

    /**
     * Starts a full sync of all visible accounts on a background thread, with a progress view
     * attached to the given window. If showErrors is true, sign-in failures open the account
     * editor over the given window. A non-null runWhenFinished runs on the JavaFX thread at the
     * end.
     */
    fun syncAllWithProgress(showErrors: Boolean, syncType: SyncType, runWhenFinished: Runnable?, view: SyncMultiWindow, window: Window) {

        val syncProgressView = SyncProgressView(syncManager, programSettings.bundle, view, programSettings)
        view.addSyncProgressView(syncProgressView)
        syncManager.notifySyncStarted(syncType)
        Thread {
            synchronized(syncManager) {
                // Weather events are synced before any account.
                WeatherEventSync.syncWeatherEvents(programSettings.bundle, programSettings.database, true)
                for (account in ArrayList(AccountManager.getInstance(programSettings.bundle).accounts)) {
                    if (account.isVisible) {
                        if (account.accountType == com.prilelia.desktop.model.db.Account.AccountType.GOOGLE_CALENDAR) {
                            // Timed syncs skip Google accounts until the "lastgsync" timestamp
                            // says a sync is due; every other sync type always proceeds.
                            if (syncType == SyncType.SYNC_TIMED && !Utils.isDueForSync("lastgsync", true)) {
                                continue
                            }
                            // The timestamp is written before the token check, so it advances even
                            // when the account is then skipped for having no token.
                            PropertyUtils.setDateProperty("lastgsync", Date())
                            // An account with an empty OAuth access token is skipped without any
                            // message.
                            if (StringUtils.isEmpty(account.getOauth2accesstoken(UiUtils<String>()))) {
                                continue
                            }
                            try {
                                syncManager.syncAccount(account, null, syncType)
                            } catch (e: MailSignInException) {
                                if (showErrors) {
                                    DialogUtils.runOnFxThread { SettingsAccountsController.onEditAccount(account, null, programSettings, window) }
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        } else if (account.accountType == com.prilelia.desktop.model.db.Account.AccountType.EVERNOTE && syncType != SyncType.SYNC_PUSH) {
                            try {
                                EvernoteManager.getInstance().syncNotes(programSettings.database, account, programSettings.bundle)
                            } catch (e: MailSignInException) {
                                // Each of the four Evernote failure kinds is printed and, when
                                // showErrors is true, leads to the account editor.
                                e.printStackTrace()
                                if (showErrors) {
                                    DialogUtils.runOnFxThread { SettingsAccountsController.onEditAccount(account, null, programSettings, window) }
                                }
                            } catch (e: TException) {
                                e.printStackTrace()
                                if (showErrors) {
                                    DialogUtils.runOnFxThread { SettingsAccountsController.onEditAccount(account, null, programSettings, window) }
                                }
                            } catch (e: EDAMSystemException) {
                                e.printStackTrace()
                                if (showErrors) {
                                    DialogUtils.runOnFxThread { SettingsAccountsController.onEditAccount(account, null, programSettings, window) }
                                }
                            } catch (e: EDAMUserException) {
                                e.printStackTrace()
                                if (showErrors) {
                                    DialogUtils.runOnFxThread { SettingsAccountsController.onEditAccount(account, null, programSettings, window) }
                                }
                            }

                        } else if (account.accountType == com.prilelia.desktop.model.db.Account.AccountType.CALDAV_CALENDAR) {
                            try {
                                createCalDavManager(account).fetchCalendars(syncProgressView)
                            } catch (e: MailSignInException) {
                                if (showErrors) {
                                    DialogUtils.runOnFxThread { SettingsAccountsController.onEditAccount(account, null, programSettings, window) }
                                }
                            } catch (e: HttpStatusException) {
                                // HTTP status errors are shown as a message in the progress view
                                // rather than in a dialog.
                                syncProgressView.syncProgressMsg("Error " + e.localizedMessage)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        } else if (account.accountType == com.prilelia.desktop.model.db.Account.AccountType.EXCHANGE_EWS_CALENDAR) {
                            try {
                                getExchangeEwsManager(account).onSyncResult(syncProgressView, programSettings)
                            } catch (e: AutodiscoverLocalException) {
                                if (showErrors) {
                                    DialogUtils.runOnFxThread { SettingsAccountsController.onEditAccount(account, null, programSettings, window) }
                                }
                            } catch (e: MailSignInException) {
                                if (showErrors) {
                                    DialogUtils.runOnFxThread { SettingsAccountsController.onEditAccount(account, null, programSettings, window) }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else if (account.accountType == com.prilelia.desktop.model.db.Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR) {
                            try {
                                getExchangeGraphManager(account).onSyncResult(syncProgressView, programSettings)
                            } catch (e: AutodiscoverLocalException) {
                                if (showErrors) {
                                    DialogUtils.runOnFxThread { SettingsAccountsController.onEditAccount(account, null, programSettings, window) }
                                }
                            } catch (e: MailSignInException) {
                                if (showErrors) {
                                    DialogUtils.runOnFxThread { SettingsAccountsController.onEditAccount(account, null, programSettings, window) }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else if (account.accountType == com.prilelia.desktop.model.db.Account.AccountType.WEBCAL_CALENDAR) {
                            com.prilelia.desktop.network.WebcalImporter.syncWebcalAccount(com.prilelia.android.ConvertTranslations(),
                                    programSettings.database, account, Calendar.SubscribeICSSyncInterval.AUTOSYNC)
                        }
                    }
                }
                // Posted after every account has been handled. The reload precedes the day-change
                // notification so views see new data, and runWhenFinished runs last, after the
                // sync state is stopped.
                Platform.runLater {
                    programSettings.database.reload()
                    syncProgressView.syncProgressMsg(programSettings.bundle.getString("finished"))
                    programSettings.database.notifyDaysChanged()
                    syncManager.stopSync()
                    runWhenFinished?.run()
                }

            }
        }.start()
    }


    /**
     * Only raises the start notification and does no work, so callers pair it with stopSync, as
     * syncCalendar does.
     */
    fun sync(syncType: SyncType) {
        syncManager.notifySyncStarted(syncType)
    }

    /**
     * Ends the sync state started by sync or left open by callers that raised it themselves.
     */
    fun stopSync() {
        syncManager.stopSync()
    }
}
