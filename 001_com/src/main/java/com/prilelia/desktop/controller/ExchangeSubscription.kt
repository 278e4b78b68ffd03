/*
 * Owns one streaming notification connection per Exchange account and passes folder events to
 * registered push listeners. connect opens the stream on first use, subscribing to the Calendar,
 * Tasks, Contacts and Inbox folders for create, delete and modify events, and registers this
 * object for notifications and disconnects. Each folder event is matched against each listener's
 * folder ids, or against its parent folder when the listener allows that. On disconnect the stream
 * is closed and rebuilt, retrying every minute while general errors occur.
 */
package com.prilelia.desktop.controller

import app.content.UiUtils
import com.prilelia.common.exchange.ExchangeConnection
import java.util.Collections
import java.util.logging.Logger
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError
import microsoft.exchange.webservices.data.core.enumeration.notification.EventType
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.notification.FolderEvent
import microsoft.exchange.webservices.data.notification.NotificationEventArgs
import microsoft.exchange.webservices.data.notification.StreamingSubscriptionConnection
import microsoft.exchange.webservices.data.notification.StreamingSubscriptionConnection.INotificationEventDelegate
import microsoft.exchange.webservices.data.notification.StreamingSubscriptionConnection.ISubscriptionErrorDelegate
import microsoft.exchange.webservices.data.notification.SubscriptionErrorEventArgs
import microsoft.exchange.webservices.data.property.complex.FolderId

class ExchangeSubscription(
    val exchangeConnection: ExchangeConnection
) : INotificationEventDelegate, ISubscriptionErrorDelegate {
    /**
     * Iteration in notificationEventDelegate still locks this list explicitly, because a
     * synchronized list does not guard iteration.
     */
    val listeners = Collections.synchronizedList(ArrayList<PushListener>())
    /**
     * Null until connect succeeds and again after a disconnect; connect only builds a stream while
     * this is null.
     */
    private var connection: StreamingSubscriptionConnection? = null

    /**
     * Ids that already have a unique id pass through; well-known-folder ids are bound on the
     * service to get their real id, so they can be matched against ids in incoming events.
     */
    fun collectFolderIds(pushExchangeConfiguration: ExchangePushConfiguration): List<FolderId> {
        return pushExchangeConfiguration.getFolderIds().map {
            if (it.uniqueId != null) {
                it
            } else {
                exchangeConnection.exchangeService.bindToFolder(
                    FolderId.getFolderIdFromWellKnownFolderName(it.folderName),
                    PropertySet.FirstClassProperties
                ).id
            }
        }
    }

    fun connect() {
        if (connection === null) {
            // The 15 is the connection lifetime in minutes; when it ends, the disconnect handler
            // runs and reconnects.
            val newConnection = StreamingSubscriptionConnection(exchangeConnection.exchangeService, 15)
            // The subscribed folders are fixed here, whatever the listeners asked for; filtering
            // per listener happens in notificationEventDelegate.
            val folderIds = listOf(
                FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Calendar),
                FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Tasks),
                FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Contacts),
                FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox),
            )
            Logger.getGlobal().info("Add Exchange subscriptions for account ${exchangeConnection.userName}")
            newConnection.run {
                addSubscription(
                    exchangeConnection.exchangeService.subscribeToStreamingNotifications(
                        folderIds,
                        EventType.Created,
                        EventType.Deleted,
                        EventType.Modified,
                    )
                )
                addOnNotificationEvent(this@ExchangeSubscription)
                addOnDisconnect(this@ExchangeSubscription)
                open()
            }
            // Assigned only after open returns, so a failed open leaves connection null and the
            // next connect tries again.
            connection = newConnection
        }
    }

    /**
     * Item events fail the FolderEvent cast and are skipped. An exception from one listener ends
     * the rest of that batch but is caught and printed here rather than thrown.
     */
    override fun notificationEventDelegate(sender: Any, args: NotificationEventArgs) {
        try {
            Logger.getGlobal().info("Exchange notification event")
            args.events.forEach { event ->
                val folderEvent = event as? FolderEvent
                if (folderEvent !== null) {
                    synchronized(listeners) {
                        listeners.forEach { listener ->
                            if (folderEvent.folderId in listener.folderIDs || listener.includeParentFolders && folderEvent.parentFolderId in listener.folderIDs) {
                                listener.pushExchangeConfiguration.onFolderChanged(folderEvent)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun subscriptionErrorDelegate(sender: Any, args: SubscriptionErrorEventArgs) {
        // The loop repeats only after a general exception; a ServiceResponseException ends it
        // without another reconnect.
        var retry = true
        while (retry) {
            retry = false
            try {
                // Reconnect after the streaming connection was closed.
                Logger.getGlobal().info("Exchange disconnect event")
                Thread.sleep(1000)
                UiUtils.printIfPresent(args.exception)
                // The old stream is closed and the field cleared first, because connect does
                // nothing while connection is non-null.
                connection?.close()
                connection = null
                connect()
            } catch (e: ServiceResponseException) {
                e.printStackTrace()
                if (e.response.errorCode === ServiceError.ErrorExceededSubscriptionCount) {
                    // Do nothing
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Cleared again so the retry builds a new stream even if close or connect failed
                // partway.
                connection = null
                // One-minute pause between attempts, which blocks the thread that delivered the
                // disconnect.
                Thread.sleep(60000)
                retry = true
            }
        }
    }
}
