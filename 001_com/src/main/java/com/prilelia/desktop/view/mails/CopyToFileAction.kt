package com.prilelia.desktop.view.mails

import java.io.File

/**
 * Copies source onto the given file each time it is invoked, replacing anything already there.
 */
private class CopyToFileAction(private val source: File) : (File) -> Unit {
    override fun invoke(tmpFile: File) {
        source.copyTo(tmpFile, overwrite = true)
    }

}
