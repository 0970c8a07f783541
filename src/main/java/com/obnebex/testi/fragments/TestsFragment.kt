/*
 * Shows driving-test locations as a sectioned list. It loads them from the API when the host
 * activity reports a connection, and from the local location table otherwise. Loads start when the
 * view is created, on pull-to-refresh, on a bus message about tests scanned on the device, and
 * after a successful test-centers pick. Every load ends in onTestsLoaded or onTestsLoadFail, which
 * switch between the list, the empty view and the refresh spinner. A tapped location opens details
 * at once for premium users; for others it may first show an interstitial ad, throttled through
 * the shared InterstitialAdTime preference.
 */
package com.obnebex.testi.fragments

import android.app.Activity
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.content.Intent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import cafe.adriel.kbus.KBus

import com.obnebex.testi.R
import com.obnebex.testi.TestiApp
import com.obnebex.testi.TestiDidFindTestMessage
import com.obnebex.testi.TestsScannedOnDeviceMessage
import com.obnebex.testi.activities.MainActivity
import com.obnebex.testi.activities.PremiumDemoActivity
import com.obnebex.testi.activities.TestCentersActivity
import com.obnebex.testi.activities.TestDetailsActivity
import com.obnebex.testi.adapters.OnLocationClickListener
import com.obnebex.testi.adapters.TestSection
import com.obnebex.testi.data.Location
import com.obnebex.testi.network.DelayException
import com.obnebex.testi.utils.AppAnalytics
import com.obnebex.testi.utils.RemoteConfig
import com.obnebex.testi.utils.UserManager
import com.kobakei.ratethisapp.RateThisApp
import com.pixplicity.easyprefs.library.Prefs

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

import java.util.Date

import kotlin.Pair

class TestsFragment : BaseFragment(), OnLocationClickListener {

    private lateinit var refreshLayout : SwipeRefreshLayout
    private lateinit var recyclerView : RecyclerView
    private var progressBar : ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both subscriptions are owned by this fragment and are removed together in onDestroy. A
        // scan message counts as an app-driven refresh, so it passes false.
        KBus.subscribe<TestsScannedOnDeviceMessage>(this) {
            loadTests(false)
        }
        KBus.subscribe<TestiDidFindTestMessage>(this) {
            RateThisApp.showRateDialogIfNeeded(context)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        KBus.unsubscribe(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tests, container, false)
        // The inflated layout's root must be a SwipeRefreshLayout, or this cast throws. The
        // lateinit view fields become usable only from here on.
        refreshLayout = view as SwipeRefreshLayout
        recyclerView = view.findViewById(R.id.recyclerView)
        refreshLayout.setOnRefreshListener {
            // A pull-to-refresh is user-initiated, so it passes true, which goes to the API call
            // and selects the analytics event.
            loadTests(true)
        }
        setHasOptionsMenu(true)
        return refreshLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back-date the last ad time so the first test click is allowed to show an interstitial
        Prefs.putLong("InterstitialAdTime", (Date().time - INTERSTATIAL_INTERVAL))
        loadTests(false)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first drops items added earlier, so the menu shows only the menu_tests entries.
        menu?.clear()
        inflater?.inflate(R.menu.menu_tests, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.editTests) {
            TestCentersActivity.start(this)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 777: test centers picker request; 778: picker asks for a UI refresh only
        if (requestCode == 777 
        && resultCode == Activity.RESULT_OK) {
            // The host must be a MainActivity; both branches cast it and throw otherwise.
            loadTests(false)
            (activity!! as MainActivity).refreshProfileFragment()
        } else if(requestCode == 777 && resultCode == 778){
            (activity!! as MainActivity).onRefreshUI()
        }
    }

    private fun loadTests(isUser: Boolean) {
        showProgressBar(true)
        // loadTests assumes the host is a MainActivity for the connectivity check and the API
        // repository.
        val mainActivity = activity as MainActivity
        if (mainActivity.isConnected()) {
            Timber.d("Connected! Loading from API...")
            val disposable = mainActivity.apiRepository.getAvailableTests(
                    isUser,
                    UserManager.getCurrentUserId(),
                    { onTestsLoaded(it) },
                    { onTestsLoadFail(it) }
            )
            bind(disposable)
        } else {
            Timber.d("Offline! Loading from LOCAL DATABASE...")
            // The offline path reads the cached locations on the io scheduler and delivers them on
            // the main thread, because both callbacks change views.
            val disposable = TestiApp.app()
                    .database
                    .locationDao()
                    .getAll()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onTestsLoaded(it) }, { onTestsLoadFail(it) })
            bind(disposable)
        }

