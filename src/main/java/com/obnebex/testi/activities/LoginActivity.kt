/*
 * Signs a user in with a licence number and reference number, goes straight to MainActivity when a
 * saved sign-in flag is set, and forwards a push-message launch to TestDetailsActivity.
 * attemptLogin reads and checks the inputs and counts attempts. It then either runs an on-device
 * login through a WebView hosted by LoginService, or falls back directly to the server. Both paths
 * end in registerWithServer, whose result flows through checkPremiumStatus to MainActivity, or to
 * onRegisterError. The WebView service is bound in onCreate and unbound in onDestroy, and both
 * happen only when webViewEnabled is true.
 */
package com.obnebex.testi.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import cafe.adriel.kbus.KBus
import com.jakewharton.rxbinding2.view.RxView
import com.obnebex.testi.AppEvent
import com.obnebex.testi.R
import com.obnebex.testi.constants.AppConstants
import com.obnebex.testi.constants.Analytics
import com.obnebex.testi.constants.DeviceIdProvider
import com.obnebex.testi.constants.autocapitalize
import com.obnebex.testi.constants.LoginCodeCache
import com.obnebex.testi.constants.NetworkUtils
import com.obnebex.testi.constants.RemoteConfigManager
import com.obnebex.testi.constants.SupportLauncher
import com.obnebex.testi.constants.TimeFormatter
import com.obnebex.testi.constants.TokenListener
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.data.User
import com.obnebex.testi.network.ApiError
import com.obnebex.testi.network.BaseResponse
import com.obnebex.testi.network.RegisterResponse
import com.obnebex.testi.network.login.LoginService
import com.pixplicity.easyprefs.library.Prefs
import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan
import io.github.inflationx.calligraphy3.TypefaceUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import timber.log.Timber

class LoginActivity : BaseActivity() {
    /**
     * Only attempts that pass every check in attemptLogin are counted. With a limit of 3, presses
     * one to three run a login, and the fourth (3 < 3 is false) starts the lockout instead.
     */
    private val maxLoginAttempts = 3
    private val licenseRegex = Regex("^[a-zA-Z0-9]+$")
    /**
     * Extra keys copied from a push-message launch intent onto the intent that opens
     * TestDetailsActivity.
     */
    private val locationKey = "location"
    private val dateKey = "date"

    private var countDownTimer: CountDownTimer? = null
    private var licenseNumber: String = ""
    private var referenceNumber: String = ""
    /**
     * Stays empty until TokenListener calls onToken, so a login sent before the token arrives
     * carries an empty token.
     */
    private var token: String = ""

    private var loginAttempts = 0
    /**
     * Set while the lockout countdown runs; isReadyToLogin returns false while it is set.
     */
    private var rateLimited = false
    private var webViewEnabled = false

    /**
     * Each getter looks the view up again on every access. In the signed-in path no layout is set,
     * so these return null there.
     */
    private val license get() = findViewById<EditText>(R.id.license)
    private val reference get() = findViewById<EditText>(R.id.reference)
    private val find get() = findViewById<Button>(R.id.find)
    private val faq get() = findViewById<TextView>(R.id.faq)
    private val tv_status get() = findViewById<TextView>(R.id.tv_status)
    private val tv_contact_us get() = findViewById<TextView>(R.id.tv_contact_us)
    private val error get() = findViewById<TextView>(R.id.error)
    private val login_progress get() = findViewById<ProgressBar>(R.id.login_progress)
    private val book get() = findViewById<TextView>(R.id.book)
    private val tos get() = findViewById<TextView>(R.id.tos)
    private val webcontainer get() = findViewById<FrameLayout>(R.id.webcontainer)



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every extra is logged first, whichever launch path is then taken.
        if (intent?.extras != null) {
            for (key in intent.extras!!.keySet()) {
                Timber.d("onCreate(key = $key, value = ${intent.extras!![key]}")
            }

            // A launch carrying google.message_id is treated as a push-notification tap. The
            // location and date extras are copied only when present.
            if (intent.hasExtra("google.message_id")) {
                val detailsIntent = Intent(this, TestDetailsActivity::class.java)
                intent.extras!!.getString(locationKey)?.also {
                    detailsIntent.putExtra(locationKey, it)
                }
                intent.extras!!.getString(dateKey)?.also {
                    detailsIntent.putExtra(dateKey, it)
                }
                detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(detailsIntent)
                // finish plus return skips the layout and login setup entirely, so none of the
                // views below exist on this path.
                finish()
                return
            }
        }

        webViewEnabled = DeviceIdProvider.isRegisterOnDevice()
        val signedIn = Prefs.getBoolean(AppConstants.USER_LOGGED_IN_KEY, false)

