/*
 * Shows NotificationsFragment in the mode chosen by newInstance(true), hiding the action bar. When
 * premium is unlocked, it returns RESULT_OK to the activity that started it and closes.
 */
package com.obnebex.testi.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.obnebex.testi.R
import com.obnebex.testi.constants.Analytics
import com.obnebex.testi.fragment.NotificationsFragment

class PremiumDemoActivity : BillingActivity() {

    override fun onConnectivityChanged(isConnected: Boolean) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container)

        supportActionBar?.hide()

        val ft = supportFragmentManager.beginTransaction()
        // replace swaps out whatever is in R.id.root for the fragment.
        ft.replace(R.id.root, NotificationsFragment.newInstance(true))
        ft.commit()

        Analytics.logScreen(this, "testi.user.premium")
    }

    override fun onPremiumUnlocked() {
        // The result must be set before finish so that it reaches the caller.
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        fun start(activity: Activity) {
            // The caller must check for request code 778 in onActivityResult.
            activity.startActivityForResult(Intent(activity, PremiumDemoActivity::class.java), 778)
        }
    }
}
