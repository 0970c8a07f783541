/*
 * Subclasses get a shared API client, one progress dialog slot, keyboard helpers and a
 * connectivity flag. The flag is set by a check in onCreate and then updated by a watch that
 * starts in each onStart. Subscriptions passed to addDisposable are gathered in one list and
 * disposed in onDestroy, and the countdown timer is cancelled there too. Connectivity results
 * arrive on the main thread through the abstract onConnectivityChanged, so subclasses can touch
 * views in that callback.
 */
package com.obnebex.testi.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.CountDownTimer
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.obnebex.testi.R
import com.obnebex.testi.constants.NetworkUtils
import com.obnebex.testi.network.ApiProvider
import com.obnebex.testi.network.UserService
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import timber.log.Timber

/**
 * The base activity class.
 * Tracks network connectivity, disposes subscriptions on destroy,
 * fixes the back button icon color, and adds a ProgressDialog.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Holds at most one dialog, because showProgressDialog dismisses the current one before it
     * stores a new one.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Grows with each addDisposable call and is only walked in onDestroy; entries stay in the list
     * after they are disposed.
     */
    private val disposables = ArrayList<Disposable>()

    /**
     * ApiProvider.get() runs on the first read of apiClient, and later reads return that same
     * value.
     */
    private val apiClientLazy = lazy { ApiProvider.get() }
    val apiClient: UserService
        get() = apiClientLazy.value

    private var countDownTimer: CountDownTimer? = null
    private var connectivityWatch: Disposable? = null
    /**
     * Set by the connectivity watch on each emission, and set to true when the check itself
     * errors.
     */
    var isConnected = false

    /**
     * Null is ignored, so callers can pass a nullable subscription directly.
     */
    fun addDisposable(disposable: Disposable?) {
        disposable?.let { disposables.add(it) }
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    fun hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    fun toggleKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * A null title or message is passed straight to ProgressDialog.show.
     */
    fun showProgressDialog(title: String? = null, message: String? = null) {
        dismissProgressDialog()
        progressDialog = ProgressDialog.show(this, title, message)
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the context with ViewPump so view inflation goes through it; the !! throws if
        // newBase is null.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gives isConnected a value before the first emission from the watch started in onStart.
        isConnected = NetworkUtils.isNetworkAvailable(this)
        try {
            // Tints the back arrow with the accent colour; if the drawable or colour is missing,
            // the exception is swallowed and the default up indicator stays.
            val upArrow = resources.getDrawable(R.drawable.baseline_arrow_back_black_24).apply {
                setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
            }
            supportActionBar?.setHomeAsUpIndicator(upArrow)
        } catch (ignore: Resources.NotFoundException) {
        }
    }

    /**
     * Called on the main thread with the value just stored in isConnected.
     */
    abstract fun onConnectivityChanged(isConnected: Boolean)

    override fun onDestroy() {
        // Only live subscriptions are disposed; ones already disposed, such as a replaced
        // connectivity watch, are skipped.
        disposables.forEach { disposable ->
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
        countDownTimer?.cancel()
        super.onDestroy()
    }

    private fun subscribeConnectivity() {
        // The watch of an earlier start is replaced, so only one stays live.
        connectivityWatch?.dispose()
        // Each network change triggers an internet check through flatMapSingle, so the flag
        // reflects reachability rather than just an attached network; the check runs on the io
        // scheduler.
        connectivityWatch = ReactiveNetwork.observeNetworkConnectivity(applicationContext)
                .flatMapSingle { _ -> ReactiveNetwork.checkInternetConnectivity() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { connectivity ->
                    Timber.d("CONNECTIVITY CHANGE! Status: " + connectivity)
                    isConnected = connectivity
                    onConnectivityChanged(isConnected)
                }, Consumer<Throwable> { throwable ->
                    Timber.e(throwable)
                    // Assume a connection when the connectivity check itself fails
                    isConnected = true
                    onConnectivityChanged(isConnected)
                })
        addDisposable(connectivityWatch)
    }

    override fun onStart() {
        super.onStart()
        // This runs on every onStart. The subscription is kept in disposables until onDestroy.
        subscribeConnectivity()
    }
}
