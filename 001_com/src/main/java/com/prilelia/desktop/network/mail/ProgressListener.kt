/*
 * Callback that receives a Float progress value, for example from downloadAttachment.
 */
package com.prilelia.desktop.network.mail

interface ProgressListener {
    fun progress(progress: Float)
}
