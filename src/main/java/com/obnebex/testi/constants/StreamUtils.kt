package com.obnebex.testi.constants

import java.io.IOException
import java.io.InputStream

class StreamUtils {
    companion object {
        /**
         * The buffer size comes from available(), and the bytes are decoded with the platform
         * default charset. Returns null on IOException.
         */
        fun readStream(inputStream: InputStream): String? {
            return try {
                val bufferSize: Int = inputStream.available()
                val buffer = ByteArray(bufferSize)
                inputStream.read(buffer, 0, bufferSize)
                String(buffer)
            } catch (e: IOException) {
                null
            }
        }
    }
}
