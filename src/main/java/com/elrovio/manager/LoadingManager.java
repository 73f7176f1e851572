package com.elrovio.manager;

import android.app.Activity;
import android.app.ProgressDialog;

import com.kovacnicaCmsLibrary.CmsAds;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

/**
 * The loading overlay while a placement's ad is on its way. show asks the ad network for the ad;
 * the activity hides the overlay when the ad opens and dismisses it when the ad fails.
 */
public class LoadingManager {

    private static final LoadingManager instance = new LoadingManager();
    private ProgressDialog dialog;

    public static LoadingManager getInstance() {
        return instance;
    }

    public void show(Activity activity, String placement) {
        // Any earlier overlay is dismissed first, so only one is tracked at a time.
        dismiss();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.txtLoading));
        // Back cannot close the overlay; only hide or dismiss can.
        dialog.setCancelable(false);
        dialog.show();
        // The ad is requested after the overlay is up, so the overlay covers the wait.
        CmsAds.showAd(activity, placement);
    }

    public void showWhen(Activity activity, String placement, boolean show) {
        if (show) {
            show(activity, placement);
        }
    }

    public void hide() {
        if (dialog != null) {
            // hide keeps the dialog, so a later dismiss still closes and forgets it.
            dialog.hide();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
