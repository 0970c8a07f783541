/*
 * Shows the available driving test centers as a sectioned list, loading them from the API when the
 * activity reports a connection and from the local database otherwise. Loads start on view
 * creation, on pull-to-refresh and on bus events, and each one either lists the locations or shows
 * an empty or rate-limit error state. Picking a location opens the details screen at once for
 * premium users. Others may first see an interstitial ad, timed through the stored
 * InterstitialAdTime, and then the details and premium demo screens.
 */
package com.obnebex.testi.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cafe.adriel.kbus.KBus
import com.kobakei.ratethisapp.RateThisApp
import com.pixplicity.easyprefs.library.Prefs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obnebex.testi.PremiumChangedEvent
import com.obnebex.testi.R
import com.obnebex.testi.TestiApp
import com.obnebex.testi.TestsRefreshEvent
import com.obnebex.testi.activities.MainActivity
import com.obnebex.testi.activities.PremiumDemoActivity
import com.obnebex.testi.activities.TestCentersActivity
import com.obnebex.testi.activities.TestDetailsActivity
import com.obnebex.testi.adapter.LocationAdapter
import com.obnebex.testi.adapter.LocationCallback
import com.obnebex.testi.constants.Analytics
import com.obnebex.testi.constants.RemoteConfigManager
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.data.Location
import com.obnebex.testi.network.ApiException
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.Date

class TestListFragment : BaseFragment(), LocationCallback {

    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    /**
     * Both views are looked up again on every access through requireView, so they may only be read
     * while the fragment's view exists, as they are in the load callbacks.
     */
    private val errorView get() = requireView().findViewById<TextView>(R.id.errorView)
    private val emptyView get() = requireView().findViewById<View>(R.id.emptyView)

    /**
     * Kept from the last selection so onAdClosed can open the same details after the ad finishes.
     */
    private var selectedLocationName: String = ""
    private var selectedDate: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout root must be a SwipeRefreshLayout, or this cast throws.
        refreshLayout = inflater.inflate(
            R.layout.fragment_tests,
            container,
            false
        ) as SwipeRefreshLayout
        recyclerView = refreshLayout.findViewById(R.id.recyclerView)

        // A pull counts as a user refresh, which changes the API call's isUser flag and the
        // analytics event.
        refreshLayout.setOnRefreshListener { loadTests(true) }
        setHasOptionsMenu(true)
        return refreshLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val refreshDisposable = KBus.publishSubject.ofType(TestsRefreshEvent::class.java).subscribe {
            loadTests(false)
        }
        // Both subscriptions are stored under this fragment's key, so the second lookup finds the
        // composite made here and onDestroy's KBus.unsubscribe(this) is the paired release.
        var refreshDisposables = KBus.disposables[this]
        if (refreshDisposables == null) {
            refreshDisposables = CompositeDisposable()
            KBus.disposables[this] = refreshDisposables
        }
        refreshDisposables.add(refreshDisposable)

        val premiumDisposable = KBus.publishSubject.ofType(PremiumChangedEvent::class.java).subscribe {
            RateThisApp.showRateDialogIfNeeded(context)
        }
        var premiumDisposables = KBus.disposables[this]
        if (premiumDisposables == null) {
            premiumDisposables = CompositeDisposable()
            KBus.disposables[this] = premiumDisposables
        }
        premiumDisposables.add(premiumDisposable)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first leaves the menu holding only this fragment's items.
        menu.clear()
        inflater.inflate(R.menu.menu_tests, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.editTests) {
            TestCentersActivity.start(this)
        }

        // The editTests branch does not consume the event; the result still comes from the
        // superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Record the last interstitial as shown 5 minutes ago
        Prefs.putLong("InterstitialAdTime", Date().time - 5 * 60 * 1000)

