/*
 * Pairs a folder name with a message UID within that folder.
 */
package com.prilelia.desktop.network.mail

class FolderUid (
    val foldername: String,
    val uid: Long
)
