/*
 * Answers connectivity from ConnectivityManager's active network. hasConnectionSync is another
 * name for the same check.
 */
package com.obnebex.testi.constants

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /**
     * Whether the device has a connected active network, read synchronously.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the safe call yields null, which compares unequal to true and
        // gives false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun hasConnectionSync(context: Context) = isNetworkAvailable(context)
}