        // The event is sent as soon as the load starts, before any result or failure arrives.
        if (isUser) {
            AppAnalytics.trackEvent("testi.test.list.refresh")
        } else {
            AppAnalytics.trackEvent("testi.test.list.refresh-by-the-app")
        }
    }

    /**
     * Builds one section per location and puts the user's last location first when a name matches
     * it, ignoring case. For example, [Leeds, york, Bath] with a stored location of "YORK" yields
     * york, Leeds, Bath. The passed list is mutated, which is why callers hand in a copy.
     */
    private fun createListAdapter(locations: MutableList<Location>) {
        val adapter = SectionedRecyclerViewAdapter()

        val lastUserLocation = UserManager.getCurrentUserLocation()

        if (!TextUtils.isEmpty(lastUserLocation)) {
            var section: Location? = null

            for (location in locations) {
                if (location.name.toLowerCase() == lastUserLocation.toLowerCase()) {
                    section = location
                    // Only the first matching name is moved to the top; any later duplicate stays
                    // in its original position.
                    break
                }
            }
            section?.let {
                val testSection = TestSection(it, this)
                adapter.addSection(testSection)
                // Removing the promoted location keeps it from being added a second time by the
                // loop below.
                locations.remove(it)
            }

            for (location in locations) {
                val testSection = TestSection(location, this)
                adapter.addSection(testSection)
            }
        } else {
            for (location in locations) {
                val testSection = TestSection(location, this)
                adapter.addSection(testSection)
            }
        }

        // A new layout manager and adapter are set on every load, replacing the previous list
        // entirely.
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    private fun showProgressBar(show : Boolean) {
        refreshLayout.isRefreshing = show
    }

    private fun onTestsLoaded(locations : List<Location>) {
        Timber.d("Tests loaded! Total = ${locations.size}")
        AppAnalytics.trackEvent("testi.test.list.result", listOf(Pair("result", "${locations.size}")))
        showProgressBar(false)
        // Both branches look up emptyView through view!!, so the result must arrive while the
        // fragment still has its view.
        if (locations.size != 0) {
            recyclerView.visibility = View.VISIBLE
            val emptyView = view!!.findViewById<LinearLayout>(R.id.emptyView)
            emptyView.visibility = View.GONE
            createListAdapter(locations.toMutableList())
        } else {
            recyclerView.visibility = View.GONE
            val emptyView = view!!.findViewById<LinearLayout>(R.id.emptyView)
            emptyView.visibility = View.VISIBLE
        }
    }

    private fun onTestsLoadFail(throwable: Throwable) {
        Timber.d(throwable)
        showProgressBar(false)
        // For a DelayException only the timer is shown in errorView. The list's visibility is left
        // unchanged, so any list already shown stays visible.
        if (throwable is DelayException) {
            showTimer(

                    throwable,
                    view!!.findViewById<TextView>(R.id.errorView),
                    refreshLayout)
            AppAnalytics.trackEvent("testi.test.list.delay.between.requests")
        } else {
            recyclerView.visibility = View.GONE
            val emptyView = view!!.findViewById<LinearLayout>(R.id.emptyView)
            emptyView.visibility = View.VISIBLE
            AppAnalytics.trackEvent("testi.test.list.network_error", listOf(Pair("exception", throwable.message.orEmpty())))
        }
    }

    override fun onConnectivityChange(isConnected: Boolean) {

    }

    /**
     * These fields carry the clicked location and date across the ad, because the ad's close
     * callback receives only a Boolean.
     */
    private var lastLocation: String? = ""
    private var lastDate: String? = null

    override fun onLocationItemClick(location: Location, date: String?) {

        lastLocation = location.name
        lastDate = date
        if (UserManager.isCurrentUserPremium()) {
            TestDetailsActivity.start(activity!!, "Book your driving test", location.name, date)
            return
        } else {
            val mainActivity = activity as MainActivity
            val currentDate = Date()
            // With no stored value, the default of now gives a difference of 0. In that case the
            // ad is tried only if the configured interval is 0 or less.
            val lastTime = Prefs.getLong("InterstitialAdTime", currentDate.time)
            // The remote interval is in seconds and is multiplied by 1000 to compare with
            // milliseconds. For example, 300 gives 300000 ms. The back-dating in onViewCreated
            // subtracts exactly 300000 ms, so the first click qualifies only when the remote value
            // is 300 or less.
            if (currentDate.time - lastTime >= RemoteConfig.get().config().getLong("interstitialInterval") * 1000) {
                val launched = mainActivity.showInterstitialAd() {
                    onAdClosed(it)
                }

                // If no ad was shown, the stored time is left unchanged, so the next click tries
                // the ad again. Details and the premium demo then open immediately.
                if (!launched) {
                        TestDetailsActivity.start(mainActivity, "Book your driving test", location.name, date)
                        PremiumDemoActivity.start(mainActivity)
                } else {
                    // The ad time is recorded only when an ad actually launches. In that case the
                    // details screen is opened later by onAdClosed rather than here.
                    Prefs.putLong("InterstitialAdTime", currentDate.time)
                }
            } else {
                TestDetailsActivity.start(mainActivity, "Book your driving test", location.name, date)
                PremiumDemoActivity.start(mainActivity)
            }
        }


    }

    private fun onAdClosed(result: Boolean) {
        // Opens the same pair of screens as the no-ad path, using the fields saved in
        // onLocationItemClick.
        TestDetailsActivity.start(activity!!, "Book your driving test", lastLocation, lastDate)
        PremiumDemoActivity.start(activity!!)
    }

    companion object {
        /**
         * 5 * 60 * 1000 = 300000 ms, an Int widened to Long when it is subtracted from the current
         * time.
         */
        private const val INTERSTATIAL_INTERVAL = 5 * 60 * 1000
    }
}
