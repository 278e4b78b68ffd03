/*
 * Console log handler whose output goes into a BoundedByteBuffer of at most 1024 * 1024 bytes, so
 * recent records can be read back through stream; current holds one shared instance.
 */
package com.prilelia.desktop.foundation

import java.util.logging.ConsoleHandler

class BufferedLogHandler: ConsoleHandler() {

    companion object {
        private val marker = PrivateCtorMarker3(0)

        private var current: BufferedLogHandler? = null

        @JvmStatic
        fun getCurrent() = current

        @JvmStatic
        fun setCurrent(handler: BufferedLogHandler?) {
            current = handler
        }
    }

    private val limit = 1024 * 1024

    val stream = BoundedByteBuffer(limit)

    init {
        setOutputStream(stream)
    }
}
