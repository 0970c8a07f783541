// Stand-in for the rate prompt com.kobakei.ratethisapp.RateThisApp (not served by any registry
// here): a small working replacement with the members the app calls.
package com.kobakei.ratethisapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

object RateThisApp {
    /**
     * Only the two thresholds; the library's Config also sets the dialog's text.
     */
    class Config(val installDays: Int, val launchTimes: Int)

    private const val DAY_MS = 24 * 60 * 60 * 1000L
    private var config = Config(7, 10)

    @JvmStatic
    fun init(config: Config) {
        this.config = config
    }

    private fun prefs(context: Context) = context.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE)

    /** Records the install date on the first launch and counts every launch. */
    @JvmStatic
    fun onCreate(context: Context) {
        val prefs = prefs(context)
        val edit = prefs.edit()
        if (prefs.getLong("install_date", 0) == 0L) edit.putLong("install_date", System.currentTimeMillis())
        edit.putInt("launch_times", prefs.getInt("launch_times", 0) + 1).apply()
    }

    @JvmStatic
    fun shouldShowRateDialog(context: Context): Boolean {
        val prefs = prefs(context)
        if (prefs.getBoolean("opt_out", false)) return false
        val installed = prefs.getLong("install_date", System.currentTimeMillis())
        return prefs.getInt("launch_times", 0) >= config.launchTimes &&
            System.currentTimeMillis() - installed >= config.installDays * DAY_MS
    }

    /** Shows the rate dialog once both thresholds are met; returns whether it was shown. */
    @JvmStatic
    fun showRateDialogIfNeeded(context: Context?): Boolean {
        if (context == null || !shouldShowRateDialog(context)) return false
        val prefs = prefs(context)
        // Fixed English text, where the library takes its title, message and button labels from
        // string resources that Config can override.
        AlertDialog.Builder(context)
            .setTitle("Rate this app")
            .setMessage("If you enjoy using this app, would you mind taking a moment to rate it?")
            .setPositiveButton("Rate now") { _, _ ->
                prefs.edit().putBoolean("opt_out", true).apply()
                val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                if (store.resolveActivity(context.packageManager) != null) context.startActivity(store)
            }
            .setNeutralButton("Later") { _, _ ->
                prefs.edit().putLong("install_date", System.currentTimeMillis()).putInt("launch_times", 0).apply()
            }
            .setNegativeButton("No, thanks") { _, _ -> prefs.edit().putBoolean("opt_out", true).apply() }
            .show()
        return true
    }
}
