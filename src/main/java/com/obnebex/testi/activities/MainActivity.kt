/*
 * Main screen with three swipeable tabs (test list, notifications, profile) and optional banner
 * and interstitial ads. Each ad type is gated by premium status and its own remote config flag. A
 * launch with any non-empty extras instead forwards location and date to TestDetailsActivity and
 * closes. Otherwise it requests a push token, inflates the layout and calls onPremiumUnlocked,
 * which builds the pager and loads ads. showInterstitialThen lets callers run a callback after the
 * interstitial closes, and each loaded ad is shown only once.
 */
package com.obnebex.testi.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.obnebex.testi.R
import com.obnebex.testi.constants.Analytics
import com.obnebex.testi.constants.RemoteConfigManager
import com.obnebex.testi.constants.TokenListener
import com.obnebex.testi.constants.TokenRepository
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.fragment.NotificationsFragment
import com.obnebex.testi.fragment.ProfileFragment
import com.obnebex.testi.fragment.TestListFragment

import com.kobakei.ratethisapp.RateThisApp


import kotlin.reflect.KFunction

class MainActivity : BillingActivity(), ViewPager.OnPageChangeListener {

    private lateinit var mAdView: AdView

    /**
     * These getters search the view tree on every access, so they only work after setContentView.
     */
    private val viewPager get() = findViewById<ViewPager>(R.id.viewPager)
    private val tabLayout get() = findViewById<TabLayout>(R.id.tabLayout)
    private val adContainer get() = findViewById<FrameLayout>(R.id.adContainer)

    /**
     * Holds a loaded ad between loading and showing. Null means nothing is ready to show.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * position follows the getItem order: 0 test list, 1 notifications, 2 profile. It also indexes
     * tabTitles.
     */
    override fun onPageSelected(position: Int) {
        supportActionBar?.setTitle(tabTitles[position])

        when (position) {
            0 -> Analytics.logScreen(this, "testi.test.list")
            1 -> Analytics.logScreen(this, "testi.user.notifications")
            2 -> Analytics.logScreen(this, "testi.user.profile")
        }
    }

    override fun onConnectivityChanged(connected: Boolean) {

    }

    private fun onToken(token: String?) {
        // The registration result is handed to addDisposable.
        addDisposable(TokenRepository.registerPushToken(token))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Launched with location/date extras: open the test details directly
        if (intent.extras != null && !intent.extras!!.isEmpty) {

            val location = intent.extras!!.getString("location")
            val date = intent.extras!!.getString("date")

            TestDetailsActivity.start(this, "", location, date)

            finish()

            RateThisApp.showRateDialogIfNeeded(this)

            return
        }

        // The token is requested only on the normal launch path, not on the forwarding one.
        TokenListener.requestToken(::onToken)

        setContentView(R.layout.activity_main)

        // Must follow setContentView, because setupViewPager and loadAds look up views in that
        // layout.
        onPremiumUnlocked()

        RateThisApp.showRateDialogIfNeeded(this)
    }

    override fun onPremiumUnlocked() {
        setupViewPager()
        loadAds()
    }

    private fun setupViewPager() {
        supportActionBar?.setTitle(tabTitles[0])

        // A limit of 2 with 3 pages keeps all three fragments alive, so getFragmentAt(2) can find
        // the profile from any tab.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = TabPagerAdapter(supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)

        // Icons are set after setupWithViewPager, because that call rebuilds the tabs from the
        // adapter.
        tabLayout.getTabAt(0)?.setIcon(getDrawable(R.drawable.ic_tab_car))
        tabLayout.getTabAt(1)?.setIcon(getDrawable(R.drawable.ic_tab_notification))
        tabLayout.getTabAt(2)?.setIcon(getDrawable(R.drawable.ic_tab_profile))

        viewPager.addOnPageChangeListener(this)
    }

