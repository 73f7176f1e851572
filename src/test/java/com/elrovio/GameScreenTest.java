package com.elrovio;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elrovio.customComponents.PausedGameDialog;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game screen's jobs, played from the app's start.
 */
public class GameScreenTest extends AppTest {

    /**
     * The score is read from the on-screen text, so a label that is not a plain number makes
     * parseInt throw.
     */
    static int score(MainActivity activity) {
        return Integer.parseInt(((TextView) activity.findViewById(R.id.txtScore)).getText().toString());
    }

    /**
     * -1 marks an empty cell. Every other value is a ball colour.
     */
    static int balls(MainActivity activity) {
        int count = 0;
        for (int[] row : gridOf(activity)) {
            for (int cell : row) {
                if (cell != -1) {
                    count++;
                }
            }
        }
        return count;
    }

    /** A later start restores the saved board, score and bomb count instead of the tutorial. */
    @Test
    public void startRestoresTheSavedGame() {
        skipTutorial();
        // Each string is a row, top to bottom, of 7 cells: a digit is a ball colour and '.' is
        // empty. The asserts below read row 0, column 0 as 1 and row 7, column 6 as 7.
        saveBoard("1......", ".......", ".......", ".......", ".......", ".......", ".......", "......7");
        preferences().edit().putInt("gamescore", 130).putInt("bombscount", 4).apply();

        MainActivity activity = startGame();

        assertFalse(boardOf(activity).isTutorial());
        assertEquals(1, gridOf(activity)[0][0]);
        assertEquals(7, gridOf(activity)[7][6]);
        assertEquals(2, balls(activity));
        assertEquals(130, score(activity));
        assertEquals("4", ((TextView) activity.findViewById(R.id.txtNumOfBombs)).getText().toString());
    }

