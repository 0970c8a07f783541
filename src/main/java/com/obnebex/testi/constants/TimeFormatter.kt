/*
 * Turns a count of seconds into short display text.
 */
package com.obnebex.testi.constants

class TimeFormatter {
    companion object {
        fun formatDuration(duration: Long): String {
            val minutes = duration / 60
            val seconds = duration % 60
            val secondsString = (if (seconds < 10) "0" else "") + seconds.toString()
            // For example, 90 gives "01:30 mins" and 5 gives "05 secs"; the minute form is used
            // only from 60 seconds up.
            return if (minutes > 0) (if (minutes < 10) "0" else "") + "$minutes:$secondsString mins" else "$secondsString secs"
        }
    }
}
