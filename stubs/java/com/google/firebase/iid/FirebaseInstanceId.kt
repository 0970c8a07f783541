// Stand-in for Firebase Instance ID (com.google.firebase.iid; it needs a configured FirebaseApp and
// Google's servers, which these machines lack): hands out a token made on the device, stable
// across starts, through the real play-services Task API.
package com.google.firebase.iid

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

interface InstanceIdResult {
    val token: String
}

class FirebaseInstanceId private constructor() {
    val instanceId: Task<InstanceIdResult>
        get() {
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
            val prefs = app.getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE)
            // A random UUID saved in preferences, in an already completed task; real Firebase
            // fetches its token from its servers.
            val saved = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            return Tasks.forResult(object : InstanceIdResult {
                override val token = saved
            })
        }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
