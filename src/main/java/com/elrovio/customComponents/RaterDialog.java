/*
 * A rate-this-app prompt whose show() decides from counters in SharedPreferences whether to
 * appear. A tap on the star bar then leads either to a store visit or to a feedback email. The
 * stored keys are the disabled flag, the action count, the time of the last prompt and a
 * first-time flag. Once APP_RATER_DISABLED is true, the constructor skips its setup and show()
 * never displays the dialog. A rating at or above minStars opens the store listing. A lower rating
 * disables the prompt and, when an email address was given, swaps the stars for Send and Cancel
 * buttons that lead to sendFeedback.
 */
package com.elrovio.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lines98.line98.classicgames.chibble.chuzzle.R;

public class RaterDialog extends Dialog implements View.OnClickListener {
    /**
     * Static, so each constructor that runs its setup overwrites it for every RaterDialog. It is
     * the action count show() must reach before the dialog appears.
     */
    static public int sessionsBeforePrompt = 1;
    SharedPreferences prefs;
    /**
     * Replaced in the constructor by intervalInHours. It is the least time allowed between two
     * prompts after the first one.
     */
    long intervalMillis = 86400000; //24 hours in ms
    public int minStars = 4;
    Context context;
    RatingBar ratingBar;
    TextView messageView;
    LinearLayout buttonsLayout;
    String ratingQuestion = "How much do you like this app?";
    String feedbackPrompt = "Tell us what you don't like and we will fix it!";
    String sendLabel = "Send feedback";
    String cancelLabel = "Cancel";
    /**
     * Uses the app_name string when the app defines one, else the package name, followed by "
     * feedback". Field initialisers run after super(context), so getContext() already works here.
     */
    String emailSubject = (getContext().getResources().getIdentifier("app_name", "string", getContext().getPackageName()) == 0
            ? getContext().getPackageName()
            : getContext().getResources().getString(getContext().getResources().getIdentifier("app_name", "string"
            , getContext().getPackageName()))) + " feedback";
    String chooserTitle = "Send feedback Via:";
    String errorMessage = "Error while rating this app, "
            + "please try again later!";
    String noEmailMessage = "There are no email clients installed.";
    String feedbackHint = "erase this colored text and write your feedback";
    /**
     * Null or empty means a low rating just closes the dialog, with no feedback form.
     */
    String email;
    String promptText;
    String noLabel;
    String yesLabel;
    String hintText;
    String subjectText;
    String questionText;
    String chooserText;
    String noEmailText;
    String errorText;
    TextView yesButton;
    TextView noButton;
    SharedPreferences.Editor prefsEditor;

    /**
     * When prefs is null, a private preferences file named "APP_RATER_SHARED_PREFS" holds the
     * counters.
     */
    public RaterDialog(Context context, SharedPreferences prefs,
                       float intervalInHours, int showOnSessions, int bestCount, String email) {
        super(context);
        this.context = context;
        if (prefs != null)
            this.prefs = prefs;
        else
            this.prefs = getContext().getSharedPreferences("APP_RATER_SHARED_PREFS", Context.MODE_PRIVATE);
        prefsEditor = this.prefs.edit();
        if (!this.prefs.getBoolean("APP_RATER_DISABLED", false)) {
            // Computed in float before the cast: 1.5 hours gives 5,400,000 ms, and 24 hours gives
            // 86,400,000 ms.
            intervalMillis = (long) (intervalInHours * 60.0f * 60.0f * 1000.0f);
            RaterDialog.sessionsBeforePrompt = showOnSessions;
            minStars = bestCount;
            this.email = email;
            setCanceledOnTouchOutside(false);
            promptText = feedbackPrompt;
            noLabel = cancelLabel;
            yesLabel = sendLabel;
            hintText = feedbackHint;
            subjectText = emailSubject;
            questionText = ratingQuestion;
            chooserText = chooserTitle;
            noEmailText = noEmailMessage;
            errorText = errorMessage;
        }
    }

