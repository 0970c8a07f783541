/*
 * Holds app-wide constant values: ad identifiers, web links, string keys, login and logout
 * addresses, and the attribute length limits that AppAnalytics.trackEvent applies.
 */
package com.obnebex.testi.utils

class Constants {
    companion object {
        const val ADMOB_IDENTIFIER = "ca-app-pub-0000000000000000~0000000000"
        const val ADMOB_BANNER_ID = "ca-app-pub-0000000000000000/0000000000"

        @JvmField var LINK_FAQ = "https://app-info.example/faq.html"
        @JvmField var LINK_TOS = "https://app-info.example/terms.html"
        @JvmField var LINK_PP = "https://app-info.example/privacypolicy.htm"
        @JvmField var LINK_STATUS = "https://app-info.example/status.html"
        @JvmField var LINK_BOOK_NEW_TEST = "https://driverpracticaltest.dvsa.gov.uk/application"

        @JvmField var KEY_USER_ID = "KEY_USER_ID"
        @JvmField var KEY_USER_ID_MAIN_LOCATION = "KEY_USER_MAIN_LOCATION"
        @JvmField var KEY_USER_LICENCE = "KEY_USER_LICENCE"
        @JvmField var KEY_USER_REF = "KEY_USER_REF"
        @JvmField var KEY_USER_STATUS = "KEY_USER_STATUS_"
        @JvmField var KEY_USER_LOGGED_IN = "KEY_USER_LOGGED_IN"
        @JvmField var KEY_LAST_LOAD_AVAILABLE_LOCATIONS = "KEY_LAST_LOAD_AVAILABLE_LOCATIONS"
        @JvmField var KEY_SAVED_USER_PREMIUM_ON_SERVER = "KEY_SAVED_USER_PREMIUM_ON_SERVER"

        @JvmField var KEY_USER_TOKEN = "KEY_USER_TOKEN"

        @JvmField var DVSA_LOGIN_URL = "https://driverpracticaltest.dvsa.gov.uk/login"
        @JvmField var DVSA_LOGIN_ALT_URL = "https://driverpracticaltest.dvsa.gov.uk/login?passwordType=ALTERNATIVE"
        @JvmField var DVSA_LOGOUT_URL = "https://driverpracticaltest.dvsa.gov.uk/manage/j_spring_security_logout"

        /**
         * trackEvent cuts each Answers attribute value to this many characters, and each Firebase
         * value to the size below. A value at or under the limit is kept whole.
         */
        @JvmField var FABRIC_EVENT_MAX_STRING_SIZE = 100
        @JvmField var FIREBASE_EVENT_MAX_STRING_SIZE = 40
    }
}
