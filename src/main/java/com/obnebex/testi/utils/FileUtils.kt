package com.obnebex.testi.utils

import java.io.IOException
import java.io.InputStream

class FileUtils {
    companion object {
        fun readFile(inputStream: InputStream) : String? {
            return try {
                // Reads to the end: available() is only an estimate, and one read may return less.
                String(inputStream.readBytes(), Charsets.UTF_8)
            } catch (exc: IOException) {
                null
            }
        }
    }
}
