/*
 * Collects the contacts folders found by searching the Exchange root message folder and the
 * Contacts folder into a shared list that the caller owns.
 */
package com.prilelia.desktop.controller

import kotlin.jvm.functions.Function1
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.service.folder.ContactsFolder
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.search.FolderView

private class ContactFolderCollector(private val folders: ArrayList<Folder>) : Function1<ExchangeService, Boolean> {
    override fun invoke(service: ExchangeService): Boolean {
        // An unbounded page size asks for all matching child folders in one call; folders found by
        // both searches are not removed as duplicates.
        folders.addAll(service.findFolders(WellKnownFolderName.MsgFolderRoot, FolderView(Integer.MAX_VALUE)).folders.filterIsInstance<ContactsFolder>())
        val contactFolders = service.findFolders(WellKnownFolderName.Contacts, FolderView(Integer.MAX_VALUE)).folders.filterIsInstance<ContactsFolder>();
        // Returns true only if the second search added a folder, because addAll reports a change
        // and the first result is ignored.
        return folders.addAll(contactFolders);
    }
}
