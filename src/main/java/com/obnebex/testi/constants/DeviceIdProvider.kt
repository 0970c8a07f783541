package com.obnebex.testi.constants

import android.text.TextUtils
import java.util.UUID

class DeviceIdProvider {

    companion object {
        /**
         * A random UUID is created once and stored under KEY_DEVICE_ID; later calls return the
         * stored value.
         */
        fun getDeviceId(): String {
            var deviceId = e.f.a.a.a.f("KEY_DEVICE_ID", "")
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString()
                e.f.a.a.a.l("KEY_DEVICE_ID", deviceId)
            }
            return deviceId
        }

        fun isRegisterOnDevice(): Boolean {
            return RemoteConfig.get().config.f("useRegisterOnDevice")
        }
    }
}
