package com.elrovio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.View;

import com.elrovio.customComponents.BombShadowBuilder;
import com.elrovio.customComponents.GameBoard;
import com.elrovio.manager.AppPreferences;
import com.elrovio.manager.SoundPlayer;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Base of the app's tests: a fresh process state for each test, and the game started as the
 * launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetProcessState() {
        // The singletons hold the previous test's application.
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        // The same applies to SoundPlayer, whose instance keeps its pool and its sound state.
        ReflectionHelpers.setStaticField(SoundPlayer.class, "instance", null);
        // These static fields also carry over between tests in one process.
        LeaderBoardActivity.nameListener = null;
        UIApplication.gameScore = 0;
    }

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Marks the tutorial as done, so the game starts with a normal board. */
    protected static void skipTutorial() {
        // apply is enough here, because startGame reads the same preferences in memory.
        preferences().edit().putBoolean("tutorialpast", true).apply();
    }

    /**
     * Saves a board for the next start, one string a row with a digit per ball colour and '.' for
     * an empty cell, in the form GameBoard.saveBoard writes.
     */
    protected static void saveBoard(String... rows) {
        StringBuilder saved = new StringBuilder();
        for (String row : rows) {
            for (char cell : row.toCharArray()) {
                // Each cell ends with '+' and each row with '|', so ".1" is written as "-1+1+|".
                // Only one character per cell, so colours go from 0 to 9.
                saved.append(cell == '.' ? "-1" : String.valueOf(cell)).append("+");
            }
            saved.append("|");
        }
        preferences().edit().putString("savedfields", saved.toString()).apply();
    }

    protected static MainActivity startGame() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start and resume, as a launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Lets start-up animations and delayed posts finish before the test goes on.
        idle(1500);
        return activity;
    }

    protected static GameBoard boardOf(MainActivity activity) {
        return activity.board;
    }

    /** The board's cells: the ball colour of each, -1 for empty. */
    protected static int[][] gridOf(MainActivity activity) {
        // This returns the field's own array, so writing to it changes the board's state.
        return ReflectionHelpers.getField(activity.board, "grid");
    }

    /** Taps the cell at row * 7 + column. */
    protected static void tapCell(MainActivity activity, int position) {
        activity.board.getPieces().get(position).performClick();
    }

    /**
     * Drops the bomb over the centre of the cell at row * 7 + column, as the drag framework
     * reports a drop to the root view: in root coordinates, under the finger, which is below the
     * bomb's shadow.
     */
    protected static void dropBombOnCell(MainActivity activity, int position) {
        View piece = activity.board.getPieces().get(position);
        View root = activity.findViewById(R.id.rlRoot);
        int[] boardXY = new int[2];
        int[] rootXY = new int[2];
        // The two screen positions give the board's offset inside root, since drop coordinates are
        // in root's coordinates.
        activity.board.getLocationOnScreen(boardXY);
        root.getLocationOnScreen(rootXY);
        View bomb = activity.findViewById(R.id.imgBomb);
        // Views take part in a drop only after they have seen the drag start.
        root.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, 0, 0));
        // The finger sits half the scaled bomb height below the shadow's centre; with scale 2 and
        // a 40 px bomb, that is 40 px below the cell's centre.
        root.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP,
                boardXY[0] - rootXY[0] + piece.getX() + piece.getWidth() / 2f,
                boardXY[1] - rootXY[1] + piece.getY() + piece.getHeight() / 2f
                        + Math.round(BombShadowBuilder.scale * bomb.getLayoutParams().height / 2f)));
    }

    private static DragEvent dragEvent(int action, float x, float y) {
        // DragEvent has no public constructor, so the event is built and filled by reflection.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mX", x);
        ReflectionHelpers.setField(event, "mY", y);
        return event;
    }

    /** Runs the main looper, its clock, animations and timers, for the given time. */
    protected static void idle(long millis) {
        // This also advances Robolectric's clock, so postDelayed work such as the 500 ms highlight
        // reset runs.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, for background work such as AsyncTasks. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Uses the wall clock, not the looper's, because background threads run in real time; it
        // gives up after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(100);
            // Gives background threads time to post their results back to the main looper.
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold at the deadline.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
