/*
 * Wraps the FirebaseRemoteConfig singleton. fetchConfig installs the XML defaults, then fetches
 * and activates, and posts an AppEvent on KBus when that finishes.
 */
package com.obnebex.testi.constants

import cafe.adriel.kbus.KBus
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obnebex.testi.AppEvent
import com.obnebex.testi.R

/**
 * One holder of the remote flags. The in-app defaults are set before the fetch, so readers get
 * them until the fetched values are active.
 */
class RemoteConfigManager private constructor() {
    val config: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    fun fetchConfig() {
        config.setDefaultsAsync(R.xml.remote_config_defaults)
        // The listener fires on completion whether the fetch succeeded or failed, so subscribers
        // get AppEvent either way.
        config.fetchAndActivate().addOnCompleteListener { KBus.post(AppEvent()) }
    }

    companion object {
        /**
         * Created eagerly with the companion object, so every getInstance call returns this one
         * object.
         */
        private val instance = RemoteConfigManager()

        fun getInstance() = instance
    }
}
