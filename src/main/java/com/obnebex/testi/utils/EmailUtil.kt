/*
 * Builds a plain-text support report about the device, the app and an optional user, then opens a
 * chooser so the user can send it by email. Blank lines lead the body, leaving room to type above
 * the details. With a null user, the report holds only the device and app version lines.
 */
package com.obnebex.testi.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import com.obnebex.testi.data.User

class EmailUtil {
    companion object {
        private const val EMAIL_TO = "support@helpdesk.example"
        private const val SUBJECT = "Testi Android Support Request"

        fun generateReport(context: Context, user: User?) {
            val sb = StringBuilder()
            sb.append("\n\n\n\n\n")

            user?.let {
                sb.append("License: ")
                        .append(it.licenceNumber).append("\n")

                sb.append("Application reference: ")
                        .append(it.theoryNumber).append("\n")

                sb.append("Account type: ")
                        .append(if (it.premium) "premium" else "free").append("\n")

                sb.append("Testi push: ")
                        .append(it.notifyByPush).append("\n")

                // Writes only true or false for whether a token is stored, never the token itself.
                sb.append("Device token: ").append(!TextUtils.isEmpty(UserManager.getCurrentUserToken())).append("\n")
                sb.append("Device id: ").append(DeviceUtils.deviceId).append("\n")
            }

            sb.append("\n")
                    .append("Android version: ")
                    .append(Build.VERSION.SDK_INT).append("\n")

            sb.append("Device: ")
                    .append(Build.MANUFACTURER)
                    .append(" ")
                    .append(Build.MODEL).append("\n")

            sb.append("App version code: ")
                    .append(535).append("\n")

            sb.append("App version name: ")
                    .append("1.2.9").append("\n")

            user?.let {
                sb.append("\n")
                        .append("Test centre: ")
                        .append(it.location).append("\n")

                val additionalLocations = it.nearByLocations
                // Elvis binds tighter than >, so a null list counts as size 0 and the line is
                // skipped, as it is for an empty list.
                if (additionalLocations?.size ?: 0 > 0) {
                    sb.append("Additional test centres: ")
                            .append(additionalLocations.toString()).append("\n")
                }

                sb.append("Date and time of test: ")
                        .append(it.testDateAndTime).append("\n")

                sb.append("Last date to change: ")
                        .append(it.lastDateToChangeTest).append("\n")

                sb.append("Joined: ")
                        .append(it._created)
                        .append("\n")
            }

            // The email is sent only after both user sections are appended, so the device lines
            // sit between them.
            sendEmail(context, EMAIL_TO, SUBJECT, sb.toString())
        }

        /**
         * ACTION_SENDTO with a mailto URI limits the choice to email apps. The recipient goes in
         * an array because EXTRA_EMAIL expects one. Wrapping the intent in createChooser lets the
         * user pick an app each time.
         */
        private fun sendEmail(context: Context, to: String, subject: String, contents: String) {
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            emailIntent.putExtra(Intent.EXTRA_TEXT, contents)
            context.startActivity(Intent.createChooser(emailIntent, "Send Email"))
        }
    }
}
