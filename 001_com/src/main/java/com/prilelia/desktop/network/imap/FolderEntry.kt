package com.prilelia.desktop.network.imap

import javax.mail.Folder

/**
 * An entry with a folder's full name and the folder.
 *
 * @param fullName The full name of the folder.
 * @param folder The folder.
 */
class FolderEntry(val fullName: String, val folder: Folder)