    /**
     * A high rating disables the prompt only when openStore returned 1, so if neither the store
     * nor a browser could open, it may ask again later. A low rating disables the prompt at once,
     * whatever happens next.
     */
    void handleRating(int rating) {
        if (rating >= minStars) {
            if (openStore(getContext()) > 0)
                prefsEditor.putBoolean("APP_RATER_DISABLED", true).apply();
            dismiss();
        } else {
            prefsEditor.putBoolean("APP_RATER_DISABLED", true).apply();
            if (email != null && !email.equalsIgnoreCase("")) {
                messageView.setText(promptText);
                ratingBar.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);
                yesButton.setText(yesLabel);
                noButton.setText(noLabel);
                noButton.setOnClickListener(this);
                yesButton.setOnClickListener(this);
            } else
                dismiss();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.rater_dialog_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        buttonsLayout = (LinearLayout) findViewById(R.id.llButtons);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        messageView = (TextView) findViewById(R.id.txtMessage);
        yesButton = (TextView) findViewById(R.id.btnYes);
        noButton = (TextView) findViewById(R.id.btnNo);
        messageView.setText(questionText);

        int btnSize;
        int textSize;
        // The physical size in inches picks the button and message text sizes: 10 or more gives 40
        // and 45 sp, 6 up to 10 gives 30 and 35, and anything smaller gives 20 and 25. A 1080 by
        // 1920 screen at 480 dpi is about 4.6 inches and gets 20 and 25.
        double diag = screenDiagonal(getContext());
        if (diag >= 10)
            btnSize = 40;
        else if (diag >= 6 && diag < 10)
            btnSize = 30;
        else
            btnSize = 20;
        if (diag >= 10)
            textSize = 45;
        else if (diag >= 6 && diag < 10)
            textSize = 35;
        else
            textSize = 25;
        noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, btnSize);
        yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, btnSize);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // Returning true consumes every event, so the bar's own dragging never runs. The stars are
        // set from where the finger goes down, and lifting the finger submits that rating.
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            // Used if an up event arrives with no down event before it.
            int rating = 5;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    handleRating(rating);
                    v.setPressed(false);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Splits the width into five bands. On a 500 px bar, a touch at x = 320 gives
                    // 5 × 0.64 = 3.2, cut to 3, plus 1 = 4 stars.
                    rating = (int) (5.0f * (event.getX() / (float) ratingBar.getWidth())) + 1;
                    ratingBar.setStepSize(1);
                    ratingBar.setRating(rating);
                    ratingBar.setProgress(rating);
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    v.setPressed(false);
                return true;
            }
        });
        // Each colour below uses the colour resource of that name when the app defines one, and
        // otherwise a fixed ARGB value; getIdentifier returns 0 for a missing name.
        int bgColor = RaterDialog.this.getContext().getResources()
                .getIdentifier("raterBgdColor", "color", RaterDialog.this.getContext().getPackageName()) != 0
                ? RaterDialog.this.getContext().getResources().getColor(RaterDialog.this.getContext().getResources()
                .getIdentifier("raterBgdColor", "color", RaterDialog.this.getContext().getPackageName()))
                : Color.parseColor("#ff9F5412");
        ((TextView) findViewById(R.id.txtMessage)).setTextColor(RaterDialog.this.getContext().getResources()
                .getIdentifier("raterMessageTextColor", "color", RaterDialog.this.getContext().getPackageName()) != 0
                ? RaterDialog.this.getContext().getResources().getColor(RaterDialog.this.getContext().getResources()
                .getIdentifier("raterMessageTextColor", "color", RaterDialog.this.getContext().getPackageName()))
                : Color.parseColor("#ffffffff"));
        int txtColor = RaterDialog.this.getContext().getResources()
                .getIdentifier("raterButtonsTextColor", "color", RaterDialog.this.getContext().getPackageName()) != 0
                ? RaterDialog.this.getContext().getResources().getColor(RaterDialog.this.getContext().getResources()
                .getIdentifier("raterButtonsTextColor", "color", RaterDialog.this.getContext().getPackageName()))
                : Color.parseColor("#ffffffff");
        int backgroundColor = RaterDialog.this.getContext().getResources()
                .getIdentifier("raterButtonsBgdColor", "color", RaterDialog.this.getContext().getPackageName()) != 0
                ? RaterDialog.this.getContext().getResources().getColor(RaterDialog.this.getContext().getResources()
                .getIdentifier("raterButtonsBgdColor", "color", RaterDialog.this.getContext().getPackageName()))
                : Color.parseColor("#ffF3BD49");

        TextView btnYes = (TextView) findViewById(R.id.btnYes);
        TextView btnNo = (TextView) findViewById(R.id.btnNo);

        btnYes.setTextColor(txtColor);
        btnNo.setTextColor(txtColor);
        btnYes.setBackgroundColor(backgroundColor);
        btnNo.setBackgroundColor(backgroundColor);
        // A rounded panel with a 10 px corner radius and a 3 dp stroke. At density 3.0 the stroke
        // is 9 px, and the 15 dp padding below is 45 px.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(bgColor);
        drawable.setCornerRadius(10);
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3
                , RaterDialog.this.getContext().getResources().getDisplayMetrics());
        int strokeColor = RaterDialog.this.getContext().getResources()
                .getIdentifier("raterBgdStrokeColor", "color", RaterDialog.this.getContext().getPackageName()) != 0
                ? RaterDialog.this.getContext().getResources().getColor(RaterDialog.this.getContext().getResources()
                .getIdentifier("raterBgdStrokeColor", "color", RaterDialog.this.getContext().getPackageName()))
                : Color.parseColor("#ff462604");
        drawable.setStroke(strokeWidth, strokeColor);

        int paddingy = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15
                , RaterDialog.this.getContext().getResources().getDisplayMetrics());
        findViewById(R.id.raterRoot).setPadding(paddingy, paddingy, paddingy, paddingy);
        findViewById(R.id.raterRoot).setBackgroundDrawable(drawable);
    }

    /**
     * Each call counts one action. When the count reaches sessionsBeforePrompt, the dialog appears
     * at once the very first time. Later it appears only when more than intervalMillis has passed
     * since the last prompt. Whenever it appears, the count restarts at 0 and the time is stored.
     * With a threshold of 3, calls 1 and 2 only count and call 3 shows the dialog; after that the
     * count keeps growing past 3 until the interval has passed.
     */
    public void show() {
        if (!prefs.getBoolean("APP_RATER_DISABLED", false)) {
            int numActions = prefs.getInt("APP_RATER_ACTIONS", 0);
            numActions++;
            prefsEditor.putInt("APP_RATER_ACTIONS", numActions).commit();
            long now = System.currentTimeMillis();
            // 0 when no prompt time was ever stored.
            long lastPromptTimeStored = prefs.getLong(
                    "APP_RATER_LAST_PROMPT", 0);
            if (numActions >= sessionsBeforePrompt) {
                if (prefs.getBoolean("APP_RATER_SHOW_FIRST_TIME", true)) {
                    prefsEditor.putBoolean("APP_RATER_SHOW_FIRST_TIME", false)
                            .putInt("APP_RATER_ACTIONS", 0)
                            .putLong("APP_RATER_LAST_PROMPT", System.currentTimeMillis())
                            .apply();
                    super.show();
                } else if (now > lastPromptTimeStored + intervalMillis) {
                    prefsEditor.putInt("APP_RATER_ACTIONS", 0)
                            .putLong("APP_RATER_LAST_PROMPT", System.currentTimeMillis())
                            .apply();
                    super.show();
                }
            } else
                prefsEditor.putInt("APP_RATER_ACTIONS", numActions).apply();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Tries the store app's market: link first and falls back to the web listing. Returns 1 if
     * either one opened, and -1 after a toast if both failed.
     */
    private int openStore(Context cx) {
        int stat = 1;
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id="
                            + cx.getPackageName()));
            cx.startActivity(rateIntent);
        } catch (ActivityNotFoundException ex) {
            try {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://play.google.com/store/apps/details?id="
                                + cx.getPackageName()));
                cx.startActivity(rateIntent);
            } catch (Exception e) {
                stat = -1;
                Toast.makeText(cx, errorText, Toast.LENGTH_SHORT).show();
            }
        }
        return stat;
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the chooser to email apps. The body carries the
     * coloured feedbackHint, a separator line, then the device name and API level. Returns 1 when
     * the chooser started, and -1 after a toast otherwise.
     */
    private int sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html
                .fromHtml("<font color='red'>" + feedbackHint
                        + "</font><br>_______________________________________________________________<br><br>" + "Device:"
                        + "<br>" + deviceInfo() + "<br>Android API:<br>" + apiInfo()));
        int stat = 1;
        try {
            getContext().startActivity(Intent.createChooser(intent, chooserText));
        } catch (Exception e) {
            stat = -1;
            Toast.makeText((Activity) context, noEmailText, Toast.LENGTH_SHORT).show();
        }
        return stat;
    }

    public String apiInfo() {
        // Gives the SDK level followed by the release name in parentheses.
        return Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
    }

    /**
     * Avoids repeating the maker when the model name already begins with it; the check is
     * case-sensitive. Maker "acme" with model "acme X1" gives "Acme X1", and with model "X1" gives
     * "Acme X1" as well.
     */
    public String deviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character changes; null or empty input gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Send disables the prompt only if the chooser opened; both buttons close the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnYes:
                if (sendFeedback() > 0)
                    prefsEditor.putBoolean("APP_RATER_DISABLED", true).apply();
                dismiss();
                break;
            case R.id.btnNo:
                dismiss();
                break;

        }
    }

    /**
     * Diagonal in inches, from the pixel counts divided by densityDpi on both axes. It is an
     * estimate based on the generalised density rather than the exact per-axis dpi.
     */
    public static double screenDiagonal(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        int d = dm.densityDpi;
        return Math.sqrt(Math.pow(((double) w) / ((double) d), 2.0)
                + Math.pow(((double) h) / ((double) d), 2.0));
    }
}
