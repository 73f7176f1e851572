package com.elrovio;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lines98.line98.classicgames.chibble.chuzzle.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The free bomb offered for a rewarded video once the bombs are used up.
 */
public class RewardedVideoTest extends AppTest {

    /** A reward from the network for the video adds one bomb, which can be dragged again. */
    @Test
    public void rewardedVideoGivesABomb() {
        skipTutorial();
        // With no bombs left, the game shows the rewarded video offer.
        preferences().edit().putInt("bombscount", 0).apply();
        MainActivity activity = startGame();
        View offer = activity.findViewById(R.id.llWatchVideo);
        View bomb = activity.findViewById(R.id.imgBomb);
        assertEquals(View.VISIBLE, offer.getVisibility());
        drag(bomb);
        // With no bombs, the drag does not start, so the bomb stays visible.
        assertEquals("a used-up bomb drags", View.VISIBLE, bomb.getVisibility());

        String video = activity.getString(R.string.cms_video);
        // The reward comes before the close. The idle lets the bomb grant and the offer's hiding
        // run.
        activity.onRewardEarned(video);
        activity.onAdClosed(video);
        idle(2500);

        assertEquals(1, preferences().getInt("bombscount", -1));
        assertEquals("1", ((TextView) activity.findViewById(R.id.txtNumOfBombs)).getText().toString());
        assertEquals(View.GONE, offer.getVisibility());
        drag(bomb);
        // With one bomb, the drag starts and the bomb is hidden under its drag shadow.
        assertEquals("the bomb does not drag", View.INVISIBLE, bomb.getVisibility());
    }

    /** With no video to show, the offer says so, and back then leaves the game. */
    @Test
    public void noVideoShowsErrorAndBackLeaves() {
        skipTutorial();
        preferences().edit().putInt("bombscount", 0).apply();
        MainActivity activity = startGame();

        activity.findViewById(R.id.llWatchVideo).performClick();
        // No video is available here, so the click can only show the error toast.
        assertEquals(activity.getString(R.string.shopDialogWatchVideoError), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Presses on the bomb and moves the finger far enough to start a drag, which hides the bomb under its shadow. */
    private static void drag(View bomb) {
        long now = SystemClock.uptimeMillis();
        bomb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 50 px move each way goes past the touch slop, so it counts as a drag, not a tap.
        bomb.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 60, 0));
    }
}
