package com.prilelia.desktop.foundation

import java.io.OutputStream

// Buffer has up to limit bytes. If it ever grows bigger, the earliest data from the beginning will be dropped
// Start with 1K and grow as needed (with 1K to spare) up to the limit, then keep the buffer at the limit and
// move the remaining data to the beginning
class BoundedByteBuffer(private val limit: Int): OutputStream() {

    private var buffer = ByteArray(1024)
    private var count = 0

    override fun write(b: Int) {
        // Single bytes go through the array path, so the limit handling lives in one place.
        write(byteArrayOf(b.toByte()), 0, 1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (count + len > buffer.size) {
            // Need to reallocate
            val requiredSize = count + len + 1024
            if (requiredSize > limit) {
                // Drop beginning to keep within limit
                buffer = buffer.copyOf(limit)

                // Move data to the beginning of the buffer
                var srcIndex = requiredSize - limit
                // Example: limit 4096, count 3000, len 500 gives requiredSize 4524. The oldest 428
                // bytes are dropped, and after the write count is 3072, leaving 1024 spare.
                System.arraycopy(buffer, srcIndex, buffer, 0, count - srcIndex)
                count -= srcIndex
            } else {
                // Less than limit, just grow
                buffer = buffer.copyOf(requiredSize)

            }
        }
        System.arraycopy(b, off, buffer, count, len)
        count += len
    }

    override fun toString(): String {
        // Return only valid bytes (no padding)
        val slice = buffer.copyOf(count)
        return String(slice, Charsets.UTF_8)
    }
}
