/*
 * Pairs a push configuration with the folder ids its events are matched against; parent-folder
 * matching is on by default.
 */
package com.prilelia.desktop.controller

import microsoft.exchange.webservices.data.property.complex.FolderId

class PushListener(
    val pushExchangeConfiguration: ExchangePushConfiguration,
    val folderIDs: List<FolderId>,
    val includeParentFolders: Boolean = true
)
