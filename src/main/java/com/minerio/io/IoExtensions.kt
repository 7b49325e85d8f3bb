package com.minerio.io

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies the contents of this stream into [dest], closes both streams
 * and returns the number of bytes copied.
 */
internal fun InputStream.copyToAndClose(dest: OutputStream): Long {
    // use closes this stream even if copying throws, after the inner use has closed dest.
    use {
        dest.use { output ->
            var bytesCopied: Long = 0
            val buffer = ByteArray(4096)
            var bytes = read(buffer)
            // read returns -1 at end of stream; a 0-byte read just loops again.
            while (bytes >= 0) {
                bytesCopied += bytes
                output.write(buffer, 0, bytes)
                bytes = read(buffer)
            }
            // Flushed before the enclosing use closes dest.
            dest.flush()
            return bytesCopied
        }
    }
}
