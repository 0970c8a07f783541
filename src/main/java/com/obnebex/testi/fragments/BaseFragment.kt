/*
 * Gives fragments shared cleanup and wait handling. Rx subscriptions registered through bind, the
 * retry countdown and the progress dialog are all released in onDestroyView. showTimer disables a
 * refresh view and shows the remaining wait in an error label until the DelayException's timeLeft
 * runs out, then restores both. isCountDownShown stays true for that span.
 */
package com.obnebex.testi.fragments

import android.app.ProgressDialog
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.view.View
import android.widget.TextView
import com.obnebex.testi.network.DelayException
import com.obnebex.testi.utils.DateUtil
import io.reactivex.disposables.Disposable

abstract class BaseFragment: Fragment() {

    var isCountDownShown = false

    abstract fun onConnectivityChange(isConnected: Boolean)

    val disposables = ArrayList<Disposable>()

    fun bind(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onDestroyView() {
        // Only subscriptions that are still active are disposed.
        disposables.forEach {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        timer?.cancel()
        hideProgressDialog()
        super.onDestroyView()
    }

    private var timer: CountDownTimer? = null

    fun showTimer(exception: DelayException, errorView: TextView, refreshView: View) {
        isCountDownShown = true
        // Cancelling any running countdown first stops two timers from writing to the same label.
        timer?.cancel()
        refreshView.isEnabled = false
        // timeLeft is in seconds, so 90 becomes 90000 ms.
        timer = object : CountDownTimer(exception.timeLeft * 1000, 1) {
            override fun onTick(millisUntilFinished: Long) {
                // Milliseconds are cut to whole seconds before formatting, so 89999 shows as 89.
                val text = DateUtil.dateToText(millisUntilFinished / 1000)
                errorView.text = "You can try again in $text"
                errorView.visibility = View.VISIBLE
            }

            override fun onFinish() {
                errorView.visibility = View.GONE
                isCountDownShown = false
                refreshView.isEnabled = true
            }
        }
        timer?.start()
    }

    private var progressDialog: ProgressDialog? = null
    fun showProgressDialog(title: String? = null, message: String? = null) {
        if (activity != null) {
            // The old dialog is dismissed before its reference is replaced, so no earlier dialog
            // is left on screen.
            hideProgressDialog()
            progressDialog = ProgressDialog.show(activity, title, message)
        }
    }

    fun hideProgressDialog() {
        progressDialog?.dismiss()
    }
}
