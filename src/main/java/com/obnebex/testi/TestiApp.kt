/*
 * Sets up process-wide services once at startup, in this order: Firebase and analytics,
 * preferences, a font interceptor for view inflation, a remote config fetch, and the rating prompt
 * counters. The instance stores itself in a static field when constructed, so other code can reach
 * it through app. It also exposes a Room database.
 */
package com.obnebex.testi

import android.app.Application
import android.content.Context

import androidx.room.Room

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.obnebex.testi.constants.Analytics
import com.obnebex.testi.constants.RemoteConfigManager
import com.obnebex.testi.data.database.AppDatabase

import com.kobakei.ratethisapp.RateThisApp
import com.pixplicity.easyprefs.library.Prefs
import io.github.inflationx.viewpump.ViewPump

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor

class TestiApp : Application() {

    init {
        instance = this
    }

    /**
     * Each read of this property runs the builder again. fallbackToDestructiveMigration makes Room
     * drop and recreate the tables when the schema version changes without a migration, so stored
     * rows are lost rather than the open failing.
     */
    val database: AppDatabase
        get() {
            val builder = Room.databaseBuilder(this, AppDatabase::class.java, "testi.db")
            builder.fallbackToDestructiveMigration()
            return builder.build()
        }

    override fun onCreate() {
        super.onCreate()
        // Runs first so that FirebaseApp.initializeApp has completed before any later step touches
        // Firebase.
        initAnalytics()
        initReserved()
        initPrefs()
        setupCalligraphy()
        initPlaceholder()
        initSettings()
        initAppRater()
    }

    private fun setupCalligraphy() {
        val pumpBuilder = ViewPump.builder()
        // setFontAttrId lets a view's fontPath attribute override the default font, which
        // otherwise applies to every inflated text view.
        val calligraphyConfig = CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/Avenir-Light.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build()
        pumpBuilder.addInterceptor(CalligraphyInterceptor(calligraphyConfig))
        ViewPump.init(pumpBuilder.build())
    }

    private fun initSettings() {
        RemoteConfigManager.getInstance().fetchConfig()
    }

    private fun initAnalytics() {
        FirebaseApp.initializeApp(this)

        Analytics.init(FirebaseAnalytics.getInstance(this))
    }

    private fun initReserved() {

    }

    private fun initPlaceholder() {

    }

    private fun initPrefs() {
        val prefsBuilder = Prefs.Builder()
        prefsBuilder.setContext(this)
        prefsBuilder.setMode(Context.MODE_PRIVATE)
        prefsBuilder.setPrefsName(packageName)
        prefsBuilder.setUseDefaultSharedPreference(true)
        prefsBuilder.build()
    }

    private fun initAppRater() {
        // Both values are read right after fetchConfig is called. getLong is truncated by toInt.
        val daysUntilPrompt = RemoteConfigManager.getInstance().config.getLong("daysUntilPrompt").toInt()
        val usesUntilPrompt = RemoteConfigManager.getInstance().config.getLong("usesUntilPrompt").toInt()

        RateThisApp.init(RateThisApp.Config(daysUntilPrompt, usesUntilPrompt))

        // Registers this launch with RateThisApp. MainActivity later calls showRateDialogIfNeeded,
        // which compares these counters with the configured days and uses.
        RateThisApp.onCreate(this)
    }

    companion object {
        private var instance: TestiApp? = null

        /**
         * Throws NullPointerException if read before the Application object has been constructed,
         * because instance is only assigned in init.
         */
        val app: TestiApp
            get() = instance!!
    }
}
