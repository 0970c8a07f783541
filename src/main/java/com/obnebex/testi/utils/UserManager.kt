package com.obnebex.testi.utils

import com.obnebex.testi.TestiApp
import com.obnebex.testi.data.User
import com.pixplicity.easyprefs.library.Prefs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.reflect.KFunction1

@Suppress("SpellCheckingInspection")
class UserManager {

    companion object {

        fun saveUser(user: User) {
            // The flag is written only while it is false, so saving a user with premium false
            // never clears a stored true.
            if (!isUserPremium(user.licenceNumber)) {
                setUserPremium(user.licenceNumber, user.premium)
            }
            setCurrentUserLocation(user.location)
            TestiApp.app().database.userDao().insertUser(user)
        }

        /**
         * The query runs on the io scheduler and both callbacks run on the main thread; errors are
         * printed before being passed on.
         */
        private fun loadUser(userId: String, onSuccess: KFunction1<User, Unit>, onError: KFunction1<Throwable, Unit>): Disposable {
            return TestiApp.app().database.userDao().findUserById(userId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ user ->
                        onSuccess(user)
                    }, { error ->
                        error.printStackTrace()
                        onError(error)
                    })
        }

        fun getCurrentUser(onSuccess: KFunction1<User, Unit>, onError: KFunction1<Throwable, Unit>): Disposable {
            // Uses the id stored by setCurrentUserId, which is empty when none was stored.
            return loadUser(getCurrentUserId(), onSuccess, onError)
        }

        fun getCurrentUserId(): String {
            return Prefs.getString(Constants.KEY_USER_ID, "")
        }

        fun setCurrentUserId(id: String) {
            Prefs.putString(Constants.KEY_USER_ID, id)
        }

        fun getCurrentUserLocation(): String {
            return Prefs.getString(Constants.KEY_USER_ID_MAIN_LOCATION, "")
        }

        fun setCurrentUserLocation(location: String) {
            Prefs.putString(Constants.KEY_USER_ID_MAIN_LOCATION, location)
        }


        fun getCurrentUserLicence(): String {
            return Prefs.getString(Constants.KEY_USER_LICENCE, "")
        }

        fun setCurrentUserLicence(licence: String) {
            Prefs.putString(Constants.KEY_USER_LICENCE, licence)
        }

        fun getCurrentUserRef(): String {
            return Prefs.getString(Constants.KEY_USER_REF, "")
        }

        fun setCurrentUserRef(ref: String) {
            Prefs.putString(Constants.KEY_USER_REF, ref)
        }

        fun getCurrentUserPremiumKey(): String {
            // Derived from the stored licence, so the key changes whenever the licence does.
            return sha256(getCurrentUserLicence() + Constants.KEY_SAVED_USER_PREMIUM_ON_SERVER)
        }

        fun isLoggedIn(): Boolean {
            return Prefs.getBoolean(Constants.KEY_USER_LOGGED_IN, false)
        }

        fun setLoggedIn(isLoggedIn: Boolean) {
            Prefs.putBoolean(Constants.KEY_USER_LOGGED_IN, isLoggedIn)
        }

        fun setUserPremium(license: String, isPremium: Boolean) {
            // The key ends in the licence, so each licence keeps its own flag.
            Prefs.putBoolean(Constants.KEY_USER_STATUS + license, isPremium)
        }

        fun isUserPremium(license: String): Boolean {
            return Prefs.getBoolean(Constants.KEY_USER_STATUS + license, false)
        }

        fun isCurrentUserPremium(): Boolean {
            return isUserPremium(getCurrentUserLicence())
        }

        fun setCurrentUserPremium(isPremium: Boolean) {
            setUserPremium(getCurrentUserLicence(), isPremium)
        }

        fun setCurrentUserToken(token: String) {
            Prefs.putString(Constants.KEY_USER_TOKEN, token)
        }

        fun getCurrentUserToken(): String {
            return Prefs.getString(Constants.KEY_USER_TOKEN, "")
        }

        /**
         * Premium flags and the ref stay in Prefs, so a later login with the same licence sees its
         * earlier premium status.
         */
        fun logout(){
            setLoggedIn(false)
            setCurrentUserId("")
            setCurrentUserLicence("")
            setCurrentUserLocation("")
            setCurrentUserToken("")
            // This clears only database tables; the preference values above are reset one by one.
            TestiApp.app().database.clearAllTables()
        }

    }

}
