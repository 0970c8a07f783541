/*
 * Base for fragments that run Rx requests, show a progress dialog and block refreshes while rate
 * limited. Subclasses register subscriptions with addDisposable. onDestroyView disposes them,
 * cancels any countdown and dismisses the dialog before the view goes away. showRateLimitError
 * sets the rate-limited flag, disables the refresh control and counts down the wait carried by the
 * exception. It shows the remaining time until onFinish clears the flag and re-enables the
 * control.
 */
package com.obnebex.testi.fragment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obnebex.testi.constants.TimeFormatter
import com.obnebex.testi.network.ApiException
import io.reactivex.disposables.Disposable

abstract class BaseFragment : Fragment() {
    /**
     * Holds every subscription passed to addDisposable; onDestroyView disposes only those not
     * already disposed.
     */
    private val disposables = ArrayList<Disposable>()
    private var retryTimer: CountDownTimer? = null
    private var rateLimited: Boolean = false
    private var progressDialog: ProgressDialog? = null

    fun isRateLimited(): Boolean {
        return rateLimited
    }

    fun setRateLimited(rateLimited: Boolean) {
        this.rateLimited = rateLimited
    }

    override fun onDestroyView() {
        for (disposable in disposables) {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }

        // Stops a running countdown from writing to the views of a destroyed layout.
        retryTimer?.cancel()
        dismissProgress()
        super.onDestroyView()
    }

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun showProgress(title: String?, message: String?) {
        activity?.let {
            // Any open dialog is closed first, so only the newest one stays on screen.
            dismissProgress()

            progressDialog = ProgressDialog.show(activity, title, message)
        }
    }

    fun dismissProgress() {
        progressDialog?.dismiss()
    }

    @SuppressLint("SetTextI18n")
    fun showRateLimitError(
        exception: ApiException,
        errorView: TextView,
        refreshView: View
    ) {
        rateLimited = true
        // A second error replaces the running countdown instead of running alongside it.
        retryTimer?.cancel()
        refreshView.isEnabled = false

        // The exception's code is taken as seconds, so 90 gives a 90000 ms timer. Each tick shows
        // the remaining whole seconds: 61500 ms left is formatted as 61.
        retryTimer = object : CountDownTimer(exception.getCode() * 1000L, 1L) {
            override fun onTick(millisUntilFinished: Long) {
                val result = TimeFormatter.formatDuration(millisUntilFinished / 1000)

                errorView.text = "You can try again in $result"
                errorView.visibility = View.VISIBLE
            }

            override fun onFinish() {
                errorView.visibility = View.GONE
                rateLimited = false
                refreshView.isEnabled = true
            }
        }.also { it.start() }
    }
}
