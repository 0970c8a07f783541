/*
 * Runs a sign-in inside one shared WebView instead of through the server. bindWebViewInService
 * must run first, because requestLogin fails at once without a view. requestLogin gives the view a
 * fresh LoginClient and loads the login URL. The client fills in and submits the form on the first
 * finished page, then passes the next page's HTML to readResult. readResult turns that HTML into
 * the result object and caches only successful sign-ins in LoginCodeCache.
 */
package com.obnebex.testi.network.login

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obnebex.testi.constants.AppConstants
import com.obnebex.testi.constants.LoginCodeCache
import com.obnebex.testi.data.hasTestRef
import com.obnebex.testi.network.ServiceLocator
import com.obnebex.testi.network.TestBookingWebClient
import com.obnebex.testi.network.TestsParser
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Signs in on the booking site on the device: a hidden WebView loads the login page, fills in the
 * licence and reference, submits, and reads the page that comes back into the JSON that
 * JsonResponseHandler parses (done, blocked, error, user, locations_to_dates_mapping).
 */
object LoginService {
    /**
     * Shared by every request. It is null before the first bind and after an unbind with keep set
     * to false.
     */
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    fun bindWebViewInService(activity: Activity, onBind: (WebView?) -> Unit) {
        // The client below checks, fills and submits the form and reads the page by running script
        // in it, so JavaScript must be on.
        webView = WebView(activity).apply { settings.javaScriptEnabled = true }
        // The caller gets the new view so it can attach it, for example as the first child of the
        // login screen's web container.
        onBind(webView)
    }

    fun unbindWebViewInService(activity: Activity, keep: Boolean, onUnbind: (WebView?) -> Unit) {
        // onUnbind runs before destroy, so the caller can detach a view that is still alive. With
        // keep set, the view stays usable for requestLogin.
        onUnbind(webView)
        if (!keep) {
            webView?.destroy()
            webView = null
        }
    }

    fun requestLogin(activity: Activity, licence: String, reference: String, action: String, callback: ServiceLocator.JsonCallback) {
        // A cached result for the same licence and reference is returned at once, and no page is
        // loaded.
        LoginCodeCache.get(licence, reference)?.let { return callback.onResult(it) }
        val view = webView ?: return callback.onError("No web view to sign in with")
        // A new client per request resets submitted to false and sends the answer to this
        // request's callback only.
        view.webViewClient = LoginClient(licence, reference, callback)
        view.loadUrl(AppConstants.LOGIN_URL)
    }

    /**
     * Reads the page after the login form was sent. The html is the JSON-encoded string that
     * evaluateJavascript returns.
     */
    fun readResult(licence: String, reference: String, encodedHtml: String): JSONObject {
        // evaluateJavascript returns the page as a JSON string literal, and nextValue unquotes it.
        // Any other value is treated as a page with no content.
        val html = JSONTokener(encodedHtml).nextValue() as? String ?: ""
        // done is true in every result this method returns.
        val result = JSONObject().put("done", true)
        if (html.contains(TestBookingWebClient.captcha) || html.contains(TestBookingWebClient.unavailable)) {
            // A blocked page stops here with only done and blocked set, and nothing is cached, so
            // a retry loads the site again.
            return result.put("blocked", true)
        }
        val siteError = textAfter(html, "error-summary")
        val location = textAfter(html, "id=\"" + TestBookingWebClient.chosenTestCenter + "\"")
        // The site's own error message wins over the missing-centre case. For example, a page with
        // no error summary and no chosen-centre element gives error "unknown".
        if (siteError != null || location == null) {
            return result.put("error", siteError ?: "unknown")
        }
        // An empty error string marks success.
        result.put("error", "").put("user", JSONObject()
            .put("licenceNumber", licence).put("theoryNumber", reference).put("location", location))
        val dates = TestsParser.getAvailableTestDatesInCalendar(encodedHtml)
        // When the parser finds no dates, or returns null, the mapping key is left out instead of
        // being written as an empty array.
        if (!dates.isNullOrEmpty()) {
            result.put("locations_to_dates_mapping", JSONObject().put(location, JSONArray(dates)))
        }
        // Only a full success reaches the cache.
        LoginCodeCache.put(licence, reference, result)
        return result
    }

    /** The first text inside the element whose opening tag holds [marker]. */
    private fun textAfter(html: String, marker: String): String? =
        Regex(Regex.escape(marker) + "[^>]*>\\s*(?:<[^>]+>\\s*)*([^<]+)").find(html)?.groupValues?.get(1)?.trim()

    /**
     * Handles two page loads: the first must hold the login form, and every later one is read as
     * the answer.
     */
    private class LoginClient(
        private val licence: String,
        private val reference: String,
        private val callback: ServiceLocator.JsonCallback
    ) : WebViewClient() {
        // Set just before submitting, so the response page is read instead of being filled in
        // again.
        private var submitted = false

        override fun onPageFinished(view: WebView, url: String) {
            if (submitted) {
                TestBookingWebClient.webviewToString(view) { html -> callback.onResult(readResult(licence, reference, html)) }
                return
            }
            // A first page without the licence field ends the attempt with error "unknown", and
            // nothing is submitted.
            TestBookingWebClient.isFieldExist(view, TestBookingWebClient.drivingLicenceNumber) { exist ->
                if (!exist) {
                    callback.onResult(JSONObject().put("done", true).put("error", "unknown"))
                    return@isFieldExist
                }
                submitted = true
                TestBookingWebClient.injectField(view, TestBookingWebClient.drivingLicenceNumber, licence)
                // hasTestRef decides which form field receives the reference: the application
                // reference number or the theory test pass number.
                TestBookingWebClient.injectField(view, if (reference.hasTestRef()) TestBookingWebClient.applicationReferenceNumber
                    else TestBookingWebClient.theoryTestPassNumber, reference)
                // Submitting starts a navigation whose onPageFinished takes the submitted branch
                // above.
                TestBookingWebClient.submit(view)
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only a main-frame failure fails the sign-in. Errors on sub-resources of the page are
            // ignored.
            if (request.isForMainFrame) callback.onError(error.description.toString())
        }
    }
}