    /** A ball moved into a line of four clears the line and scores 10. */
    @Test
    public void moveClearsLineAndScores() {
        skipTutorial();
        // Row 0 holds colour 0 in columns 0 to 2, and another 0 sits at row 2, column 3. Sending
        // that ball to cell 3 makes a row of four.
        saveBoard("000....", ".......", "...0...", ".......", ".......", ".......", ".......", "......5");
        MainActivity activity = startGame();

        // The first tap selects the ball at 2 * 7 + 3 = 17. The second sends it to the target
        // cell.
        tapCell(activity, 2 * 7 + 3);
        tapCell(activity, 3);
        // Idling lets the walk, the clear and the shake animations run to their end.
        idle(3000);

        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1, -1}, gridOf(activity)[0]);
        assertEquals(1, balls(activity));
        assertEquals(10, score(activity));
        // Row 1 holds no balls and never shakes, so its pieces give each column's resting x.
        for (int column = 0; column < 4; column++) { // the shake has ended where it began
            assertEquals(boardOf(activity).getPieces().get(7 + column).getX(),
                    boardOf(activity).getPieces().get(column).getX(), 0f);
        }
    }

    /** A move that makes no line brings three new balls. */
    @Test
    public void moveWithoutLineAddsThreeBalls() {
        skipTutorial();
        saveBoard("1......", ".......", ".......", ".......", ".......", ".......", ".......", "......5");
        MainActivity activity = startGame();

        tapCell(activity, 0);
        tapCell(activity, 3 * 7 + 3);
        idle(3000);

        // 3 * 7 + 3 = 24 is row 3, column 3. The ball count 5 is the 2 saved balls plus 3 new
        // ones.
        assertEquals(1, gridOf(activity)[3][3]);
        assertEquals(5, balls(activity));
    }

    /** While a ball walks its path, taps wait: another ball sent to the same cell stays put. */
    @Test
    public void tapsWaitWhileBallWalks() {
        skipTutorial();
        saveBoard("1......", ".......", ".......", ".......", ".......", ".......", ".......", "......2");
        MainActivity activity = startGame();

        tapCell(activity, 0);
        tapCell(activity, 4 * 7 + 3);
        // These two taps come while the first ball is still walking, and both are dropped. Only
        // one move happens, so 2 + 3 = 5 balls.
        tapCell(activity, 7 * 7 + 6);
        tapCell(activity, 4 * 7 + 3);
        idle(3000);

        assertEquals(1, gridOf(activity)[4][3]);
        assertEquals(2, gridOf(activity)[7][6]);
        assertEquals(5, balls(activity));
    }

    /** A ball walled in cannot move: nothing changes and the target cell is marked. */
    @Test
    public void blockedMoveFails() {
        skipTutorial();
        // The ball at the corner has a ball to its right and one below it, so no path leads
        // anywhere.
        saveBoard("12.....", "3......", ".......", ".......", ".......", ".......", ".......", ".......");
        MainActivity activity = startGame();

        tapCell(activity, 0);
        tapCell(activity, 5 * 7 + 5);
        idle(1000);

        assertEquals(1, gridOf(activity)[0][0]);
        assertEquals(-1, gridOf(activity)[5][5]);
        // The count is still 3: a failed move brings no new balls.
        assertEquals(3, balls(activity));
    }

    /** Clearing the whole board gives 10 bombs and a 2000 point bonus, then new balls. */
    @Test
    public void clearedBoardGivesBombsAndBonus() {
        skipTutorial();
        // This is the same line as in the scoring test, but with no other ball, so clearing it
        // empties the board.
        saveBoard("000....", ".......", "...0...", ".......", ".......", ".......", ".......", ".......");
        MainActivity activity = startGame();

        tapCell(activity, 2 * 7 + 3);
        tapCell(activity, 3);
        idle(3000);

        // 20 is the bombs held before plus the 10 given for the empty board. The count is both
        // saved and shown.
        assertEquals(20, preferences().getInt("bombscount", 0));
        assertEquals("20", ((TextView) activity.findViewById(R.id.txtNumOfBombs)).getText().toString());
        // 2010 is 10 for the line of four plus the 2000 bonus.
        assertEquals(2010, score(activity));
        assertEquals(3, balls(activity));
    }

    /** A full board ends the game; New game on the game-over screen starts again from 0. */
    @Test
    public void fullBoardOpensGameOverAndNewGameRestarts() {
        skipTutorial();
        String[] rows = new String[8];
        for (int row = 0; row < 8; row++) {
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < 7; column++) {
                // No two neighbours share a colour, so no line can form. Three cells stay empty.
                line.append(row == 7 && column >= 4 ? '.' : (char) ('0' + (row + 2 * column) % 8));
            }
            rows[row] = line.toString();
        }
        // This saved score is the one the game-over screen must receive.
        preferences().edit().putInt("gamescore", 40).apply();
        saveBoard(rows);
        MainActivity activity = startGame();

        // Moving row 7, column 3 to column 4 leaves three empty cells. The three new balls fill
        // them, so the board is full.
        tapCell(activity, 7 * 7 + 3);
        tapCell(activity, 7 * 7 + 4);
        idle(3000);

        Intent gameOver = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameCompletedActivity.class.getName(), gameOver.getComponent().getClassName());
        assertEquals(40, gameOver.getIntExtra("gamescore", -1));

        GameCompletedActivity completed = Robolectric.buildActivity(GameCompletedActivity.class, gameOver).setup().get();
        completed.findViewById(R.id.btnNewGame).performClick();
        assertTrue(completed.isFinishing());
        // The game-over screen's result code is handed back to the game as if that screen had
        // finished.
        shadowOf(activity).receiveResult(gameOver, shadowOf(completed).getResultCode(), null);
        idle(1000);

        assertEquals(0, score(activity));
        assertEquals(3, balls(activity));
        assertFalse(activity.isFinishing());
    }

    /** Back on the game-over screen leaves the game. */
    @Test
    public void backFromGameOverLeaves() {
        skipTutorial();
        MainActivity activity = startGame();
        // A direct call, as the board makes on a full board, with score 0.
        activity.onGameOver(0);
        idle(1000);
        Intent gameOver = shadowOf(activity).getNextStartedActivity();
        GameCompletedActivity completed = Robolectric.buildActivity(GameCompletedActivity.class, gameOver).setup().get();

        completed.onBackPressed();
        // The result of back is what makes the game finish as well.
        shadowOf(activity).receiveResult(gameOver, shadowOf(completed).getResultCode(), null);

        assertTrue(activity.isFinishing());
    }

    /** Pause: the sound button turns the sound off, resume keeps the game, restart starts again. */
    @Test
    public void pauseResumesAndRestarts() {
        skipTutorial();
        saveBoard("1......", ".......", ".......", ".......", ".......", ".......", ".......", "......5");
        preferences().edit().putInt("gamescore", 70).apply();
        MainActivity activity = startGame();

        activity.findViewById(R.id.btnPause).performClick();
        PausedGameDialog pause = (PausedGameDialog) ShadowDialog.getLatestDialog();
        assertTrue(pause.isShowing());
        pause.findViewById(R.id.btnSound).performClick();
        // The default is true, so false can only come from the click storing the sound as off.
        assertFalse(preferences().getBoolean("sound", true));
        pause.findViewById(R.id.btnResume).performClick();
        assertFalse(pause.isShowing());
        assertEquals(2, balls(activity));
        assertEquals(70, score(activity));

        // The pause dialog gets time to close before the second pause opens another one.
        idle(1000);
        activity.findViewById(R.id.btnPause).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRestart).performClick();
        idle(1000);
        assertEquals(0, score(activity));
        assertEquals(3, balls(activity));
    }

    /** The tutorial's steps, two moves, a bomb and a last move, lead to a normal game. */
    @Test
    public void tutorialLeadsToNormalGame() {
        MainActivity activity = startGame();
        assertTrue(boardOf(activity).isTutorial());

        // The tutorial accepts only its scripted cells: 12 to 18, then 51 to 39, a bomb on 36, and
        // finally 47 to 54.
        tapCell(activity, 12);
        tapCell(activity, 18);
        idle(2000);
        tapCell(activity, 51);
        tapCell(activity, 39);
        idle(3000);
        // Cell 18 is row 2, column 4. The ball moved there completed the column.
        assertEquals(-1, gridOf(activity)[2][4]); // the column of four is cleared
        dropBombOnCell(activity, 36);
        idle(1000);
        assertEquals(-1, gridOf(activity)[5][1]);
        tapCell(activity, 47);
        tapCell(activity, 54);
        idle(2000);

        assertFalse(boardOf(activity).isTutorial());
        assertTrue(preferences().getBoolean("tutorialpast", false));
        assertEquals(10, preferences().getInt("bombscount", 10));
    }

    /** A bomb dropped on the board clears the 3x3 cells around the drop and the count falls. */
    @Test
    public void bombClearsItsAreaAndCountFalls() {
        skipTutorial();
        // A bomb on cell 8 (row 1, column 1) covers rows 0 to 2 and columns 0 to 2. Column 3 (4,
        // 1, 5) and the ball at row 7 survive, so 4 balls are left.
        saveBoard("1234...", "5671...", "2345...", ".......", ".......", ".......", ".......", "......5");
        MainActivity activity = startGame();
        tapCell(activity, 7 + 1); // selects a ball that the bomb then clears

        dropBombOnCell(activity, 7 + 1);
        idle(1000);
        tapCell(activity, 5 * 7 + 3); // with nothing selected, a tap on a free cell moves nothing
        idle(1000);

        assertArrayEquals(new int[]{-1, -1, -1, 4, -1, -1, -1}, gridOf(activity)[0]);
        assertArrayEquals(new int[]{-1, -1, -1, 1, -1, -1, -1}, gridOf(activity)[2 - 1]);
        assertArrayEquals(new int[]{-1, -1, -1, 5, -1, -1, -1}, gridOf(activity)[2]);
        assertEquals(4, balls(activity));
        // One bomb used leaves 9, both on screen and in the preferences.
        assertEquals("9", ((TextView) activity.findViewById(R.id.txtNumOfBombs)).getText().toString());
        assertEquals(9, preferences().getInt("bombscount", 0));
    }

    /** Two quick taps on the bomb show the hand moving from the bomb to the board. */
    @Test
    public void doubleTapOnBombShowsHint() {
        skipTutorial();
        MainActivity activity = startGame();
        View bomb = activity.findViewById(R.id.imgBomb);
        View hand = activity.findViewById(R.id.handPointer);
        hand.setVisibility(View.GONE);

        for (int tap = 0; tap < 2; tap++) {
            // Both taps share event time 0 and land at (5, 5) on the bomb, so they count as one
            // quick double tap.
            bomb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            bomb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        }

        assertEquals(View.VISIBLE, hand.getVisibility());
        // The hint hides itself again within these 4 seconds.
        idle(4000);
        assertEquals(View.GONE, hand.getVisibility());
    }

    /** A skin picked in the shop is kept and redraws the balls. */
    @Test
    public void shopSkinRedrawsBalls() {
        skipTutorial();
        saveBoard("1......", ".......", ".......", ".......", ".......", ".......", ".......", ".......");
        MainActivity activity = startGame();
        // The old drawable is kept so the redraw can be checked as a new object.
        Drawable before = boardOf(activity).getPieces().get(0).getBackground();

        activity.findViewById(R.id.btnShop).performClick();
        idle(500);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rvContent);
        // Per the asserts below, the item at adapter position 3 selects skin 3.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle(1000);

        assertEquals(3, preferences().getInt("currentselectedskin", 1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Drawable after = boardOf(activity).getPieces().get(0).getBackground();
        // The expected id is looked up by name, because the shadow records only the resource id
        // that the drawable was made from.
        assertEquals(activity.getResources().getIdentifier("ball_3_1", "drawable", activity.getPackageName()),
                shadowOf(after).getCreatedFromResId());
        assertTrue(before != after);
    }
}
