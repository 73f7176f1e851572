/*
 * Stand-in for the ad network library's base activity (the real library can't be had here): a
 * plain Activity that declares the callbacks the network calls, each empty until an activity
 * overrides it. Only the members the game calls.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;

public class CmsActivity extends Activity {

    public void onAdLoaded(String placement) {
    }

    public void onAdShown(String placement) {
    }

    public void onAdFailed(String placement) {
    }

    public void onAdShowFailed(String placement) {
    }

    public void onAdClicked(String placement) {
    }

    public void onAdHidden(String placement) {
    }

    public void onAdClosed(String placement) {
    }

    public void onRewardEarned(String placement) {
    }

    public void onNativeAdLoaded(String placement) {
    }

    public void onNativeAdChanged(String placement) {
    }

    public void onActionStarted(String action) {
    }

    public void onActionFinished(String action) {
    }

    public void onCmsRestarted() {
    }
}
