/*
 * Shows the user's main test centre and lets them manage up to three extra nearby centres.
 * onCreate loads the stored user, then onUserLoaded and bindUser fill the list, the main centre
 * label and a tip. Premium users add a centre through the menu: available locations come from the
 * server, and the choice is made in a search dialog. Removing goes through the adapter's position
 * callback and a confirm dialog. Both paths build a new list from user.nearByLocations and send it
 * through updateLocations, whose success replaces user, rebinds the views and sets the activity
 * result.
 */
package com.obnebex.testi.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.obnebex.testi.R
import com.obnebex.testi.adapter.IndexCallback
import com.obnebex.testi.adapter.TestCentreAdapter
import com.obnebex.testi.constants.Analytics
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.data.User
import com.obnebex.testi.fragment.BaseFragment
import com.obnebex.testi.network.ApiError
import com.obnebex.testi.network.ApiProvider
import com.obnebex.testi.network.Locations
import app.search.SearchDialog
import timber.log.Timber

class TestCentersActivity : BaseActivity(), IndexCallback {
    companion object {
        fun start(fragment: BaseFragment) {
            // Starts the screen under request code 777, so the calling fragment can receive 778 or
            // RESULT_OK as set by onLocationsUpdated or onActivityResult.
            fragment.startActivityForResult(Intent(fragment.activity,
                TestCentersActivity::class.java), 777)
        }
    }
    /**
     * Set by onUserLoaded and later by onLocationsUpdated. The add, remove and update paths read
     * it, so they must run only after the first load completes, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var user: User
    /**
     * Each getter calls findViewById on every access, so these work only after setContentView in
     * onCreate.
     */
    private val recyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)
    private val rootView get() = findViewById<View>(R.id.rootView)
    private val testCentre get() = findViewById<TextView>(R.id.testCentre)
    private val tipView get() = findViewById<TextView>(R.id.tipView)
    /**
     * Becomes true only in onActivityResult. After that, each successful save reports 778 instead
     * of RESULT_OK.
     */
    private var centresChanged: Boolean = false

    private fun requestAddCentre() {
        Timber.d("addCentre")
        // The limit check uses the adapter's row count. If no adapter is bound yet, the request
        // goes ahead.
        if (recyclerView.adapter != null && recyclerView.adapter!!.itemCount == 3) {
            Snackbar.make(rootView,
                    "In order to add an additional test centre, please remove an existing one first.",
                    Snackbar.LENGTH_SHORT).show()
            return
        }

        // The loaded locations arrive in showLocationsDialog, and any failure goes to
        // onFailedToLoadLocations.
        ApiProvider.get()
                .loadLocations(this, user, this::showLocationsDialog, this::onFailedToLoadLocations)
    }

    private fun removeCentre(index: Int) {
        // Works on a copy, so user keeps its list until the server confirms. An index outside the
        // copy, such as 3 in a list of size 3, is ignored.
        val centresList: MutableList<String> = user.nearByLocations.toMutableList()
        if (index < 0 || index >= centresList.size) {
            return
        }

        centresList.removeAt(index)
        updateLocations(centresList)
        Analytics.logEvent("testi.test.centres.remove")
    }

    private fun loadUser() {
        addDisposable(UserPrefs.loadUser(this::onUserLoaded, this::onFailedLoadUser))
    }

    private fun onFailedLoadUser(error: Throwable) {
        Timber.e(error)
        // Without a user the screen cannot bind or save anything, so it closes.
        finish()
    }

    private fun onFailedToLoadLocations(error: Throwable) {
        dismissProgressDialog()
        val message = ApiError(error).message
        Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show()
    }

    private fun onFailedToUpdateLocations(error: Throwable) {
        Analytics.logEvent("testi.test.centres.update.fail")
        Timber.e(error)
        dismissProgressDialog()
        Snackbar.make(rootView, ApiError(error).message, Snackbar.LENGTH_SHORT).show()
    }

    private fun onLocationsUpdated(user: User) {
        Analytics.logEvent("testi.test.centres.update.succeed")
        dismissProgressDialog()
        this.user = user
        bindUser(user)
        // Runs after each successful save. For example, once a 778 result has come back from
        // another screen, every later save also reports 778.
        setResult(if (centresChanged) 778 else Activity.RESULT_OK)
    }

    private fun onUserLoaded(user: User) {
        dismissProgressDialog()
        this.user = user
        bindUser(user)
    }

    private fun showLocationsDialog(locations: ArrayList<String>?) {
        dismissProgressDialog()

        // A null or empty result only closes the progress dialog, and no search is shown.
        if (locations == null || locations.size <= 0) {
            return
        }

        // The picked item is appended to a copy of the current list and saved. The keyboard opened
        // below for the search is then hidden.
        SearchDialog.create(this, locations, SearchDialog.SelectListener { item ->
            val centresList: MutableList<String> = user.nearByLocations.toMutableList()
            centresList.add(item)
            updateLocations(centresList)
            hideKeyboard()
        }).show()
        toggleKeyboard()
        Analytics.logScreen(this, "testi.test.search-centres")
    }

    private fun bindUser(user: User) {
        recyclerView.layoutManager = LinearLayoutManager(this)

        //remove main test center from items
        // (the user's own list is changed, so adapter positions match it)
        var selfCenterIndex = -1
        val extraCentres: MutableList<String> = user.nearByLocations as MutableList<String>
        // The loop keeps the last case-insensitive match. For example, with location Leeds and
        // list [leeds, York], the index is 0, so [York] remains.
        for (i in 0 until user.nearByLocations.size) {
            val item = user.nearByLocations[i]
            if (item.lowercase().equals(user.location.lowercase())) {
                selfCenterIndex = i
            }
        }

        if (selfCenterIndex >= 0) {
            extraCentres.removeAt(selfCenterIndex)
        }
        recyclerView.adapter = TestCentreAdapter(this, extraCentres, this)

        testCentre.text = user.location

        // tip on how many centres can still be added
        val itemSize = user.nearByLocations.size
        tipView.apply {
            when (itemSize) {
                0 -> text = "You can add up to 3 additional test centres."
                1 -> text = "You can add 2 additional test centres."
                2 -> text = "You can add 1 additional test centre."
                3 -> text = "In order to add an additional test centre, please remove an existing one first."
            }
            visibility = View.VISIBLE
        }
    }

    private fun updateLocations(centres: List<String>) {
        // The progress dialog stays up until onLocationsUpdated or onFailedToUpdateLocations
        // dismisses it.
        showProgressDialog(message = "Saving...")
        addDisposable(ApiProvider.get().setUserLocations(user._id, Locations(centres),
                        this::onLocationsUpdated,
                        this::onFailedToUpdateLocations))
    }

    override fun onConnectivityChanged(isConnected: Boolean) {
    }

    override fun onPositionSelected(index: Int) {
        // Deleting needs a server call, so when offline a tap only shows a message.
        if (!isConnected) {
            Snackbar.make(rootView, "Internet connection not available!", Snackbar.LENGTH_SHORT).show()
            return
        }
        // create an alert dialog
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage("Are you sure want to delete?")

        alertDialog.setPositiveButton("Yes", DialogInterface.OnClickListener { _, _ ->
            removeCentre(index)
        })

        alertDialog.setNegativeButton("Cancel", null)
        alertDialog.create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 778 with RESULT_OK marks centres as changed. The result is set at
        // once, so leaving without a later save still reports 778.
        if (requestCode == 778 && resultCode == Activity.RESULT_OK) {
            centresChanged = true;
            setResult(778)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_centres)

        supportActionBar?.setTitle("Test Centres")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        loadUser()
        Analytics.logScreen(this, "testi.test.centres")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_test_centres, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.addCenter -> {
                // Non-premium users are sent to PremiumDemoActivity instead of the add flow.
                if (UserPrefs.isPremium()) {
                    requestAddCentre()
                    Analytics.logEvent("testi.test.centres.add")
                } else {
                    PremiumDemoActivity.start(this)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
