/*
 * Robolectric tests of the booking-change screen: TestDetailsActivity is opened for one centre and
 * slot, and its TestBookingWebClient is fed a run of Page web views that answer its scripts from
 * fixed ids and html. The tests check the forms it fills, the calendar link it clicks and reports
 * to the server, the not-found dialog and abandoning. open must run first, since it sets the
 * client that driveToCalendar uses.
 */
package com.obnebex.testi

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import cafe.adriel.kbus.KBus
import com.kobakei.ratethisapp.RateThisApp
import com.obnebex.testi.activities.MainActivity
import com.obnebex.testi.activities.TestDetailsActivity
import com.obnebex.testi.constants.AppConstants
import com.obnebex.testi.network.TestBookingWebClient
import com.obnebex.testi.server.TestiServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A booking-site page: answers the client's scripts from its element ids and html, and records what it is told to do. */
class Page(context: Context, private val ids: Set<String>, private val html: String) : WebView(context) {
    val loaded = mutableListOf<String>()
    val clicked = mutableListOf<String>()

    /**
     * Nothing is fetched; each URL the client loads into this page, including the values it fills
     * into forms, is kept for the tests to search.
     */
    override fun loadUrl(url: String) {
        loaded.add(url)
    }

    /**
     * Answers are JSON-encoded, as a real WebView returns them, and the callback runs before this
     * method returns. Clicks are matched first, so a click on an element by id is recorded, not
     * answered as that element; an id in ids gives a quoted div with that id, and any other id
     * gives null, read as a missing element.
     */
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        val id = Regex("getElementById\\('([^']+)'\\)").find(script)?.groupValues?.get(1)
        val answer = when {
            script.endsWith(".click()") -> "null".also { clicked.add(script) }
            script == "document.documentElement.outerHTML" -> JSONObject.quote(html)
            script.endsWith("BookingCalendar-dateLink').length") -> "2"
            script.endsWith("BookingCalendar-dateLink')[0].hash") -> "\"#date-2024-03-06\""
            script.endsWith("BookingCalendar-dateLink')[1].hash") -> "\"#date-2024-03-07\""
            id != null && id in ids -> "\"<div id=\\\"$id\\\"></div>\""
            else -> "null"
        }
        callback?.onReceiveValue(answer)
    }
}

@RunWith(RobolectricTestRunner::class)
class TestDetailsTest {
    private lateinit var controller: org.robolectric.android.controller.ActivityController<TestDetailsActivity>
    private lateinit var details: TestDetailsActivity
    private lateinit var client: TestBookingWebClient

    @Before
    fun setUp() {
        startServer()
        signInAs("u1")
    }

    private fun open(date: String) {
        val intent = Intent().putExtra("location", "Hendon (London)").putExtra("date", date)
        controller = Robolectric.buildActivity(TestDetailsActivity::class.java, intent).setup()
        details = controller.get()
        val webView = details.findViewById<WebView>(R.id.webView)
        // The client may be set only after setup returns, so the test polls for it before casting.
        idleUntil { shadowOf(webView).webViewClient is TestBookingWebClient }
        client = shadowOf(webView).webViewClient as TestBookingWebClient
        assertEquals(AppConstants.LOGIN_URL, shadowOf(webView).lastLoadedUrl)
    }

    /**
     * Title of the newest dialog, or null when none has been shown.
     */
    private fun title() = ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text

