package com.elrovio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elrovio.customComponents.RaterDialog;
import com.kovacnicaCmsLibrary.CmsAds;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rater on the game-over screen, at once or after the finish ad.
 */
public class RaterTest extends AppTest {

    /** The rater opens on the 20th game over and not before; five stars send the player to the store. */
    @Test
    public void raterOnTwentiethGameOverAndFiveStarsOpenTheStore() {
        Intent gameOver = gameOver();
        // The same intent is reused. Each of these 19 screens counts one game over and must not
        // show the rater.
        for (int count = 1; count < 20; count++) {
            Robolectric.buildActivity(GameCompletedActivity.class, gameOver).setup();
            assertFalse("rater on game over " + count, ShadowDialog.getLatestDialog() instanceof RaterDialog);
        }
        GameCompletedActivity completed = Robolectric.buildActivity(GameCompletedActivity.class, gameOver).setup().get();
        Dialog rater = ShadowDialog.getLatestDialog();
        assertTrue(rater instanceof RaterDialog && rater.isShowing());

        tapStars(rater, 5);

        Intent store = shadowOf(completed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app's package name.
        assertEquals("market://details?id=" + completed.getPackageName(), store.getDataString());
        assertFalse(rater.isShowing());
    }

    /** One star on the rater asks for feedback instead. */
    @Test
    public void oneStarAsksForFeedback() {
        // The rater keeps its count of game overs: this is the 20th.
        preferences().edit().putInt("APP_RATER_ACTIONS", 19).apply();
        Robolectric.buildActivity(GameCompletedActivity.class, gameOver()).setup();
        Dialog rater = ShadowDialog.getLatestDialog();

        tapStars(rater, 1);

        assertEquals("Tell us what you don't like and we will fix it!",
                ((TextView) rater.findViewById(R.id.txtMessage)).getText().toString());
        assertEquals(View.VISIBLE, rater.findViewById(R.id.llButtons).getVisibility());
        assertTrue(rater.isShowing());
    }

    /** With a finish ad, a game below the high score shows the ad, and the rater follows when it closes. */
    @Test
    @Config(shadows = FinishAdReady.class)
    public void raterFollowsTheFinishAdBelowTheHighScore() {
        Intent gameOver = gameOver();
        // The game ends at 120, under the 500 high score. 19 earlier actions make this game over
        // the 20th.
        preferences().edit().putInt("userhoghscore", 500).putInt("APP_RATER_ACTIONS", 19).apply();
        // The list is static and outlives a test, so it is emptied before use.
        FinishAdReady.shown.clear();
        GameCompletedActivity completed = Robolectric.buildActivity(GameCompletedActivity.class, gameOver).setup().get();

        // Exactly one ad is shown, and it is the finish placement.
        assertEquals(Collections.singletonList(completed.getString(R.string.cms_finish)), FinishAdReady.shown);
        assertFalse(ShadowDialog.getLatestDialog() instanceof RaterDialog);
        // Closing the finish ad is what brings up the rater.
        completed.onAdClosed(completed.getString(R.string.cms_finish));
        assertTrue(ShadowDialog.getLatestDialog() instanceof RaterDialog);
    }

    /** An ad network whose finish ad is ready: it keeps the placements it is asked to show. */
    @Implements(CmsAds.class)
    public static class FinishAdReady {
        static final List<String> shown = new ArrayList<>();

        @Implementation
        public static boolean hasAd(Activity activity, String placement) {
            // Only the finish placement reports an ad. Every other placement has none.
            return placement.equals(activity.getString(R.string.cms_finish));
        }

        @Implementation
        public static void showAd(Activity activity, String placement) {
            shown.add(placement);
        }
    }

    /** Ends a game as the board does, and returns the intent that opens the game-over screen. */
    private static Intent gameOver() {
        skipTutorial();
        MainActivity activity = startGame();
        activity.onGameOver(120);
        // The game opens the game-over screen after a delay, so the clock runs on before the
        // intent is read.
        idle(600);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the given star of the dialog's rating bar. */
    private static void tapStars(Dialog rater, int stars) {
        idle(100); // lays the dialog out, so the bar has its width
        RatingBar bar = rater.findViewById(R.id.ratingBar);
        // This is the centre of the nth of five equal stars. On a 250 px bar, 5 stars gives x =
        // 225 and 1 star gives x = 25.
        float x = (stars - 0.5f) / 5 * bar.getWidth();
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // Both events share the down time, and the up comes 50 ms later in the same spot, so the
        // bar sees a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }
}
