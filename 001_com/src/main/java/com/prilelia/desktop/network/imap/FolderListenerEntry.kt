package com.prilelia.desktop.network.imap

/**
 * Thread with the folder name.
 */
class FolderListenerEntry(val folderName: String, val thread: Thread)
