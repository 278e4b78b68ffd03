/*
 * Pulls item changes from Exchange for each given calendar folder and applies them through the
 * sync manager. For each calendar it requests changes in batches, starting from the stored
 * syncState. Removed, cancelled or declined appointments are deleted, and other appointments go to
 * processAppointment. The new syncState is saved after every batch.
 */
package com.prilelia.common.exchange

import app.content.UiUtils
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.persistency.Database
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType
import microsoft.exchange.webservices.data.core.service.item.Appointment

internal class SyncFolderItemsLambda(private val calendars: List<Calendar>,
                                     private val syncManager: ExchangeCalendarSyncManager) : (ExchangeService) -> Unit {
    override fun invoke(service: ExchangeService) {
        for (calendar in calendars) {
            try {
                syncManager.syncProgressView?.syncProgress(calendar)
                // A batch with changes triggers another request, and only an empty batch ends the
                // loop.
                do {
                    // At most 250 changes come back per call. calendar.syncState marks where the
                    // previous request stopped.
                    val changes = service.syncFolderItems(
                            syncManager.toFolderId(calendar.idurl),
                            PropertySet.FirstClassProperties, null, 250,
                            SyncFolderItemsScope.NormalItems,
                            calendar.syncState)
                    for (change in changes) {
                        UiUtils.logMessage("Change of ${calendar.name}: ${change?.item} Type: ${change?.changeType}")
                        // A delete is applied by the item's uniqueId. change is non-null here
                        // because its changeType matched.
                        if (change?.changeType == ChangeType.Delete) {
                            syncManager.deleteEvent(change!!.id.uniqueId, calendar)
                            continue
                        }

                        // Changes whose item is null or is not an Appointment are skipped.
                        val appointment = change?.item as? Appointment ?: continue

                        // Canceled or declined appointments are removed instead of being stored
                        var declined = false
                        // Reading the response type can throw. The error is logged and the
                        // appointment is then treated as not declined.
                        try {
                            declined = appointment.myResponseType == MeetingResponseType.Decline
                        } catch (e: Throwable) {
                            UiUtils.printIfPresent(e)
                            UiUtils.logMessage(e.localizedMessage)
                        }
                        if (appointment.isCancelled || declined) {
                            syncManager.deleteEvent(appointment.id.uniqueId, calendar)
                            continue
                        }

                        syncManager.processAppointment(appointment, calendar, null, syncManager.syncProgressView)
                    }
                    // Because state is saved after each batch, a later failure leaves syncState at
                    // the end of this batch rather than at the start.
                    calendar.syncState = changes.syncState
                    Database.getInstance().save(calendar)
                } while (changes.count > 0)
            } catch (e: Throwable) {
                UiUtils.printIfPresent(e)
            }
        }
    }
}
