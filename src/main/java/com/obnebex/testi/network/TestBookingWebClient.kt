/*
 * A WebViewClient that drives the booking site's change-test pages for one user, centre and
 * optional date. Each onPageFinished runs validity checks, then the step for the current Status,
 * which fills or clicks elements through JavaScript and advances status. The steps go login,
 * choose centre change, enter the centre, pick the first listed centre, then read the calendar.
 * Calendar dates can be reported to the server, gated by a remote flag read on the first page
 * start. The user's date is clicked when present, and progress is reported back through the three
 * optional blocks.
 */
package com.obnebex.testi.network

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import cafe.adriel.kbus.KBus

import com.obnebex.testi.TestsRefreshEvent
import com.obnebex.testi.constants.Analytics
import com.obnebex.testi.constants.RemoteConfigManager
import com.obnebex.testi.data.hasTestRef
import com.obnebex.testi.data.User

import timber.log.Timber

/**
 * Steps through the booking pages one at a time: each finished page load runs the step for the
 * current status and advances it, so status must match the page the WebView is showing.
 */
class TestBookingWebClient(private val user: User, private val location: String, private val date: String?, private val reportNonAvailableTestBlock: (() -> Unit)?, private val reportDidFindTestBlock: (() -> Unit)?, private val reportCancelPageBlock: (() -> Unit)?) : WebViewClient() {
    /**
     * Any status without a branch in autoLoginWithAutoSelection, such as Unavailable or
     * EvaluatedTestDate, makes every later page load do nothing.
     */
    enum class Status {
        Unknwon, LoggedOut, Loggedin, ChangedSelected, ChangeDateTimeSelected, ShouldEnterTestCentre, TestCentreEntered, TestCentreSelecting, TestCentreSelected, EvaluatedTestDate, TestDateWasSelected, CannotFindTestDateToSelect, IAMTheCandidate, ConfirmTestChange, Captcha, CaptchaReported, Unavailable
    }

    private var status: Status = Status.Unknwon
    private var isInjected = false

    /**
     * Where abandonBooking leaves the change flow for.
     */
    var abandonUrl = ""

    companion object {
        /**
         * Element ids on the booking pages; the internal ones can be read from elsewhere in the
         * module.
         */
        internal var drivingLicenceNumber = "driving-licence-number"
        internal var applicationReferenceNumber = "application-reference-number"
        internal var theoryTestPassNumber = "theory-test-pass-number"
        private val applicationReferenceNumberPrefix = "3"
        private val theoryTestPassNumberPrefix = "4"
        private val dateTimeChange = "date-time-change"
        private var testCentreChange = "test-centre-change"
        private var testCentresInput = "test-centres-input"
        /**
         * Submits the page's first form, whatever its id.
         */
        private var submit = "document.forms[0].submit()"
        private var getHtml = "document.documentElement.outerHTML"
        internal var unavailable = "unavailability-notice"
        internal val captcha = "recaptcha_widget_div"
        /**
         * Passed to getElementsByClassName, where the space-separated names match only elements
         * carrying both classes.
         */
        private var incorrectAccount = "error-summary formatting"
        private val calendar = "BookingCalendar-day"
        internal val chosenTestCenter = "chosen-test-centre"
        private val cancelTest = "cancel-test"

        internal fun injectField(view: WebView, fieldId: String, value: String) {
            // Escape the value so it stays inside the single-quoted JS string
            val escapedValue = value.replace("\\", "\\\\").replace("'", "\\'")
            // Wrapping the script in a function that returns nothing lets loadUrl run it in the
            // current page without navigating. With the escaping above, a value a'b is written as
            // a\'b inside the quotes.
            val code = "javascript:(function() { document.getElementById('$fieldId').value=('$escapedValue')})()"
            // Logs only the field id, never the value.
            Timber.d("injectField field = $fieldId")
            view.loadUrl(code)
        }

        internal fun isFieldExist(view: WebView, fieldId: String, block: (Boolean) -> Unit) {
            // evaluateJavascript answers with JSON text, so a found element arrives as a quoted
            // string. The field counts as absent when the answer is empty or the text null.
            val code = "document.getElementById('$fieldId').outerHTML"

            // The callback runs later on the UI thread, so the answer comes after this method has
            // returned.
            view.evaluateJavascript(code) { value ->
                val parsedValue = if (value.isNotEmpty()) value else "null"
                block(parsedValue != "null")
            }
        }

        internal fun submit(view: WebView) {
            // Wrapped like injectField, so loading it runs the submit inside the current page.
            val code = "javascript:(function() { $submit})()"

            view.loadUrl(code)
        }

        internal fun webviewToString(view: WebView, block: (String) -> Unit) {
            // The HTML arrives JSON-encoded, as one quoted string with escaped characters, and is
            // passed to the block unchanged.
            view.evaluateJavascript(getHtml) { value ->
                block(value)
            }
        }
    }

