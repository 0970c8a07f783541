/*
 * Gathers fixed values shared across the app: page addresses, the key names under which user
 * details and state are saved, login and logout addresses, and a password length cap. The class is
 * final and holds only static constants.
 */
package com.obnebex.testi.constants;

public final class AppConstants {

    public static final String FAQ_URL = "https://app-site.example/faq.html";
    public static final String PRIVACY_POLICY_URL = "https://app-site.example/privacypolicy.htm";
    public static final String TERMS_URL = "https://app-site.example/terms.html";
    public static final String STATUS_URL = "https://app-site.example/status.html";
    public static final String TEST_APPLICATION_URL = "https://driverpracticaltest.dvsa.gov.uk/application";

    /**
     * Anything saved under one of these strings can be found again only with the same string, so
     * changing a value here loses access to data stored under the old one.
     */
    public static final String USER_ID_KEY = "KEY_USER_ID";
    public static final String USER_MAIN_LOCATION_KEY = "KEY_USER_MAIN_LOCATION";
    public static final String USER_LICENCE_KEY = "KEY_USER_LICENCE";
    public static final String USER_REF_KEY = "KEY_USER_REF";
    public static final String USER_STATUS_PREFIX_KEY = "KEY_USER_STATUS_";
    public static final String USER_LOGGED_IN_KEY = "KEY_USER_LOGGED_IN";
    public static final String SAVED_USER_PREMIUM_ON_SERVER_KEY = "KEY_SAVED_USER_PREMIUM_ON_SERVER";
    public static final String USER_TOKEN_KEY = "KEY_USER_TOKEN";

    public static final String LOGIN_URL = "https://driverpracticaltest.dvsa.gov.uk/login";
    public static final String ALTERNATIVE_LOGIN_URL = "https://driverpracticaltest.dvsa.gov.uk/login?passwordType=ALTERNATIVE";
    public static final String LOGOUT_URL = "https://driverpracticaltest.dvsa.gov.uk/manage/j_spring_security_logout";

    public static final int PASSWORD_LENGTH_MAX = 40;

}
