package com.obnebex.testi.utils

import java.io.IOException
import java.io.InputStream

class FileUtils {
    companion object {
        fun readFile(inputStream: InputStream) : String? {
            return try {
                // available() is only an estimate, and a single read may return fewer bytes than
                // it gives.
                val size: Int = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer, 0, size)
                String(buffer, Charsets.UTF_8)
            } catch (exc: IOException) {
                null
            }
        }
    }
}
