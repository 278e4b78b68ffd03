package com.prilelia.desktop.network

/**
 * What started a sync: the user, the timer, the program start, the floating events mover, a push message,
 * or only the upload of local changes.
 */
enum class SyncType {
    SYNC_MANUAL,
    SYNC_TIMED,
    SYNC_ON_STARTUP,
    SYNC_FLOAT,
    SYNC_PUSH,
    SYNC_UPLOAD_ONLY
}
