/*
 * Each constant copies one generated R.id value into a static int. Callers then look views up
 * through ViewIds rather than through R.id directly.
 */
package com.obnebex.testi;

/**
 * Resource ids of the views the notifications and profile tabs look up.
 */
public final class ViewIds {

    /*region View IDs*/
    public static final int webView = R.id.webView;
    public static final int buyButton = R.id.buyButton;
    /**
     * Named rootLayout but holds R.id.root. Several other constants also differ from their ids'
     * names, such as signOut for logOutView and support for supportView.
     */
    public static final int rootLayout = R.id.root;
    public static final int pushLayout = R.id.pushLayout;
    public static final int icon = R.id.icon;
    public static final int thanks = R.id.thanks;
    public static final int pushSwitch = R.id.pushSwitch;
    public static final int support = R.id.supportView;
    public static final int faq = R.id.faqView;
    public static final int systemStatus = R.id.statusView;
    public static final int privacyPolicy = R.id.ppView;
    public static final int termsOfService = R.id.tosView;
    public static final int signOut = R.id.logOutView;
    public static final int deleteAccount = R.id.deleteAccountView;
    /*endregion*/

}
