/*
 * Supplies ad settings through static calls. Whether ads show depends only on SubscriptionManager
 * reporting no purchase, and each unit-id getter returns a fixed string.
 */
package ru.telrira.drugs.support;

/**
 * Admob
 */

public class AdsConfig {

    private boolean adsEnabled;

    private static AdsConfig instance;



    private AdsConfig() {

    }

    /**
     * This writes through the singleton, so init() must run first; until then instance is null and
     * this throws NullPointerException.
     */
    public static void setAdsEnabled( boolean enabled ) {
        instance.adsEnabled = enabled;
    }


    public static boolean shouldShowAds() {
        return !SubscriptionManager.getInstance().hasPurchase();
    }

    public static String getBannerAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000001";
    }

    public static String getInterstitialAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000002";
    }

    public static String getNativeAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000003";
    }

    public static String getRewardAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000004";
    }

    public static void init() {
        instance = new AdsConfig();
    }
}