    private fun loadAds() {
        // Premium users get no ads at all. Banner and interstitial each have their own flag.
        if (!UserPrefs.isPremium()) {

            if (RemoteConfigManager.getInstance().config.getBoolean("showAds_2")) {
                loadBannerAd()
            }

            if (RemoteConfigManager.getInstance().config.getBoolean("showInterstitial")) {
                loadInterstitialAd()
            }
        }
    }

    private fun loadBannerAd() {
        // A new AdView is built on each call. It only enters adContainer once onAdLoaded fires.
        mAdView = AdView(this)
        mAdView.adUnitId = "ca-app-pub-3940256099942544/6300978111"
        mAdView.adSize = AdSize.SMART_BANNER

        mAdView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                Log.d(MainActivity::class.java.simpleName, "onAdFailedToLoad")
                adContainer.visibility = View.GONE
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                Log.d(MainActivity::class.java.simpleName, "onAdLoaded")

                // Premium status and the flag are checked again here because they can change
                // between the request and the response.
                if (UserPrefs.isPremium()) {
                    adContainer.visibility = View.GONE
                } else {
                    if (RemoteConfigManager.getInstance().config.getBoolean("showAds_2")) {
                        // Clearing first means a reloaded banner replaces the old one instead of
                        // stacking beside it.
                        adContainer.removeAllViews()
                        adContainer.addView(mAdView)
                        adContainer.visibility = View.VISIBLE
                    }
                }
            }
        }

        val adRequest = AdRequest.Builder()

        mAdView.loadAd(adRequest.build())
    }

    private fun loadInterstitialAd() {
        if (!RemoteConfigManager.getInstance().config.getBoolean("showInterstitial")) {
            return
        }
        val adRequest = AdRequest.Builder()
        InterstitialAd.load(this, "ca-app-pub-3940256099942544/1033173712", adRequest.build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                // Kept for showInterstitialThen. On failure it is reset to null, so that method
                // returns false.
                interstitialAd = ad
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                interstitialAd = null
            }
        })
    }

    fun refreshProfile() {
        (getFragmentAt(2) as? ProfileFragment)?.refresh(false, false)
    }

    /**
     * Returns false without calling the callback when no ad is ready or the flag is off, and the
     * caller must then continue on its own. True means the callback runs later: with true after
     * dismissal, or with false if showing failed.
     */
    fun showInterstitialThen(onAdClosedCallback: KFunction<Unit>): Boolean {
        if (interstitialAd == null || !RemoteConfigManager.getInstance().config.getBoolean("showInterstitial")) {
            return false
        }

        // The callback must be a reference to a one-parameter function taking Boolean. A reference
        // with another arity fails the cast when it is invoked.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // The callback is invoked as a one-argument function
                @Suppress("UNCHECKED_CAST")
                (onAdClosedCallback as (Boolean) -> Unit)(true)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // The caller goes on as after a closed ad.
                interstitialAd = null
                @Suppress("UNCHECKED_CAST")
                (onAdClosedCallback as (Boolean) -> Unit)(false)
            }

            override fun onAdShowedFullScreenContent() {
                // Cleared once shown, so each loaded ad is displayed once. After that this method
                // returns false until loadInterstitialAd runs again.
                interstitialAd = null
            }
        }

        interstitialAd?.show(this)

        return true
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives its fragments: "android:switcher:" plus the
     * container id plus the item id, which defaults to the position. Example: position 2 gives the
     * profile tab. Returns null before that fragment exists.
     */
    private fun getFragmentAt(position: Int): Fragment? =
        supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position)

    /**
     * The order must match getItem and the indices in onPageSelected.
     */
    private val tabTitles = arrayOf(
        "Available Tests",
        "Notifications",
        "Profile"
    )

    class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            // Must stay equal to tabTitles.size and the three icons set in setupViewPager.
            return 3
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // super returns null, so the tabs made by setupWithViewPager show no text, only the
            // icons.
            return super.getPageTitle(position)
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> TestListFragment()
                1 -> NotificationsFragment()
                2 -> ProfileFragment()
                else -> Fragment()
            }
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }
}
