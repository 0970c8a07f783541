/*
 * Opens an email chooser with a support request whose body holds diagnostic details about the
 * user, the device and the app. sendSupportRequest assembles the text, reads the recipient address
 * from remote config and hands both to sendEmail. With a null user, only the device and app lines
 * are written.
 */
package com.obnebex.testi.constants

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.obnebex.testi.data.User
import com.obnebex.testi.data.userID

class SupportLauncher {

    companion object {

        private fun sendEmail(context: Context, address: String, subject: String, body: String) {
            Intent(Intent.ACTION_SENDTO).apply {
                // Using the mailto: scheme with ACTION_SENDTO limits the chooser to apps that
                // handle email.
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, body)
            }.also {
                context.startActivity(Intent.createChooser(it, "Send Email"))
            }
        }

        fun sendSupportRequest(context: Context, user: User?) {
            val stringBuilder = StringBuilder().apply {
                // Blank lines leave empty space at the top of the body, above the details.
                append("\n\n\n\n\n")
                user?.let {
                    // Licence and application reference are written only when the remote flag
                    // supportSendLicence is true.
                    if (RemoteConfigManager.getInstance().config.getBoolean("supportSendLicence")) {
                        append("License: ").append(it.licenceNumber).append("\n")
                        append("Application reference: ").append(it.theoryNumber).append("\n")
                    }
                    append("Account type: ").append(if (it.premium) "premium" else "free").append("\n")
                    append("Testi push: ").append(it.notifyByPush).append("\n")
                    // Only whether a push token is stored is written, as true or false, never the
                    // token itself.
                    append("Device token: ").append(!TextUtils.isEmpty(UserPrefs.pushToken)).append("\n")
                    append("Device id: ").append(DeviceIdProvider.getDeviceId()).append("\n")
                    append("\n")
                    append("User ID: ").append(it.userID()).append("\n")
                }
                append("\n")
                append("Android version: ").append(Build.VERSION.SDK_INT).append("\n")
                append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n")

                append("App version code: ").append(998).append("\n")
                append("App version name: ").append("1.5.5").append("\n")

                user?.let {
                    append("\n")
                    append("Test centre: ").append(user.location).append("\n")
                    // The extra test centres line appears only when that list is non-empty.
                    if (user.nearByLocations.size > 0) {
                        append("Additional test centres: ").append(user.nearByLocations.toString()).append("\n")
                    }
                    append("Date and time of test: ").append(user.testDateAndTime).append("\n")
                    append("Last date to change: ").append(user.lastDateToChangeTest).append("\n")
                    append("Joined: ").append(user._created).append("\n")
                }
            }

            // The recipient address is read from the remote config key supportEmail.
            val email = RemoteConfigManager.getInstance().config.getString("supportEmail")

            sendEmail(context, email, "Testi Android Support Request", stringBuilder.toString())
        }
    }
}
