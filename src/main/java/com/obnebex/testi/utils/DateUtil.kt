/*
 * Formats seconds as text: 125 gives "02:05 mins", 45 gives "45 secs", and minutes above 99 keep
 * all their digits.
 */
package com.obnebex.testi.utils

class DateUtil {
    companion object {
        fun dateToText(totalSecs: Long): String {
            val minutes: Long = totalSecs / 60
            val seconds = totalSecs % 60

            return if (minutes > 0) "${if (minutes < 10) "0" else ""}$minutes:${if (seconds < 10) "0" else ""}$seconds mins"
            else "${if (seconds < 10) "0" else ""}$seconds secs"
        }
    }
}
