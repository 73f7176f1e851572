/*
 * Stand-in for the ad network library (the real one can't be had here): a network with no fill.
 * No ad is ever ready and none is shown, no banner or native ad comes; an ad the app asks it to
 * show fails back to the activity through onAdFailed, posted on the main thread as a network
 * would. Only the members the game calls.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.data.ads.NativeAd;

public class CmsAds {

    public static void configure(boolean cmsFromServer, boolean crossPromotion) {
    }

    public static boolean isAdReady(Activity activity, String placement) {
        return false;
    }

    public static boolean hasAd(Activity activity, String placement) {
        return false;
    }

    public static boolean isAdShowing() {
        return false;
    }

    public static boolean isNativeAdEnabled() {
        return false;
    }

    public static void showAd(final Activity activity, final String placement) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((CmsActivity) activity).onAdFailed(placement);
            }
        });
    }

    /**
     * Shows the placement's ad if one is ready, and tells whether it did.
     */
    public static boolean showAdIfReady(Activity activity, String placement) {
        return false;
    }

    public static ViewGroup getBannerView(Activity activity, String placement) {
        return null;
    }

    public static NativeAd getNativeAd(Activity activity, String placement) {
        return null;
    }

    public static void reportNativeShown(Activity activity, String adId) {
    }

    public static void onAction(Activity activity, String action) {
    }
}
