/*
 * Wraps the user endpoints of Api in RxJava chains that run each request on the io scheduler and
 * apply side effects there, such as saving the returned user to UserPrefs, clearing it, or writing
 * locations to the database. Results and errors are then handed to callbacks on the Android main
 * thread, and each method returns its Disposable so the caller can cancel it. All methods share a
 * throttle that keeps, per key string, the last request time and a request count. Some calls only
 * stamp the time, while the limited ones pass through updateRequestState on subscribe and fail
 * with ApiException once the count is used up inside the window. loadLocations works on a bundled
 * raw resource instead of the network.
 */
package com.obnebex.testi.network

import android.content.Context
import com.obnebex.testi.R
import com.obnebex.testi.TestiApp
import com.obnebex.testi.constants.DeviceIdProvider
import com.obnebex.testi.constants.StreamUtils
import com.obnebex.testi.constants.StringListConverter
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.data.Location
import com.obnebex.testi.data.User
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class UserService(private val apiService: Api) {

    /**
     * Maps a key to the time of its last stamped request. A null value, written when an unlimited
     * call passes through updateRequestState, makes getRemainingCooldown return 0.
     */
    private val lastRequestTimes = mutableMapOf<String, Date?>()
    /**
     * Number of limited requests for a key since its window last ran out; a missing key counts as
     * 0.
     */
    private val requestCounts = mutableMapOf<String, Int>()
    /**
     * With 2 requests and 60 seconds, two limited calls to one key go through, and a third within
     * 60 seconds of the latest one is refused.
     */
    private val maxRequests = 2
    private val windowSeconds = 60L
    private var retryAfter: Long = 0

    fun registerDevice(
        license: String,
        reference: String,
        token: String,
        serverPayload : JSONObject,
        onSuccess: (RegisterResponse) -> Unit,
        onError: (Throwable) -> Unit
    ): Disposable {

        // Only the escapes JSONObject.toString writes before slashes are dropped.
        val payload = serverPayload.toString().replace("\\/", "/")

        // The key is the literal template text, not filled in with license or reference, so every
        // registration shares one counter; this call always counts as limited.
        val key = "user/register_android/{license}/{reference}"
        // An ApiException thrown from doOnSubscribe is caught by RxJava and delivered to onError,
        // not thrown to the caller. The user is saved on the io thread before the main-thread
        // callback, and the timeout sits after observeOn, so a TimeoutException after two minutes
        // also reaches onError on the main thread.
        return apiService.register(license, reference, DeviceIdProvider.getDeviceId(), token, payload)
            .subscribeOn(Schedulers.io())
            .doOnSubscribe{updateRequestState(key, true)}
            .doOnSuccess { response: RegisterResponse ->  UserPrefs.save(response.response)}
            .observeOn(AndroidSchedulers.mainThread())
            .timeout(2, TimeUnit.MINUTES, AndroidSchedulers.mainThread())
            .subscribe(
                {response: RegisterResponse ->  onSuccess(response)},
                {error ->  onError(error)}
            )
    }

    fun registerToken(
        userId: String,
        deviceToken: String,
        onSuccess: (RegisterResponse) -> Unit,
        onError: (Throwable) -> Unit
    ): Disposable {
        val key = "user/{userId}/token_android/{token}"
        // The time is stamped when the method is called rather than on subscribe.
        // getRemainingCooldown therefore reports a cooldown for this key, but no count is checked
        // and the call is never refused.
        lastRequestTimes[key] = Date()
        return apiService.registerToken(userId, deviceToken)
            .subscribeOn(Schedulers.io())
            .doOnSuccess { response: RegisterResponse ->  UserPrefs.save(response.response)}
            .observeOn(AndroidSchedulers.mainThread())

            .subscribe(
                {response: RegisterResponse ->   onSuccess(response)},
                {error ->  onError(error)}
            )
    }

    fun deleteUser(userId: String, onSuccess: (BaseResponse) -> Unit, onError: (Throwable) -> Unit) : Disposable {
        val key = "user/{userId}/delete"
        lastRequestTimes[key] = Date()
        // Prefs are cleared only on a successful response; on error the stored user stays.
        return apiService.deleteAccount(userId)
            .subscribeOn(Schedulers.io())
            .doOnSuccess { UserPrefs.clear() }
            .observeOn(AndroidSchedulers.mainThread())

            .subscribe(
                {response -> onSuccess(response)},
                {error -> onError(error)}
            )
    }

    fun refreshUserDetails(limit: Boolean, userId: String, onSuccess: (User) -> Unit, onError: (Throwable) -> Unit): Disposable {
        val key = "user/{userId}/refresh"
        // With limit false, updateRequestState sets this key's time to null and its count to 0, so
        // the next limited call starts a fresh window.
        return apiService.refreshUserDetails(userId)
            .subscribeOn(Schedulers.io())
            .doOnSubscribe{updateRequestState(key, limit)}
            .doOnSuccess { response ->  UserPrefs.save(response.response)}
            .observeOn(AndroidSchedulers.mainThread())
            .timeout(2, TimeUnit.MINUTES, AndroidSchedulers.mainThread())
            .subscribe(
                {response ->  onSuccess(response.response)},
                {error -> onError(error)}
            )
    }

    fun getUserDetails(limit: Boolean, userId: String, onSuccess: (User) -> Unit, onError: (Throwable) -> Unit): Disposable {
        val key = "user/{userId}"
        return apiService.getUserDetails(userId)
            .subscribeOn(Schedulers.io())
            .doOnSubscribe{updateRequestState(key, limit)}
            .doOnSuccess{response -> UserPrefs.save(response.response)}
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {response -> onSuccess(response.response)},
                {error -> onError(error)}
            )
    }

    fun setUserPremium(
        userId: String,
        onSuccess: (BaseResponse) -> Unit,
        onError: (Throwable) -> Unit
    ): Disposable {
        val key = "user/{userId}/premium"
        lastRequestTimes[key] = Date()
        // Unlike the other user calls, nothing is written to UserPrefs here; the stored user
        // changes only on a later refresh or details call.
        return apiService.setUserPremium(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {response ->  onSuccess(response)},
                {error -> onError(error)}
            )
    }

    fun setUserNotifications(
        userId: String,
        notifications: Notifications,
        onSuccess: (User) -> Unit,
        onError: (Throwable) -> Unit
    ): Disposable {
        val key = "user/{userId}/notifications"
        lastRequestTimes[key] = Date()
        return apiService.setUserNotifications(userId, notifications)
            .subscribeOn(Schedulers.io())
            .doOnSuccess { response ->  UserPrefs.save(response.response) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {response -> onSuccess(response.response)},
                {error -> onError(error)}
            )
    }

    fun setUserLocations(
        userId: String,
        locations: Locations,
        onSuccess: (User) -> Unit,
        onError: (Throwable) -> Unit
    ): Disposable {
        val key = "user/{userId}/setUserLocations"
        lastRequestTimes[key] = Date()
        return apiService.setUserLocations(userId, locations)
            .subscribeOn(Schedulers.io())
            .doOnSuccess { response ->  UserPrefs.save(response.response)}
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {response ->  onSuccess(response.response)},
                {error -> onError(error)}
            )
    }

    fun loadLocations(context: Context, user: User, onSuccess: (ArrayList<String>) -> Unit, onError: (Throwable) -> Unit): Disposable {
        // The resource is read and parsed on the calling thread before any scheduler applies. A
        // null from readStream or deserializeStringList throws NullPointerException straight to
        // the caller, not to onError.
        val jsonString = StreamUtils.readStream(context.resources.openRawResource(R.raw.locations))

        val locationsList = StringListConverter().deserializeStringList(jsonString!!)

        // Each name is kept only if it differs from the user's location ignoring case and is not
        // in nearByLocations by exact, case-sensitive match. With location "Berlin" and nearby
        // ["Potsdam"], both "berlin" and "Potsdam" are dropped, but "potsdam" is kept.
        return (Observable.just(ArrayList(locationsList!!)))
            .subscribeOn(Schedulers.io())
            .flatMapIterable(Function<ArrayList<String>, Iterable<String>> { list -> list })
            .filter() { location -> location.lowercase(Locale.getDefault()) != user.location.lowercase(Locale.getDefault()) && !user.nearByLocations.contains(location) }
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {locations -> onSuccess(ArrayList(locations))},
                {error -> onError(error)}
            )

    }

    fun logOut(
        userId: String,
        onSuccess: (BaseResponse) -> Unit,
        onError: (Throwable) -> Unit
    ): Disposable {
        val key = "user/{userId}/logout"
        lastRequestTimes[key] = Date()
        // doFinally clears prefs whether logout succeeds, fails or is disposed.
        return apiService.logOut(userId, DeviceIdProvider.getDeviceId())
            .subscribeOn(Schedulers.io())
            .doFinally { UserPrefs.clear() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {response -> onSuccess(response)},
                {error -> onError(error)}
            )
    }

    fun reportAvailableTests(
        userId: String,
        tests: AvailableTests,
        onSuccess: (BaseResponse) -> Unit,
        onError: (Throwable) -> Unit
    ): Disposable {
        val key = "user/{userId}/reportAvailableTests"
        lastRequestTimes[key] = Date()
        return apiService.reportAvailableTests(userId, tests)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {response -> onSuccess(response)},
                {error -> onError(error)}
            )
    }

    fun getAvailableTests(limit: Boolean, userId: String, onSuccess: (List<Location>) -> Unit, onError: (Throwable) -> Unit): Disposable {
        val key = "user/{userId}/locations"
        // The returned locations are inserted through the location DAO on the io thread before the
        // callback receives them.
        return apiService.getAvailableTests(userId)
            .subscribeOn(Schedulers.io())
            .doOnSubscribe{updateRequestState(key, limit)}
            .doOnSuccess { TestiApp.app.database.getLocationDao().insert(it.response) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {response -> onSuccess(response.response)},
                {error -> onError(error)}
            )
    }

    fun getRemainingCooldown(url: String): Long {
        val lastRequestTime = lastRequestTimes[url] ?: return 0
        // Elapsed time is in whole seconds by integer division. A stamp 42.9 seconds old gives 42,
        // so 18 is returned.
        val timeSinceLast = (Date().time - lastRequestTime.time) / 1000

        return if (timeSinceLast < windowSeconds) windowSeconds - timeSinceLast else 0L
    }

    private fun getRequestCount(url: String) : Int = requestCounts[url] ?: 0

    // Counts limited requests per url and throws once the limit is reached while the cooldown is still running
    private fun updateRequestState(url: String, limit: Boolean) {
        if (limit) {
            val remaining = getRemainingCooldown(url)
            // Once the window has passed, counting starts again.
            var count = if (remaining == 0L) 0 else getRequestCount(url)
            if(remaining != retryAfter && count >= maxRequests) {
                throw ApiException(remaining, "Try again later")
            }
            // Every accepted call restamps the time, so the 60-second window runs from the latest
            // accepted request, not the first.
            lastRequestTimes[url] = Date()
            count += 1
            requestCounts[url] = count
        } else {
            // An unlimited call wipes this key's state, so limited calls after it start counting
            // from zero.
            lastRequestTimes[url] = null
            requestCounts[url] = 0
        }
    }
}
