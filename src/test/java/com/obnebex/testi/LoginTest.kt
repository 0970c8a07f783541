/*
 * Robolectric tests of the login screen against the local server. Seeded details sign in, are
 * saved in UserPrefs, and send the next start straight to MainActivity. Find checks, in order, the
 * form of the details, the connection, the server's answer and then the attempt limits. The links
 * open BrowserActivity, and a push intent opens TestDetailsActivity. One test drives
 * LoginService's WebView by hand through both page loads. tearDown switches the on-device path off
 * again.
 */
package com.obnebex.testi

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obnebex.testi.activities.BrowserActivity
import com.obnebex.testi.activities.LoginActivity
import com.obnebex.testi.activities.MainActivity
import com.obnebex.testi.activities.TestDetailsActivity
import com.obnebex.testi.constants.AppConstants
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.network.ApiError
import com.obnebex.testi.server.TestiServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() = startServer()

    @After
    fun tearDown() {
        // Remote config defaults are shared by the whole process, so the flag one test sets would
        // otherwise carry into the next.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("useRegisterOnDevice" to false))
    }

    /**
     * setup takes the activity through create, start and resume, so its views and listeners are
     * live.
     */
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java, launcherIntent()).setup().get()

    /**
     * Enters both fields and clicks Find, the same way a user does.
     */
    private fun LoginActivity.press(licence: String, reference: String) {
        findViewById<EditText>(R.id.license).setText(licence)
        findViewById<EditText>(R.id.reference).setText(reference)
        findViewById<TextView>(R.id.find).performClick()
    }

    private fun LoginActivity.errorText() = findViewById<TextView>(R.id.error).text.toString()

    @Test
    fun seededDetailsSignInAndTheNextStartGoesStraightToTheMainScreen() {
        val activity = login()
        activity.press("MORGA753116SM9IJ", "31234567")
        // Sign-in finishes asynchronously. peek leaves the intent in place for the assertion on
        // the next line.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("u1", UserPrefs.userId)
        assertTrue(UserPrefs.signedIn)
        // The preferred location comes from the server's seeded record for u1.
        assertEquals("Barnet (London)", UserPrefs.preferredLocation())

        // create alone is enough, because the forward to MainActivity happens in onCreate.
        val again = Robolectric.buildActivity(LoginActivity::class.java, launcherIntent()).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun findChecksDetailsConnectionAndServerAndLocksAfterThreeAttempts() {
        val activity = login()
        activity.press("SHORT", "31234567")
        // A licence that is too short is refused before any request is made, so the message is
        // there without waiting.
        assertEquals("Your login details are incorrect. Please check and try again.", activity.errorText())

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network, Find stops before contacting the server.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.press("MORGA753116SM9IJ", "31234567")
        assertTrue(activity.errorText().startsWith("No internet connection."))
        // The network is restored so the next presses reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(network)

        activity.press("WRONG1234567890", "39999999")
        // These details reach the server, and its not-found answer becomes this message.
        idleUntil { activity.errorText() == "We could not find a booking with these details." }
        // an error body without the expected fields gives the general message
        val body = "{\"error\":\"Bad gateway\"}".toResponseBody("application/json".toMediaType())
        assertEquals("An error occurred", ApiError(HttpException(Response.error<Any>(502, body))).message)
        // the register call allows two in a minute, so the third attempt is refused by the app itself
        activity.press("WRONG1234567890", "39999999")
        idleUntil { activity.errorText() == "We could not find a booking with these details." }
        activity.press("WRONG1234567890", "39999999")
        // This is the third server attempt in the minute, refused by the app's own limit.
        idleUntil { activity.errorText() == "Try again later" }
        activity.press("WRONG1234567890", "39999999")
        // After three presses with these details, the next press shows the lock message with the
        // time left and disables Find.
        idleUntil { activity.errorText().startsWith("Too many login attempts - try again in") }
        assertTrue(!activity.findViewById<TextView>(R.id.find).isEnabled)
    }

    @Test
    fun linksOpenTheBrowserAndAPushOpensTheTestDetails() {
        val activity = login()
        activity.findViewById<TextView>(R.id.faq).performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, browser.component!!.className)
        // The URL travels in the "link" extra.
        assertEquals(AppConstants.FAQ_URL, browser.getStringExtra("link"))

        // The google.message_id extra marks the intent as coming from a push, so LoginActivity
        // passes location and date on to TestDetailsActivity.
        val push = Intent(launcherIntent()).putExtra("google.message_id", "1")
            .putExtra("location", "Hendon (London)").putExtra("date", "Thursday 7 March 2024 2:30")
        val fromPush = Robolectric.buildActivity(LoginActivity::class.java, push).create().get()
        val details = shadowOf(fromPush).nextStartedActivity
        assertEquals(TestDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("Hendon (London)", details.getStringExtra("location"))
        assertEquals("Thursday 7 March 2024 2:30", details.getStringExtra("date"))
    }

    @Test
    fun onDeviceSignInFillsTheSiteAndRegistersWithItsPayload() {
        // Set before login() creates the activity, so the on-device path is chosen at creation.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("useRegisterOnDevice" to true))
        val activity = login()
        // The activity placed LoginService's bound WebView as the first child of the web
        // container.
        val webView = activity.findViewById<FrameLayout>(R.id.webcontainer).getChildAt(0) as WebView
        activity.press("NEWDR123456AB7CD", "30000001")
        val page = shadowOf(webView)
        // With the flag on, Find loads the booking site's login page and makes no server call.
        assertEquals(AppConstants.LOGIN_URL, page.lastLoadedUrl)

        // the login page: the form is there, so the client fills it in and submits
        page.webViewClient.onPageFinished(webView, AppConstants.LOGIN_URL)
        // Answers the field check as evaluateJavascript would, with a JSON-quoted page that holds
        // the licence field's id, so the check passes.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"<input id=\\\"driving-licence-number\\\">\"")
        // Submitting is done by loading a javascript: URL.
        assertEquals("javascript:(function() { document.forms[0].submit()})()", page.lastLoadedUrl)

        // the booking page that comes back
        val html = "<html><body><div id=\"chosen-test-centre\"><p>Mitcham \"Eastfields\" (London)</p></div>" +
            "<label data-datetime-label=\"Tuesday 12 March 2024 9:00am\">x</label></body></html>"
        // Because submitted is already true, this finished page is read as the answer whatever its
        // URL.
        page.webViewClient.onPageFinished(webView, "https://driverpracticaltest.dvsa.gov.uk/manage")
        // JSONObject.quote produces the same encoding evaluateJavascript returns, which readResult
        // unquotes.
        page.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(html))
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        // Registration sent the parsed user to the server, so exactly one stored user has this
        // licence.
        val user = TestiServer.users.values.single { it.getString("licenceNumber") == "NEWDR123456AB7CD" }
        assertEquals("Mitcham \"Eastfields\" (London)", user.getString("location"))
        // The date comes from the page's datetime label.
        assertTrue("Tuesday 12 March 2024 9:00am" in TestiServer.dates.getValue("Mitcham \"Eastfields\" (London)"))
        assertEquals(user.getString("_id"), UserPrefs.userId)
    }
}
