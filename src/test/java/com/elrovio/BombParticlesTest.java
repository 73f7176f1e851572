package com.elrovio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The burst of particles that a bomb dropped on the board plays.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BombParticlesTest extends AppTest {

    /** A bomb dropped on the board bursts particles over it, and they clear after their second. */
    @Test
    public void bombDropBurstsParticlesThatClearThemselves() {
        skipTutorial();
        saveBoard(".......", ".......", ".......", ".......", "...2...", ".......", ".......", ".......");
        MainActivity activity = startGame();
        ViewGroup content = activity.findViewById(android.R.id.content);

        // Frames now run only as the clock is idled, so the burst can be seen in flight.
        ShadowChoreographer.setPaused(true);
        // Cells are numbered row * 7 + column, so 4 * 7 + 3 is row 4, column 3, where the saved
        // board holds its only ball.
        dropBombOnCell(activity, 4 * 7 + 3);
        idle(100);

        // The burst is drawn in a second child of the content view, laid over the game layout.
        assertEquals(2, content.getChildCount());
        Bitmap overlay = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.getChildAt(1).draw(new Canvas(overlay));
        View ball = boardOf(activity).getPieces().get(4 * 7 + 3);
        int[] ballXY = new int[2];
        int[] contentXY = new int[2];
        ball.getLocationOnScreen(ballXY);
        content.getLocationOnScreen(contentXY);
        // The ball's centre is converted from screen to content coordinates. Any alpha above 0
        // there means a particle was drawn on the bombed cell.
        assertTrue("no particle where the bomb fell", Color.alpha(overlay.getPixel(
                ballXY[0] - contentXY[0] + ball.getWidth() / 2, ballXY[1] - contentXY[1] + ball.getHeight() / 2)) > 0);

        // After a second the overlay has removed itself, and only the game layout is left.
        idle(1000);
        assertEquals(1, content.getChildCount());
    }
}
