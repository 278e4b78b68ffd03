/*
 * Describes which Exchange folders a push subscription watches and what to do on each folder
 * event.
 */
package com.prilelia.desktop.controller

import microsoft.exchange.webservices.data.notification.FolderEvent
import microsoft.exchange.webservices.data.property.complex.FolderId

interface ExchangePushConfiguration {
    fun getFolderIds(): List<FolderId>
    fun onFolderChanged(folderEvent: FolderEvent)
}
