package com.elrovio.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrovio.customComponents.RaterDialog;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

/**
 * The game's saved state (score, bombs, board, skin, sound, tutorial, leaderboard name) and the
 * screen measures and small view helpers the screens share.
 */
public class AppPreferences {

    private static AppPreferences instance;
    private Context context;

    private AppPreferences(Context context) {
        // Holds the application context, so the singleton does not keep the first activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * The context is used only on the first call; later calls return the same instance.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The screen's diagonal in inches, which picks the size class of the shop rows.
     */
    public double getDensity() {
        return RaterDialog.screenDiagonal(context);
    }

    public int dpToPx(int dp, Context context) {
        // Rounded to the nearest pixel: 5 dp at density 1.5 is 7.5, which gives 8 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public void logError(String message) {
        Log.e("Lines", message);
    }

    public void logError(String message, int code, int level, boolean report) {
        // Code and level are appended to the message, for example "failed (404/2)".
        Log.e("Lines", message + " (" + code + "/" + level + ")");
    }

    /**
     * The view's rectangle in its parent, with its translation, so it compares with points in the
     * parent's coordinates.
     */
    public static void getViewRect(View view, Rect rect) {
        // getX and getY include the translation, unlike getLeft and getTop.
        rect.set(Math.round(view.getX()), Math.round(view.getY()),
                Math.round(view.getX()) + view.getWidth(), Math.round(view.getY()) + view.getHeight());
    }

    /**
     * Styles a call-to-action text from StringCache: its text colour, its background colour, the
     * stroke width in dp and its colour, and the corner radius in dp; the padding is in dp too.
     */
    public static void styleButton(TextView view, String textColorKey, String backgroundColorKey,
                                   String strokeKey, String strokeColorKey, String radiusKey,
                                   int horizontalPadding, int verticalPadding) {
        float density = view.getResources().getDisplayMetrics().density;
        StringCache cache = StringCache.getInstance();
        GradientDrawable background = new GradientDrawable();
        // Every key must be in StringCache. A missing one makes parseColor or parseInt throw.
        // Colours are stored without '#', so it is added here.
        background.setColor(Color.parseColor("#" + cache.get(backgroundColorKey)));
        // Stroke and radius are whole dp: a stroke of 2 at density 3 gives 6 px.
        background.setStroke(Math.round(Integer.parseInt(cache.get(strokeKey)) * density),
                Color.parseColor("#" + cache.get(strokeColorKey)));
        background.setCornerRadius(Integer.parseInt(cache.get(radiusKey)) * density);
        view.setBackgroundDrawable(background);
        view.setTextColor(Color.parseColor("#" + cache.get(textColorKey)));
        view.setPadding(Math.round(horizontalPadding * density), Math.round(verticalPadding * density),
                Math.round(horizontalPadding * density), Math.round(verticalPadding * density));
    }

    public static String formatTitle(String title) {
        // Null becomes an empty string, and spaces at both ends are dropped.
        return title == null ? "" : title.trim();
    }

    /**
     * Turns the sound on or off for good, for the SoundPlayer too, and shows the new state.
     */
    public static void toggleSound(Context context, ImageView button) {
        // Sound counts as on until it is first toggled.
        boolean sound = !getInstance(context).getPreferences().getBoolean("sound", true);
        // apply writes in the background, but later reads see the new value at once.
        getInstance(context).getPreferences().edit().putBoolean("sound", sound).apply();
        // Only sounds started after this are affected; streams already playing go on.
        SoundPlayer.getInstance(context).setSoundEnabled(sound);
        button.setImageResource(sound ? R.drawable.sound_on : R.drawable.sound_off);
    }
}