        // When already signed in, setContentView never runs. The KBus subscription below is still
        // registered, which is why refreshBookVisibility checks for a null view.
        if(signedIn){
            navigateToMain()
        } else {
            setContentView(R.layout.activity_login)

            setupListeners()
            setupLinks()
            setupActionBar()
            Analytics.logScreen(this, "testi.login")

            if (webViewEnabled) {
                // Listener binding happens only in this branch, and the matching unbind in
                // onDestroy checks the same flag.
                LoginCodeCache.bindListener(this)
                LoginService.bindWebViewInService(this, ::onBindWebView)
            }
            // The token is delivered asynchronously to onToken and may arrive after the user has
            // already pressed the button.
            TokenListener.requestToken(::onToken)
        }

        // Refresh the booking link whenever an app event is posted on the bus
        val subscription = KBus.publishSubject.ofType(AppEvent::class.java).subscribe {
            refreshBookVisibility()
        }
        // The CompositeDisposable for this activity is created only on first use.
        // KBus.unsubscribe(this) in onDestroy can then dispose it.
        var disposables = KBus.disposables[this]
        if (disposables == null) {
            disposables = CompositeDisposable()
            KBus.disposables[this] = disposables
        }
        disposables.add(subscription)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onTick and onFinish from writing to views after the activity is
        // destroyed.
        countDownTimer?.cancel()
        if(webViewEnabled)
            LoginService.unbindWebViewInService(this, false, ::onUnBindWebView)
        KBus.unsubscribe(this)
    }



    private fun setupListeners() {
        license.autocapitalize()
        // Returning true consumes the Done/Enter action after hiding the keyboard; any other
        // action is left to the default handling.
        reference.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                hideKeyboard()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        RxView.clicks(find)
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                attemptLogin()
            }
        find.setOnClickListener {
            attemptLogin()
        }

        faq.setOnClickListener {
            BrowserActivity.start(this, "FAQ", AppConstants.FAQ_URL)
        }
        tv_status.setOnClickListener {
            BrowserActivity.start(this, "System Status", AppConstants.STATUS_URL)
        }
        tv_contact_us.setOnClickListener {
            SupportLauncher.sendSupportRequest(this,null)
        }

        // A single watcher serves both fields, so editing either one hides the current error
        // message.
        license.addTextChangedListener(inputWatcher)
        reference.addTextChangedListener(inputWatcher)
    }

    private fun setupLinks() {
        setupTermsLinks()
        setupBookLink()
    }

    private fun setupActionBar(){
        supportActionBar?.hide()
    }

    @SuppressLint("SetTextI18n")
    private fun startRateLimitTimer(timeLeftToRequest: Long) {
        // Setting the flag here makes isReadyToLogin fail for the whole countdown, not just while
        // the button is disabled.
        rateLimited = true
        // The duration is given in seconds and converted to milliseconds: 60 becomes 60000 ms.
        // With a 1 ms interval, onTick runs as often as the timer allows, and the text shows whole
        // seconds left, for example 59999 / 1000 = 59.
        countDownTimer = object : CountDownTimer(timeLeftToRequest * 1000, 1) {
            override fun onTick(millisecondsUntilDone: Long) {
                find.isEnabled = false
                val timeString = TimeFormatter.formatDuration(millisecondsUntilDone / 1000)

                error.text = "Too many login attempts - try again in  " + timeString
                error.visibility = View.VISIBLE
            }

            override fun onFinish() {
                error.visibility = View.GONE
                find.isEnabled = true
                rateLimited = false
            }
        }

        countDownTimer?.start()
    }




    /**
     * Visibility is set right away and again when the fade ends. A hide therefore takes effect at
     * once, and a show is kept visible even if an earlier hide animation finishes later.
     */
    private fun showLoading(show: Boolean) {
        find?.apply {
            isEnabled = !show
        }

        // Uses the platform's short animation duration for the fade.
        val time = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        login_progress?.apply {
            visibility = if (show) View.VISIBLE else View.GONE
            animate().setDuration(time).alpha(if (show) 1f else 0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = if (show) View.VISIBLE else View.GONE

                    }
                })
        }

    }

    private fun navigateToMain() {
        // Hides the progress indicator, then finishes this activity so Back does not return to the
        // login form.
        showLoading(false)

        MainActivity.start(this)
        finish()
    }

    private fun refreshBookVisibility() {
        if (book == null) return
        // The remote config flag is read on every call, so each posted AppEvent can show or hide
        // the booking link.
        val remoteConfigs = RemoteConfigManager.getInstance().config
        val shouldShow = remoteConfigs.getBoolean("allowBookingNewTest")
        book.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }



    private val inputWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {}

        override fun beforeTextChanged(
            charSequence: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            charSequence: CharSequence?, start: Int, before: Int,
            count: Int) {
            error.text = ""
            error.visibility = View.GONE
        }
    }


    private fun readInputFields(){
        licenseNumber = license.text.toString()
        referenceNumber = reference.text.toString()
    }

    /**
     * Analytics receive the raw field values before any checks run. The checks then run in order:
     * attempt budget, connectivity, input validity, and only input that passes all three uses up
     * an attempt.
     */
    private fun attemptLogin() {
        readInputFields()
        Analytics.setUserIdentifier(licenseNumber)
        Analytics.setString("user_lic",licenseNumber)
        Analytics.setString("user_ref",referenceNumber)
        hideKeyboard()
        error.visibility = View.GONE
        if (loginAttempts < maxLoginAttempts) {
            if (NetworkUtils.hasConnectionSync(this)) {
                if (isReadyToLogin()) {
                    loginAttempts += 1
                    showLoading(true)
                    // A licence containing "TESTI" always goes to the server-only path, even when
                    // the on-device login is available.
                    if(webViewEnabled && !licenseNumber.contains("TESTI")){
                        attemptDeviceLogin()
                    } else {
                        onServerFallback("Skip on device register")
                    }
                    Analytics.logEvent("testi.register", Analytics.buildAttributes(licenseNumber,referenceNumber))
                } else {
                    error.text =
                        "Your login details are incorrect. Please check and try again."
                    error.visibility = View.VISIBLE
                }
            } else {
                error.text =
                    "No internet connection. Make sure that Wi-Fi or mobile data is turned on, then try again."
                error.visibility = View.VISIBLE
            }
        } else {
            // The counter is reset before the 60 second lockout, so three more attempts are
            // allowed once the timer finishes.
            loginAttempts = 0
            startRateLimitTimer(60)
            Analytics.logEvent("testi.register.error.too_many_logins", Analytics.buildAttributes(licenseNumber,referenceNumber))
        }
    }

    private fun attemptDeviceLogin() {
        Timber.d("Attempt to login on device")
        Analytics.logEvent("testi.register.ondevice.attempt", Analytics.buildAttributes(licenseNumber,referenceNumber))
        // The handler is given three callbacks: onServerFallback to go to the server without a
        // device result, onJSLoginSuccess with the device's JSON payload, and onRegisterError for
        // failures.
        LoginService.requestLogin(this, licenseNumber, referenceNumber, "LOGIN",
            JsonResponseHandler(::onServerFallback, ::onJSLoginSuccess, ::onRegisterError))
    }

    private fun onJSLoginSuccess(serverPayload: JSONObject) {
        Analytics.logEvent("testi.register.ondevice.success", Analytics.buildAttributes(licenseNumber,referenceNumber))
        // The payload produced by the on-device login is sent to the server as it stands.
        registerWithServer(serverPayload)
    }

    private fun onRegisterSuccessFromServer(response: RegisterResponse) {
        checkPremiumStatus(response.response)
        Analytics.apply {
            logLogin(response.response.licenceNumber)
            logEvent("testi.register.success")
        }
    }

    private fun onRegisterErrorFromServer(it: Throwable) {
        Timber.d(it)
        Analytics.logException(it)
        val error = ApiError(it)
        onRegisterError(error.message ?: "Error", "onserver")
    }

    private fun onServerFallback(err:String) {
        Timber.d("onServerFallback, err=$err")
        Analytics.logError(err)
        // An empty JSONObject tells registerWithServer to register without any on-device payload.
        registerWithServer(JSONObject())
    }

    private fun checkPremiumStatus(user: User) {
        // The user's identifiers are saved before the branch below, so they are stored on both
        // paths.
        UserPrefs.apply {
            userId = user._id
            licence = user.licenceNumber
            referral = user.theoryNumber
        }

        val licenceInfo = UserPrefs.isLicenceActive(user.licenceNumber)
        // Check if the licence is in the pre-saved list
        if (!licenceInfo) {
            UserPrefs.setLicenceActive(user.licenceNumber, user.premium)
            UserPrefs.signedIn = true
            navigateToMain()
        } else {
            // Check premium for saved licences
            showLoading(true)
            addDisposable(apiClient.setUserPremium(user._id, ::onSetUserPremiumSuccess, ::onSetUserPremiumError))
        }
    }

    private fun onSetUserPremiumSuccess(response: BaseResponse) {
        UserPrefs.signedIn = true
        navigateToMain()
    }

    private fun onSetUserPremiumError(it: Throwable) {
        Timber.d(it)
        // The progress indicator is hidden and the button re-enabled so the user can retry.
        showLoading(false)

        error.text = ApiError(it).message
        error.visibility = View.VISIBLE
        find.isEnabled = true
    }




    // Also called through JsonResponseHandler
    fun onRegisterError(msg: String, flow: String){
        // flow adds a suffix to the second event name. For example, "onserver" from
        // onRegisterErrorFromServer logs both testi.register.error and
        // testi.register.error.onserver.
        Analytics.setString("login_error_msg",msg)
        Analytics.setString("login_error_flow",flow)
        Timber.e(msg)

        showLoading(false)
        error.apply {
            text = msg
            visibility = View.VISIBLE
        }
        find.isEnabled = true
        Analytics.logEvent("testi.register.error", Analytics.buildAttributesWithError(licenseNumber,referenceNumber,msg))
        Analytics.logEvent("testi.register.error.$flow", Analytics.buildAttributesWithError(licenseNumber,referenceNumber,msg))
    }

    private fun isLicenseValid(license: String): Boolean {
        // Only the length is checked. For example, "AB12345" (7 characters) is rejected and
        // "AB123456" (8) is accepted.
        return license.length >= 8
    }

    /**
     * The fields are read directly rather than from the cached values, and the reference needs at
     * least 7 characters.
     */
    private fun isReadyToLogin() = isLicenseValid(license.text.toString())
            && reference.text.length > 6 && !rateLimited


    override fun onConnectivityChanged(isConnected: Boolean) {
        // A connectivity change only clears the error; it does not retry a login.
        error.visibility = View.GONE
    }


    /**
     * Called from both the on-device path and the fallback path. It sends the cached field values
     * and whatever token is held at that moment.
     */
    fun registerWithServer(serverPayload: JSONObject) {
        Analytics.logEvent("testi.register.onserver", Analytics.buildAttributes(licenseNumber,referenceNumber))
        Timber.d("Send register to server")

        addDisposable(
            apiClient.registerDevice(
                licenseNumber, referenceNumber, token, serverPayload, ::onRegisterSuccessFromServer, ::onRegisterErrorFromServer
            )
        )
    }

    private fun onToken(token: String?){
        // A null token is ignored, so any token received earlier is kept.
        token?.apply {
            this@LoginActivity.token = this
        }
    }

    private fun onBindWebView(webView: WebView?) {
        // The service's WebView is attached to this layout's container; onUnBindWebView removes
        // the same instance.
        webView?.apply {
            webcontainer.addView(this)
        }
    }

    private fun onUnBindWebView(webView: WebView?){
        webView?.apply {
            webcontainer.removeView(this)
        }

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent only has its extras logged. Unlike onCreate, it is not routed to
        // TestDetailsActivity.
        if (intent?.extras != null) {
            for (key in intent.extras!!.keySet()) {
                Timber.d("onNewIntent(key = $key, value = ${intent.extras!![key]}")
            }
        }
    }

    private fun setupTermsLinks() {
        val builder = SpannableStringBuilder()
        builder.append(getString(R.string.prompt_login_tos))


        val privacyPolicyFont = CalligraphyTypefaceSpan(TypefaceUtils.load(assets, "fonts/Avenir-Heavy.ttf"))
        val termsFont = CalligraphyTypefaceSpan(
            TypefaceUtils.load(
                assets,
                "fonts/Avenir-Heavy.ttf"
            )
        )
        // The span offsets are fixed character positions in R.string.prompt_login_tos. Changing
        // that string's text means these offsets and the link offsets below must change too.
        builder.setSpan(privacyPolicyFont, 47, 61, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(termsFont, 66, 82, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacyPolicyLink = object : ClickableSpan() {
            override fun onClick(v: View) {
                BrowserActivity.start(this@LoginActivity, "Privacy Policy", AppConstants.PRIVACY_POLICY_URL)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        val termsLink = object : ClickableSpan() {
            override fun onClick(v: View) {
                BrowserActivity.start(this@LoginActivity, "Terms of Service", AppConstants.TERMS_URL)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        // The link spans use the same ranges as the font spans, so each bold segment is also the
        // clickable area.
        builder.setSpan(privacyPolicyLink, 47, 61, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(termsLink, 66, 82, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        tos.setText(builder, TextView.BufferType.SPANNABLE)
        // LinkMovementMethod is required for the ClickableSpans to receive taps.
        tos.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setupBookLink() {
        val builder = SpannableStringBuilder()
        val text = getString(R.string.action_book_new_tes)
        builder.append(text)

        val bookFont = CalligraphyTypefaceSpan(TypefaceUtils.load(assets,"fonts/Avenir-Light.ttf"))
        builder.setSpan(bookFont,0, text.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        builder.setSpan(object : ClickableSpan() {
            override fun onClick(v: View) {
                BrowserActivity.start(this@LoginActivity, "DVSA", AppConstants.TEST_APPLICATION_URL)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }, 0, text.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        book.setText(builder, TextView.BufferType.SPANNABLE)
        book.movementMethod = LinkMovementMethod.getInstance()

        // Called after the text is set, so the link's first visibility follows the remote config
        // without waiting for an AppEvent.
        refreshBookVisibility()
    }
}