    /// Remote config
    private var shouldReportAvailableTests = false
    /**
     * Set, together with shouldReportAvailableTests, once in onPageStarted.
     */
    private var hasUpdatesRemoteConfig = false

    private fun selectField(view: WebView, fieldId: String) {
        // If the page has no such element, the script throws inside the page and nothing is
        // clicked.
        val code = "javascript:(function() { document.getElementById('$fieldId').click()})()"

        view.loadUrl(code)
    }

    private fun isFieldExistByClassName(view: WebView, className: String, block: (Boolean) -> Unit) {
        // Checks only the first element with the class; indexing an empty collection gives
        // undefined, so the answer reads as absent.
        val code = "document.getElementsByClassName('$className')[0].outerHTML"

        view.evaluateJavascript(code) { value ->
            val parsedValue = if (value.isNotEmpty()) value else "null"
            block(parsedValue != "null")
        }
    }

    /**
     * Called only from the Unknwon branch. When the field is missing, status stays Unknwon and the
     * next page load probes again.
     */
    private fun hasLoginFields(view: WebView) {
        isFieldExist(view, drivingLicenceNumber) { exist ->
            if (exist) {
                status = Status.LoggedOut
                autoLoginWithAutoSelection(view)
            }
        }
    }

    /**
     * Unavailable has no step, so once set, no later page runs a step.
     */
    private fun checkIfUnavailable(view: WebView) {
        isFieldExist(view, unavailable) { isFieldExist ->
            if (isFieldExist) {
                status = Status.Unavailable
            }
        }
    }

    private fun checkForIncorrectDetails(view: WebView) {
        isFieldExistByClassName(view, incorrectAccount) { isFieldExist ->
            if (isFieldExist) {
                status = Status.Unavailable
            }
        }
    }

    /**
     * The two probes run independently, and either marker alone sets Unavailable.
     */
    private fun checkIfPageInValidState(view: WebView) {
        checkIfUnavailable(view)
        checkForIncorrectDetails(view)
    }

