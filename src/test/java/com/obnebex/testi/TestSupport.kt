/*
 * Helpers shared by the Robolectric tests: starting the server and clearing state left by earlier
 * tests, signing a seeded user in, waiting for asynchronous work, and reading what a view tree
 * shows. Tests call startServer, then signInAs, before building any screen.
 */
package com.obnebex.testi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cafe.adriel.kbus.KBus
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.network.ApiProvider
import com.obnebex.testi.network.UserService
import com.obnebex.testi.server.TestiServer
import io.reactivex.schedulers.Schedulers
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Runs the main looper until [done] holds, while the io threads work. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // Each pass idles the main looper and then checks done; once the timeout passes, check throws
    // IllegalStateException, and the 10 ms sleep gives background threads time between passes.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}

/** Lets pending io work and main-thread callbacks finish. */
fun settle() {
    // This waits on no condition: twenty idle-and-sleep rounds give background work at least 200
    // ms, and the last idle runs callbacks posted during the final sleep. Work that takes longer
    // is not waited for.
    repeat(20) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    ShadowLooper.idleMainLooper()
}

/** Signs the seeded user in the way LoginActivity.checkPremiumStatus leaves the prefs and tables. */
fun signInAs(userId: String) {
    val json = TestiServer.users.getValue(userId).toString()
    val user = com.squareup.moshi.Moshi.Builder().build().adapter(com.obnebex.testi.data.User::class.java).fromJson(json)!!
    // The save runs on an io thread and is not awaited; the 300 ms sleep at the end is all that
    // gives it time to finish.
    Schedulers.io().scheduleDirect { UserPrefs.save(user) }
    UserPrefs.userId = user._id
    UserPrefs.licence = user.licenceNumber
    UserPrefs.referral = user.theoryNumber
    UserPrefs.signedIn = true
    Thread.sleep(300)
}

/** Starts the server stand-in with its seed, and forgets the shared UserService's cooldowns of earlier tests. */
fun startServer() {
    TestiServer.start()
    // the bus outlives each test's app: drop the screens of earlier tests
    KBus.disposables.values.forEach { it.dispose() }
    KBus.disposables.clear()
    // The private field names are read by reflection, so if UserService renames them, every test
    // fails in setup with NoSuchFieldException.
    listOf("lastRequestTimes", "requestCounts").forEach { name ->
        val field = UserService::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field.get(ApiProvider.get()) as MutableMap<*, *>).clear()
    }
}

fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    .setClassName("com.obnebex.testi", "com.obnebex.testi.activities.LoginActivity")

/** Every text the window shows, in layout order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() && view.isShown }
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Draws the activity's window into a PNG (Robolectric's native graphics). */
fun screenshot(activity: Activity, name: String): File {
    val decor = activity.window.decorView
    val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
