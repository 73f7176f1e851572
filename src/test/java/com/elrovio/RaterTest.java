package com.elrovio;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elrovio.customComponents.RaterDialog;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 4: the rater on the game-over screen, when no finish ad is waiting.
 */
public class RaterTest extends AppTest {

    /** The rater opens on the 20th game over and not before; five stars send the player to the store. */
    @Test
    public void raterOnTwentiethGameOverAndFiveStarsOpenTheStore() {
        Intent gameOver = gameOver();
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

    /** Ends a game as the board does, and returns the intent that opens the game-over screen. */
    private static Intent gameOver() {
        skipTutorial();
        MainActivity activity = startGame();
        activity.onPieceTargeted(120);
        idle(600);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the given star of the dialog's rating bar. */
    private static void tapStars(Dialog rater, int stars) {
        idle(100); // lays the dialog out, so the bar has its width
        RatingBar bar = rater.findViewById(R.id.ratingBar);
        float x = (stars - 0.5f) / 5 * bar.getWidth();
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }
}
