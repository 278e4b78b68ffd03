/*
 * Wraps an optional EWS FolderId, which is null when omitted.
 */
package com.prilelia.desktop.controller

import microsoft.exchange.webservices.data.property.complex.FolderId

class FolderIdHolder(val folderId: FolderId? = null)