    private fun autoLoginWithAutoSelection(view: WebView) {
        when {
            // Unknwon only probes for the login field. If it is found, status becomes LoggedOut
            // and this method runs again, so the login is filled in during the same page load.
            status == Status.Unknwon -> hasLoginFields(view)
            // hasTestRef picks which login field is filled, but both fields receive
            // user.theoryNumber.
            status == Status.LoggedOut -> {
                injectField(view, drivingLicenceNumber, user.licenceNumber)

                if (user.hasTestRef()) {
                    injectField(view, applicationReferenceNumber, user.theoryNumber)
                } else {
                    injectField(view, theoryTestPassNumber, user.theoryNumber)
                }

                // Status moves ahead before submitting, so the next page load runs the next step.
                status = Status.Loggedin
                submit(view)
            }
            // Status changes after submit here, yet still before the next page finishes loading,
            // because onPageFinished cannot run until this call returns on the same thread.
            status == Status.Loggedin -> {
                // Select test pressing test centre change
                selectField(view, testCentreChange)
                submit(view)
                status = Status.ShouldEnterTestCentre
            }
            // location is the text typed into the search field; the centre itself is picked from
            // the results on the following page.
            status == Status.ShouldEnterTestCentre -> {
                // Inject the test centre location
                injectField(view, testCentresInput, location)
                submit(view)
                status = Status.TestCentreEntered
            }
            status == Status.TestCentreEntered -> {
                // Set before the asynchronous HTML read, so a page load finishing in between falls
                // to the empty branch instead of reading again. If the parser finds no centre,
                // status stays TestCentreSelecting and the flow stops there.
                status = Status.TestCentreSelecting
                webviewToString(view) { html ->
                    val testCentre = TestsParser.getFirstTestCentreFromTestsResults(html)
                    // testCentre.first is used as an element id, since selectField clicks it
                    // through getElementById.
                    testCentre.first?.let {
                        status = Status.TestCentreSelected
                        // Status is already TestCentreSelected before the click, so the page that
                        // follows runs the calendar step.
                        selectField(view, it)
                    }
                }
            }
            status == Status.TestCentreSelected -> {
                // The calendar is read once: later pages, such as the one the date click opens,
                // fall to the empty branch. With a null user date, neither report block is called.
                status = Status.EvaluatedTestDate
                parseAndReportAvailableTests(view, shouldReport = shouldReportAvailableTests, didFindDatesBlock = {
                    dates ->
                    date?.let { userDate ->
                        if (isDateAvailableInCalendar(userDate, dates)) {
                            // The date link is looked up and clicked in later callbacks, so
                            // reportDidFindTestBlock runs before the click happens.
                            selectTheViewBasedOnUserDate(view)
                            reportDidFindTestBlock?.let { block ->
                                block()
                            }
                        } else {
                            reportNonAvailableTestBlock?.let { block ->
                                block()
                            }
                        }
                    }

                })
            }
            else -> {
            }
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // These checks answer asynchronously. Their Unavailable status may land after this page's
        // step has already run, so it only stops later steps.
        checkIfPageInValidState(view)
        autoLoginWithAutoSelection(view)
        // Runs on every page load regardless of status, so reportCancelPageBlock fires each time a
        // loaded page shows the marker.
        checkCancelTest(view) { showing -> if (showing) reportCancelPageBlock?.invoke() }
    }

    /**
     * Answers whether the page shows the confirmation that cancels the test.
     */
    fun checkCancelTest(view: WebView, block: (Boolean) -> Unit) = isFieldExist(view, cancelTest, block)

    /**
     * Leaves the change flow: no further step runs, and the WebView goes to abandonUrl.
     */
    fun abandonBooking(view: WebView) {
        // Set before loading, so the abandon page's load runs no step.
        status = Status.Unavailable
        view.loadUrl(abandonUrl)
    }

    /**
     * Returning false lets the WebView load every navigation itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Do not override
        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Remote config is read once per client, on the first page start.
        if (!hasUpdatesRemoteConfig) {
            // Read from RemoteConfigManager's shared config, so it holds the in-app default unless
            // fetchAndActivate has already finished.
            shouldReportAvailableTests = RemoteConfigManager.getInstance().config.getBoolean("reportNewAvailableTests_v2")
            hasUpdatesRemoteConfig = true
        }
        Timber.d("onPageStarted: url = $url")
    }

    private fun parseAndReportAvailableTests(view: WebView, shouldReport: Boolean, didFindDatesBlock: (ArrayList<String>) -> Unit) {
        // Parse tests
        webviewToString(view) { html ->
            val availableDates = TestsParser.getAvailableTestDatesInCalendar(html, 40)

            // A null parse result skips both the callback and the server report.
            availableDates?.let {
                // The block receives every parsed date before any report starts.
                didFindDatesBlock(it)
                if (shouldReport) {
                    // Each date is paired with the centre text this client was given, and the
                    // report is sent whether or not the user's date was found.
                    ApiProvider.get().reportAvailableTests(user._id, AvailableTests(it.map { date -> TestString(date, location) }),
                        ::onReportAvailableTestsSuccess, ::onReportAvailableTestsFail)
                }
            }
        }
    }

    private fun onReportAvailableTestsSuccess(response: BaseResponse) {
        Timber.d("onReportAvailableTestsSuccess")
        Analytics.logEvent("testi.report.available.tests.success")
        // Only a successful report posts TestsRefreshEvent.
        KBus.post(TestsRefreshEvent())
    }

    /**
     * A failed report is logged and counted, and the booking flow is not changed.
     */
    private fun onReportAvailableTestsFail(throwable: Throwable) {
        Timber.e(throwable)
        Analytics.logEvent("testi.report.available.tests.fail")
    }

    /**
     * For a user date D, an entry "D 9:00" matches but an entry "X D" does not; an empty list
     * returns false.
     */
    private fun isDateAvailableInCalendar(date: String, availableDates : ArrayList<String>) : Boolean {
        availableDates.forEach {
            // Prefix match: an available entry counts if it begins with the user's date string.
            if (it.startsWith(date)) {
                return true
            }
        }

        return false
    }

    private fun convertMonthFromNameToNumberString(monthFull: String) : String {
        when(monthFull) {
            "January" -> return "01"
            "February" -> return "02"
            "March" -> return "03"
            "April" -> return "04"
            "May" -> return "05"
            "June" -> return "06"
            "July" -> return "07"
            "August" -> return "08"
            "September" -> return "09"
            "October" -> return "10"
            "November" -> return "11"
            "December" -> return "12"
        }

        // A month name not spelled exactly as listed returns empty, which makes the hash empty and
        // skips selection.
        return ""
    }

    /**
     * Expects space-separated "<weekday> <day> <month name> <year>". For example, "<weekday> 5
     * March <year>" gives "\"#date-<year>-03-05\"". The surrounding quotes are kept because
     * evaluateJavascript returns strings JSON-encoded, and the result is compared against those.
     */
    private fun userSelectedDateIntoDateHash() : String {
        date?.let { dateNotNull ->
            if (dateNotNull.isNotEmpty()) {
                // Splits on single spaces, so two spaces in a row produce an empty component and
                // shift the day, month and year positions.
                val components = dateNotNull.split(" ")
                if (components.size >= 4) {
                    // Day at index 1, month name at 2, year at 3; index 0 is ignored.
                    val day = components[1]

                    // toInt throws on a non-numeric day.
                    val formattedDay = if(components[1].toInt() < 10) {
                        "0$day"
                    } else {
                        // For example, day 5 becomes 05 and day 17 stays 17.
                        day
                    }

                    val month = components[2]
                    val formattedMonth = convertMonthFromNameToNumberString(month)
                    if (formattedMonth.isNotEmpty()) {
                        val year = components[3]
                        return "\"#date-" + year + "-" + formattedMonth + "-" + formattedDay + "\""
                    }
                }
            }
        }

        return ""
    }

    /**
     * Reads the number of date links, then each link's hash, then clicks the match. All three are
     * asynchronous evaluateJavascript callbacks.
     */
    private fun selectTheViewBasedOnUserDate(view: WebView) {
        date?.let { dateNotNull ->

            if (dateNotNull.isEmpty()) {
                return
            }

            // Empty when the date cannot be turned into day, month and year, in which case nothing
            // is clicked.
            val searchedHash = userSelectedDateIntoDateHash()
            if (searchedHash.isEmpty()){
                return
            }

            view.evaluateJavascript("document.getElementsByClassName('BookingCalendar-dateLink').length", {
                if (it != null && it.isNotEmpty()) {
                    // The length comes back as a JSON number, so it parses directly.
                    val count = it.toInt()
                    if (count >= 0) {
                        for (i in 0..count) {
                            // Each hash is read asynchronously. Only the link whose encoded hash
                            // equals searchedHash is clicked.
                            view.evaluateJavascript("document.getElementsByClassName('BookingCalendar-dateLink')[$i].hash", { hash ->
                                if (hash != null && hash.isNotEmpty() && hash == searchedHash) {
                                    // i is a fresh value in each loop pass, so each callback
                                    // clicks the link whose hash it read.
                                    val fullCommand = "document.getElementsByClassName('BookingCalendar-dateLink')[$i].click()"
                                    // A null callback discards the result of the click.
                                    view.evaluateJavascript(fullCommand, null)
                                }
                            })
                        }
                    }
                }
            })
        }
    }
}
