package com.elrovio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alrario.service.ScoreService;
import com.elrovio.customComponents.NameDialog;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import leaderboard.LeaderboardServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The online leaderboard and the game-over rank, played from the app's start against the
 * leaderboard stand-in on wbgcLink's port.
 */
public class LeaderboardJobsTest extends AppTest {

    /**
     * The score service connects to this port, so the port must match. StartApp uses the same one.
     */
    private final LeaderboardServer server = new LeaderboardServer(47811);

    @Before
    public void startServer() throws IOException {
        server.start();
    }

    /**
     * Stopping the server after every test frees the port for the next test's server.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** Leaderboard button: a new player names themself, sees their own row highlighted and scrolled to, and renames. */
    @Test
    public void newPlayerNamesThemselfAndSeesTheirRow() throws Exception {
        // Thirty higher scores push the new player's row below the visible list. It can only pass
        // the on-screen check once the list has scrolled to it.
        for (int i = 1; i <= 30; i++) {
            seedPlayer("Player " + i, 1000 + i);
        }
        MainActivity main = startGame();
        main.findViewById(R.id.btnLeaderBoard).performClick();
        Activity leaderboard = Robolectric.buildActivity(LeaderBoardActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        enterName("Mira");
        // Registration, naming and loading go through the server off the main thread, so the test
        // polls instead of idling a fixed time.
        idleUntil(() -> "Mira".equals(highlightedRowOnScreen(leaderboard)));

        leaderboard.findViewById(R.id.btnChangeName).performClick();
        enterName("Mirela");
        idleUntil(() -> "Mirela".equals(highlightedRowOnScreen(leaderboard)));
    }

    /** Back on the loading leaderboard closes it, and a registration that comes back later asks for no name. */
    @Test
    public void backWhileLoadingAsksForNoName() {
        MainActivity main = startGame();
        PausedExecutorService requests = new PausedExecutorService();
        // AsyncTasks now queue on this executor and wait, so the registration is still pending
        // when the loading dialog goes.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        main.findViewById(R.id.btnLeaderBoard).performClick();
        Activity leaderboard = Robolectric.buildActivity(LeaderBoardActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // Cancelling the loading dialog is what back does while the leaderboard loads.
        ShadowDialog.getLatestDialog().cancel();
        idle(100);
        // Only now does the queued registration run and get its reply, after the leaderboard has
        // closed.
        requests.runAll();
        idle(500);

        assertTrue(leaderboard.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof NameDialog);
    }

    /** Game over: on the connectivity broadcast the player registers, names themself, and the new high score's rank shows. */
    @Test
    public void gameOverWithNewHighScoreShowsNameAndRank() throws Exception {
        seedPlayer("Ana", 500);
        seedPlayer("Bo", 100);
        MainActivity main = startGame();
        // A score of 320 falls between 500 and 100, so its rank is 2.
        main.onGameOver(320);
        idle(600);
        Activity gameOver = Robolectric.buildActivity(GameCompletedActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The network goes away, its info first, and comes back.
        ConnectivityManager connectivity = (ConnectivityManager) gameOver.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is kept so the same network can be given back below.
        NetworkInfo mobile = connectivity.getNetworkInfo(ShadowNetwork.newInstance(0));
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(0), null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        // Each broadcast makes the game-over screen look at connectivity again. Only this second
        // one finds a connected network.
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(0), mobile);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);

        // While no name is set, this tap opens the name dialog. Once named, the same tap opens the
        // leaderboard.
        gameOver.findViewById(R.id.imgUserNameRankBgd).performClick();
        enterName("Luka");
        TextView name = gameOver.findViewById(R.id.txtUserName);
        TextView place = gameOver.findViewById(R.id.txtPlace);
        idleUntil(() -> "Luka".contentEquals(name.getText()) && "2".contentEquals(place.getText()));

        gameOver.findViewById(R.id.imgUserNameRankBgd).performClick();
        assertEquals(LeaderBoardActivity.class.getName(),
                shadowOf(gameOver).getNextStartedActivity().getComponent().getClassName());
    }

    /** Leaderboard button without a network: the no-internet message, and no leaderboard. */
    @Test
    public void leaderboardWithoutNetworkShowsNoInternetMessage() {
        MainActivity main = startGame();
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        main.findViewById(R.id.btnLeaderBoard).performClick();

        assertEquals(main.getString(R.string.loadingLeaderboardNoInternet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Registers another player with a score on the server, leaving this device unregistered. */
    private static void seedPlayer(String name, int score) {
        Context app = RuntimeEnvironment.getApplication();
        ScoreService other = new ScoreService(app);
        // The seeded player registers under the app's own package, so it shares the device's
        // preferences.
        other.register("", name, app.getPackageName());
        other.submitScore(app.getString(R.string.disciplineID), String.valueOf(score), false, app.getPackageName(), false);
        // The registration is kept in "wbgcpref". Clearing it with commit before the next seed or
        // start leaves this device unregistered.
        app.getSharedPreferences("wbgcpref", 0).edit().clear().commit();
    }

    /** Waits for the name dialog, types the name and confirms it. */
    private static void enterName(String name) throws InterruptedException {
        // The name dialog opens only after a server reply, so the test waits until it is the
        // latest dialog and is showing.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NameDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtUserName)).setText(name);
        dialog.findViewById(R.id.btnNameOk).performClick();
    }

    /** The name in the highlighted row if that row lies wholly within the list, else null. */
    private static String highlightedRowOnScreen(Activity leaderboard) {
        RecyclerView list = leaderboard.findViewById(R.id.rvContent);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The highlighted row is the one whose background was made from leaderboard_tab_green.
            // It counts only if its top and bottom both lie inside the list.
            if (row.getBackground() != null
                    && shadowOf(row.getBackground()).getCreatedFromResId() == R.drawable.leaderboard_tab_green
                    && row.getTop() >= 0 && row.getBottom() <= list.getHeight()) {
                return ((TextView) row.findViewById(R.id.txtUserName)).getText().toString();
            }
        }
        return null;
    }
}