        // Runs after the ad timestamp is reset, so the first load and the first tap see that
        // value.
        loadTests(false)
    }

    override fun onLocationSelected(location: Location, date: String) {
        selectedLocationName = location.name
        selectedDate = date

        if (UserPrefs.isPremium()) {
            TestDetailsActivity.start(
                requireActivity(),
                "Book your driving test",
                location.name,
                date
            )
        } else {
            (activity as MainActivity).run mainActivity@{
                // If no timestamp was ever stored, the default equals now, so the elapsed time is
                // 0 and no ad is shown.
                val now = Date()
                val lastAdTime =
                    Prefs.getLong("InterstitialAdTime", now.time)
                // The remote value is in seconds: 300 becomes 300000 ms, which onViewCreated's
                // reset already satisfies, so the first tap after opening may show an ad.
                val interval =
                    RemoteConfigManager.getInstance().config.getLong("interstitialInterval") * 1000

                // Because of the short-circuit, showInterstitialThen is called only once the
                // interval has passed. When it returns true, navigation waits for onAdClosed.
                // Otherwise both screens open here and the timestamp stays as it was.
                if (now.time - lastAdTime >= interval &&
                    showInterstitialThen(this@TestListFragment::onAdClosed)
                ) {
                    Prefs.putLong("InterstitialAdTime", now.time)
                } else {
                    TestDetailsActivity.start(
                        this@mainActivity,
                        "Book your driving test",
                        location.name,
                        date
                    )
                    PremiumDemoActivity.start(this@mainActivity)
                }
            }
        }
    }

    private fun onAdClosed(result: Boolean) {
        TestDetailsActivity.start(
            requireActivity(),
            "Book your driving test",
            selectedLocationName,
            selectedDate
        )
        PremiumDemoActivity.start(requireActivity())
    }

    /**
     * isUser is true only for a pull-to-refresh, and false for loads started by the app.
     */
    private fun loadTests(isUser: Boolean) {
        setRefreshing(true)

        (activity as MainActivity).run {
            // Online loads come from the API with the stored user id. Offline loads read the
            // local database on the io scheduler and deliver on the main thread, because the
            // callbacks touch views.
            val disposable = if (isConnected) {
                Timber.d("Connected! Loading from API...")
                apiClient.getAvailableTests(
                    isUser,
                    UserPrefs.userId,
                    this@TestListFragment::onTestsLoaded,
                    this@TestListFragment::onTestsLoadFail
                )
            } else {
                Timber.d("Offline! Loading from LOCAL DATABASE...")
                TestiApp.app.database.getLocationDao()
                    .getAll()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            onTestsLoaded(it)
                        },
                        {
                            onTestsLoadFail(it)
                        }
                    )
            }

            // The activity keeps the subscription from either branch, so this fragment does not
            // dispose it.
            addDisposable(disposable)
        }

        if (isUser) {
            Analytics.logEvent("testi.test.list.refresh")
        } else {
            Analytics.logEvent("testi.test.list.refresh-by-the-app")
        }
    }

    /**
     * Refreshing stops first, so the spinner clears in both failure branches.
     */
    private fun onTestsLoadFail(throwable: Throwable) {
        Timber.e(throwable)

        setRefreshing(false)

        if (throwable is ApiException) {
            // The message and layout handling come from the base class; only ApiException failures
            // take this path.
            showRateLimitError(throwable, errorView, refreshLayout)

            Analytics.logEvent("testi.test.list.delay.between.requests")
        } else {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            // A null message is logged as an empty string.
            Analytics.logEvent(
                "testi.test.list.network_error",
                listOf("exception" to throwable.message.orEmpty())
            )
        }
    }

    private fun setRefreshing(show: Boolean) {
        refreshLayout.isRefreshing = show
    }

    private fun onTestsLoaded(locations: List<Location>) {
        Timber.d("Tests loaded! Total = ${locations.size}")

        Analytics.logEvent(
            "testi.test.list.result",
            listOf("result" to locations.size.toString())
        )

        setRefreshing(false)
        // An empty result hides the list and shows the empty view, and any adapter set by an
        // earlier load stays attached behind it.
        if (locations.size == 0) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            // The copy lets showLocations remove the preferred entry without changing the list it
            // received.
            showLocations(locations.toMutableList())
        }
    }

    /**
     * Each location becomes its own section, and a new adapter and layout manager replace the
     * previous ones on every load.
     */
    private fun showLocations(locations: MutableList<Location>) {
        val itemAdapter = SectionedRecyclerViewAdapter()

        val preferredCenter = UserPrefs.preferredLocation()

        if (TextUtils.isEmpty(preferredCenter)) {
            for (location in locations) {
                val adapter = LocationAdapter(location, this)
                itemAdapter.addSection(adapter)
            }
        } else {
            // The preferred test center goes first
            val preferredLocation =
                locations.find { it.name.lowercase() == preferredCenter.lowercase() }

            if (preferredLocation != null) {
                itemAdapter.addSection(LocationAdapter(preferredLocation, this))
                // Removed so the loop below does not add it a second time; with no match the
                // original order is kept.
                locations.remove(preferredLocation)
            }

            for (location in locations) {
                val adapter = LocationAdapter(location, this)
                itemAdapter.addSection(adapter)
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = itemAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 777 is handled. RESULT_OK reloads the list as an app refresh and
        // refreshes the profile, and result code 778 unlocks premium in the activity.
        if (requestCode == 777) {
            if (resultCode == Activity.RESULT_OK) {
                loadTests(false)
                (requireActivity() as MainActivity).refreshProfile()
            } else if (resultCode == 778) {
                (requireActivity() as MainActivity).onPremiumUnlocked()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        KBus.unsubscribe(this)
    }
}
