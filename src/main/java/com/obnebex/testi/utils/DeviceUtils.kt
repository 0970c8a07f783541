/*
 * Reports device facts: a persistent random id, an emulator guess based on build properties, and
 * two feature flags read from RemoteConfig on each access.
 */
package com.obnebex.testi.utils

import android.os.Build
import android.text.TextUtils

import com.pixplicity.easyprefs.library.Prefs

import java.util.UUID

class DeviceUtils {
    companion object {
        private const val KEY_DEVICE_ID = "KEY_DEVICE_ID"
        val deviceId: String
            get() {
                // An empty stored value counts as missing. The first read therefore creates a
                // random UUID and saves it, and later reads return that same id.
                var id = Prefs.getString(KEY_DEVICE_ID, "")
                if (TextUtils.isEmpty(id)) {
                    id = UUID.randomUUID().toString()
                    Prefs.putString(KEY_DEVICE_ID, id)
                }
                return id
            }

        /**
         * True if any single check matches; a device whose build values match none of them is
         * treated as real hardware.
         */
        val isEmulator: Boolean
            get() = (Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk" == Build.PRODUCT)

        val isRegisterOnDeviceAllowed: Boolean
        get() = RemoteConfig.get().config().getBoolean("useRegisterOnDevice")

        val isScanOnDeviceAllowed: Boolean
        get() = RemoteConfig.get().config().getBoolean("useScanOnDevice")
    }
}
