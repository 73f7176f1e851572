/*
 * Stand-in for the ad network library's native ad (the real one can't be had here). The stand-in
 * network never delivers one; only the members the game calls.
 */
package com.kovacnicaCmsLibrary.data.ads;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

public class NativeAd {
    private String adId;
    private String title;
    private String imageUrl;
    private String callToAction;

    public String getAdId() {
        return adId;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCallToAction() {
        return callToAction;
    }

    /**
     * Makes the given views open the ad when tapped.
     */
    public void registerViews(Activity activity, View adView, ArrayList<View> clickables) {
    }

    /**
     * The network's "ad choices" mark to show beside the ad, if it has one.
     */
    public View getAdChoicesView(Activity activity) {
        return null;
    }
}
