package com.elrovio.customComponents;

import android.app.Activity;
import android.app.Dialog;

/**
 * A full-screen dialog without a title over the game, the base of the pause and shop dialogs.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Activity activity) {
        // The translucent theme lets the game show wherever the dialog's layout is transparent.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
    }
}
