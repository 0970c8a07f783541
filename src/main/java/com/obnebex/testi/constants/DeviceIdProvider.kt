/*
 * Gives the device a random UUID, created on the first request and kept in preferences so that
 * later calls return the same value. A remote config flag reports whether registration runs on the
 * device.
 */
package com.obnebex.testi.constants

import android.text.TextUtils
import com.pixplicity.easyprefs.library.Prefs
import java.util.UUID

class DeviceIdProvider {

    companion object {
        fun getDeviceId(): String {
            var deviceId = Prefs.getString("KEY_DEVICE_ID", "")
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString()
                Prefs.putString("KEY_DEVICE_ID", deviceId)
            }
            return deviceId
        }

        fun isRegisterOnDevice(): Boolean {
            return RemoteConfigManager.getInstance().config.getBoolean("useRegisterOnDevice")
        }
    }
}
