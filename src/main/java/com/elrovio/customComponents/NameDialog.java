/*
 * Collects a name through a titleless dialog and reports the outcome to the hosting activity
 * through AdListener. The constructor binds the activity as the listener, onCreate inflates the
 * layout and routes both buttons to onClick, and onClick either dismisses and passes on the
 * trimmed name or goes through cancel, which is the one place onNameCancelled is reported.
 */
package com.elrovio.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.lines98.line98.classicgames.chibble.chuzzle.R;

/**
 * Asks the player for a leaderboard name and tells the activity, which must implement AdListener.
 * An empty name is not accepted; back or Cancel reports onNameCancelled.
 */
public class NameDialog extends Dialog implements View.OnClickListener {
    AdListener listener;
    EditText nameInput;

    public NameDialog(Activity activity) {
        super(activity);
        // The cast throws ClassCastException here, at construction, if the activity does not
        // implement AdListener.
        listener = (AdListener) activity;
        // The window feature has to be requested before onCreate sets the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.name_dialog_layout);
        nameInput = (EditText) findViewById(R.id.edtUserName);
        findViewById(R.id.btnNameOk).setOnClickListener(this);
        findViewById(R.id.btnNameCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other click counts as Cancel, since only the two buttons are given this listener.
        if (v.getId() == R.id.btnNameOk) {
            String name = nameInput.getText().toString().trim();
            // A blank or whitespace-only entry keeps the dialog open and reports nothing.
            if (name.length() > 0) {
                // dismiss rather than cancel, so an accepted name does not also trigger
                // onNameCancelled.
                dismiss();
                listener.onNameEntered(name);
            }
        } else {
            cancel();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        listener.onNameCancelled();
    }
}
