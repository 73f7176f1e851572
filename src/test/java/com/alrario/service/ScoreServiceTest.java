package com.alrario.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrario.IdentityManager;
import com.alrario.model.CachedScore;
import com.elrovio.AppTest;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.StringJoiner;

import leaderboard.LeaderboardServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ScoreService against the leaderboard stand-in: registration, and the cache of scores that could
 * not be sent.
 */
public class ScoreServiceTest extends AppTest {

    private final LeaderboardServer server = new LeaderboardServer(47811);
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        server.start();
    }

    @After
    public void stopServer() {
        // Some tests already stop the server, so stop is then called a second time here.
        server.stop();
    }

    /** Registering stores the id and the name the server gives back, a name such as "Željko" intact. */
    @Test
    public void registerStoresIdAndName() {
        ScoreService service = new ScoreService(app);
        service.register("", "Željko", app.getPackageName());

        assertTrue(service.isStatusYes());
        // The test server gives the first registered user id 1.
        assertEquals("1", prefs().getString("wbgcprefUserid", null));
        assertEquals("Željko", prefs().getString("wbgcprefUserName", null));
    }

    /** A score the server answers NO to, or cannot be sent to a dead server, is cached. */
    @Test
    public void refusedOrUnsentScoreIsCached() {
        // An id the server does not know: it answers NO.
        prefs().edit().putString("wbgcprefUserid", "99").commit();
        // Reaches the server but is refused for the unknown id.
        submit("1", "300", false);
        server.stop();
        // Sent to a stopped server, so it never arrives.
        submit("2", "400", false);

        // Both kinds of failure are cached, in the order they were submitted.
        assertEquals("1:300 2:400", cache());
    }

    /** The cache keeps one score per discipline: the higher one, unless a saved one replaces it. */
    @Test
    public void cacheKeepsOneScorePerDisciplineTheHigherUnlessSaved() {
        register();
        server.stop();
        submit("1", "300", false);
        submit("2", "50", false);
        // Lower than the cached 300, so it is dropped.
        submit("1", "200", false);
        assertEquals("1:300 2:50", cache());

        // Higher, so it replaces 300 in the same place in the list.
        submit("1", "500", false);
        assertEquals("1:500 2:50", cache());

        // A saved score replaces the cached one even when it is lower.
        submit("1", "100", true);
        assertEquals("1:100 2:50", cache());
    }

    /** The next request, once the server is back, sends the cached score and clears it. */
    @Test
    public void nextRequestResendsCachedScoreAndClearsIt() throws Exception {
        register();
        server.stop();
        submit("1", "300", false);
        server.start();

        // Any later request, here IdentityManager's fetch, sends the cached scores again.
        new IdentityManager(app).fetchScores("1", "alltime", app.getPackageName(), true);
        // The resend runs in the background, so the test waits for the cache to empty.
        idleUntil(() -> cache().isEmpty());

        ScoreService check = new ScoreService(app);
        check.fetchScores("1", "alltime", app.getPackageName(), true);
        // The resent 300 has reached the server.
        assertEquals("300", check.getScores().get(0).getScore());
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The service keeps its data in this file, not in the default
        // preferences.
        return app.getSharedPreferences("wbgcpref", 0);
    }

    private void register() {
        new ScoreService(app).register("", "Mira", app.getPackageName());
    }

    private void submit(String discipline, String score, boolean save) {
        new ScoreService(app).submitScore(discipline, score, save, app.getPackageName(), true);
    }

    /** The cached scores as "discipline:score", in order. */
    private String cache() {
        StringJoiner cached = new StringJoiner(" ");
        // A missing key reads as an empty list.
        for (CachedScore score : new Gson().fromJson(prefs().getString("wbgcprefScoreFail", "[]"), CachedScore[].class)) {
            cached.add(score.getDiscipline() + ":" + score.getScore());
        }
        return cached.toString();
    }
}
