package com.obnebex.testi.constants

import java.io.IOException
import java.io.InputStream

class StreamUtils {
    companion object {
        /**
         * Reads the stream to its end, and the bytes are decoded with the platform default
         * charset. Returns null on IOException.
         */
        fun readStream(inputStream: InputStream): String? {
            return try {
                String(inputStream.readBytes())
            } catch (e: IOException) {
                null
            }
        }
    }
}