    /** Runs the client through login, centre and calendar pages; returns the calendar page. */
    private fun driveToCalendar(): Page {
        val calendar = "<a class=\"BookingCalendar-dateLink\" data-datetime-label=\"Wednesday 6 March 2024 9:10am\">6</a>" +
            "<a class=\"BookingCalendar-dateLink\" data-datetime-label=\"Thursday 7 March 2024 2:30pm\">7</a>"
        val pages = listOf(
            Page(details, setOf("driving-licence-number"), ""),
            Page(details, emptySet(), ""),
            Page(details, emptySet(), ""),
            Page(details, emptySet(), "<a id=\"centre-name-41\" class=\"test-centre-details-link\"><h2>Hendon (London)</h2></a>"),
            Page(details, emptySet(), calendar))
        // Every page is reported started and then finished under the same URL, so only its content
        // and its place in the run tell the client which page it has.
        pages.forEach {
            client.onPageStarted(it, "https://driverpracticaltest.dvsa.gov.uk/manage", null)
            client.onPageFinished(it, "https://driverpracticaltest.dvsa.gov.uk/manage")
        }
        // Login fields are filled on the first page, the centre search on the third and the centre
        // link clicked on the fourth; the second is only passed through.
        assertTrue(pages[0].loaded.any { it.contains("MORGA753116SM9IJ") })
        assertTrue(pages[0].loaded.any { it.contains("application-reference-number") && it.contains("31234567") })
        assertTrue(pages[2].loaded.any { it.contains("test-centres-input") && it.contains("Hendon (London)") })
        assertTrue(pages[3].loaded.any { it.contains("centre-name-41") })
        return pages[4]
    }

    @Test
    fun theTappedDateIsClickedAndTheCalendarIsReportedToTheServer() {
        // the list that asks for a rating once the change is done
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        var refreshed = false
        // Stored in KBus.disposables under this test, so the next startServer disposes this
        // subscription along with the earlier screens'.
        KBus.disposables.getOrPut(this) { io.reactivex.disposables.CompositeDisposable() }
            .add(KBus.publishSubject.ofType(TestsRefreshEvent::class.java).subscribe { refreshed = true })
        // With the centre's dates emptied on the server, the two checked below can only come from
        // the client's report of the calendar.
        TestiServer.dates.getValue("Hendon (London)").clear()

        open("Thursday 7 March 2024 2:30")
        val calendar = driveToCalendar()
        // Only the second link carries the requested slot, so index 1 is the one clicked.
        assertEquals(listOf("document.getElementsByClassName('BookingCalendar-dateLink')[1].click()"), calendar.clicked)
        idleUntil { refreshed }
        assertEquals(listOf("Wednesday 6 March 2024 9:10am", "Thursday 7 March 2024 2:30pm"), TestiServer.dates["Hendon (London)"])
        // the page the click opens is not taken for the calendar again
        client.onPageFinished(Page(details, emptySet(), ""), "https://driverpracticaltest.dvsa.gov.uk/manage")
        settle()
        assertEquals(null, title())
        // Still two dates and no dialog: the later page was not read as the calendar again.
        assertEquals(2, TestiServer.dates.getValue("Hendon (London)").size)

        // the change went through: closing the screen tells the list, which asks for a rating
        RateThisApp.init(RateThisApp.Config(0, 0))
        // Config(0, 0) above sets the install-day and launch-count thresholds to zero, so the
        // rating prompt is due as soon as the list asks.
        controller.pause().stop().destroy()
        idleUntil { title() == "Rate this app" }
    }

    @Test
    fun aDateMissingFromTheCalendarShowsTestNotFound() {
        open("Friday 8 March 2024 9:00")
        // No link carries the requested slot, so nothing is clicked and the not-found dialog opens
        // instead.
        assertTrue(driveToCalendar().clicked.isEmpty())
        assertEquals("Test Not Found", title())
    }

    @Test
    fun abandonAsksFirstThenLeavesTheChangeAndCloses() {
        open("Thursday 7 March 2024 2:30")
        val webView = details.findViewById<WebView>(R.id.webView)
        webView.loadUrl("https://driverpracticaltest.dvsa.gov.uk/manage?execution=e1s4")
        details.findViewById<Button>(R.id.abandonBookingButton).performClick()
        // The abandon button runs a script on the page; answering that a cancel-test element
        // exists brings up the confirmation dialog.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"<div id=\\\"cancel-test\\\"></div>\"")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        // The negative button is the one that leaves: the web view returns to the login page and
        // the activity finishes.
        assertEquals(AppConstants.LOGIN_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(details.isFinishing)
    }
}
