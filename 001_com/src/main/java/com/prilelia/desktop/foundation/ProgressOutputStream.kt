/*
 * Forwards all writes, flushes and closes to the wrapped stream, passing the callback the running
 * byte total after each write.
 */
package com.prilelia.desktop.foundation

import java.io.OutputStream

/**
 * Output stream that counts the bytes written to a delegate and invokes a progress callback.
 */
class ProgressOutputStream(
    private val outputStream: OutputStream,
    private val progress: (Long) -> Unit
) : OutputStream() {
    private var bytesWritten = 0L

    override fun write(b: Int) {
        outputStream.write(b)
        // Pre-increment, so the first byte reports 1.
        progress(++bytesWritten)
    }

    override fun write(b: ByteArray?) {
        outputStream.write(b)
        if (b != null) {
            // Counted after the delegate write, so a write that throws adds nothing.
            bytesWritten += b.size.toLong()
            progress(bytesWritten)
        }
    }

    override fun write(b: ByteArray?, off: Int, len: Int) {
        outputStream.write(b, off, len)
        if (b != null) {
            // Only len is counted: 10 bytes from offset 4 of a 100-byte array add 10.
            bytesWritten += len.toLong()
            progress(bytesWritten)
        }
    }

    override fun flush() {
        outputStream.flush()
    }

    override fun close() {
        outputStream.close()
    }
}
