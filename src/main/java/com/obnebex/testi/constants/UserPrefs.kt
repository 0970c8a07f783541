/*
 * Keeps the signed-in user's state in two places: plain values (id, licence, referral, location,
 * push token, signed-in flag) in Prefs, and the full User row in the app's Room database. save
 * writes to both, loadUser reads the row for the stored id through Rx, and clear resets the Prefs
 * values and empties the tables. Premium status is kept per licence in Prefs, under a key built
 * from the licence, and isPremium reads it for the current licence.
 */
package com.obnebex.testi.constants

import com.obnebex.testi.TestiApp
import com.obnebex.testi.data.User
import com.pixplicity.easyprefs.library.Prefs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.security.MessageDigest
import kotlin.reflect.KFunction1

@Suppress("SpellCheckingInspection")
object UserPrefs {

        /**
         * Writes the location to Prefs before inserting the row, and the insert runs on the
         * caller's thread.
         */
        fun save(user: User) {
            // The flag is written only while it is false, so saving a user with premium false
            // never clears a stored true.
            if (!isLicenceActive(user.licenceNumber)) {
                setLicenceActive(user.licenceNumber, user.premium)
            }
            setCurrentUserLocation(user.location)
            TestiApp.app.database.getUserDao().insert(user)
        }

        /**
         * The query runs on the io scheduler and both callbacks run on the main thread; errors are
         * printed before being passed on.
         */
        private fun loadUser(userId: String, onSuccess: KFunction1<User, Unit>, onError: KFunction1<Throwable, Unit>): Disposable {
            return TestiApp.app.database.getUserDao().getUserById(userId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ user ->
                        onSuccess(user)
                    }, { error ->
                        error.printStackTrace()
                        onError(error)
                    })
        }

        fun loadUser(onSuccess: KFunction1<User, Unit>, onError: KFunction1<Throwable, Unit>): Disposable {
            // Uses the stored user id, which is empty when none was stored.
            return loadUser(userId, onSuccess, onError)
        }

        /**
         * Empty when no id has been stored, and clear sets it back to empty.
         */
        var userId: String
            get() = Prefs.getString(AppConstants.USER_ID_KEY, "")
            set(id) = Prefs.putString(AppConstants.USER_ID_KEY, id)

        /**
         * Returns the location last written by save, or empty after clear or before any save.
         */
        fun preferredLocation(): String {
            return Prefs.getString(AppConstants.USER_MAIN_LOCATION_KEY, "")
        }

        private fun setCurrentUserLocation(location: String) {
            Prefs.putString(AppConstants.USER_MAIN_LOCATION_KEY, location)
        }

        var licence: String
            get() = Prefs.getString(AppConstants.USER_LICENCE_KEY, "")
            set(licence) = Prefs.putString(AppConstants.USER_LICENCE_KEY, licence)

        var referral: String
            get() = Prefs.getString(AppConstants.USER_REF_KEY, "")
            set(ref) = Prefs.putString(AppConstants.USER_REF_KEY, ref)

        /**
         * Key of the "premium stored on the server" flag. Derived from the stored licence, so the
         * key changes whenever the licence does.
         */
        val licenceHash: String
            get() = sha256(licence + AppConstants.SAVED_USER_PREMIUM_ON_SERVER_KEY)

        /**
         * Gives 64 lowercase hex characters, two for each of the 32 digest bytes. Kotlin's
         * toByteArray encodes the text as UTF-8.
         */
        private fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

        var signedIn: Boolean
            get() = Prefs.getBoolean(AppConstants.USER_LOGGED_IN_KEY, false)
            set(isLoggedIn) = Prefs.putBoolean(AppConstants.USER_LOGGED_IN_KEY, isLoggedIn)

        /**
         * Overwrites unconditionally, unlike save, so passing false here does clear a stored true.
         */
        fun setLicenceActive(license: String, isPremium: Boolean) {
            // The key ends in the licence, so each licence keeps its own flag.
            Prefs.putBoolean(AppConstants.USER_STATUS_PREFIX_KEY + license, isPremium)
        }

        /**
         * Returns false for any licence whose flag was never written.
         */
        fun isLicenceActive(license: String): Boolean {
            return Prefs.getBoolean(AppConstants.USER_STATUS_PREFIX_KEY + license, false)
        }

        /**
         * Follows the current licence value, so changing licence switches which flag is read.
         */
        fun isPremium(): Boolean {
            return isLicenceActive(licence)
        }

        var pushToken: String
            get() = Prefs.getString(AppConstants.USER_TOKEN_KEY, "")
            set(token) = Prefs.putString(AppConstants.USER_TOKEN_KEY, token)

        /**
         * Premium flags and the ref stay in Prefs, so a later login with the same licence sees its
         * earlier premium status.
         */
        fun clear(){
            // clearAllTables in AppDatabase_Impl asserts it is not on the main thread, so clear as
            // a whole must be called from a background thread. The Prefs resets before it still
            // take effect even when that assertion throws.
            signedIn = false
            userId = ""
            licence = ""
            setCurrentUserLocation("")
            pushToken = ""
            // This clears only database tables; the preference values above are reset one by one.
            TestiApp.app.database.clearAllTables()
        }

}
