/*
 * Boots the app under Robolectric the way a launcher would and reports its first screen as text
 * and as a picture. The leaderboard server is started before anything else and stopped in the
 * finally block, even when a step throws, so later tests can bind the same port. The activity
 * class is taken from the manifest's launch intent rather than named in code. The main looper is
 * idled before anything is read, so work posted during start-up shows up in the printout.
 */
package com.elrovio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.elrovio.customComponents.GameBoard;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import leaderboard.LeaderboardServer;

/**
 * The start: Robolectric as the host. Runs the leaderboard stand-in on wbgcLink's port, launches
 * the app from its launcher intent, lets the main looper run, prints what the screen shows and
 * saves a picture of it as target/start.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LeaderboardServer server = new LeaderboardServer(47811);
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The class comes from the manifest, so the test follows whichever activity the
            // manifest makes the launcher.
            String activityName = context.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
            Activity activity = Robolectric.buildActivity(Class.forName(activityName).asSubclass(Activity.class), launch)
                    .setup().get();
            // Without this idle, work queued during start-up would not yet have run when the
            // screen is read.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

            System.out.println("Score: " + ((TextView) activity.findViewById(R.id.txtScore)).getText());
            System.out.println("Bombs: " + ((TextView) activity.findViewById(R.id.txtNumOfBombs)).getText());
            // The private board field is read by reflection, so renaming it breaks this line.
            GameBoard board = ReflectionHelpers.getField(activity, "board");
            System.out.println("Board (ball colour 0-7, . empty)" + (board.isTutorial() ? ", tutorial:" : ":"));
            for (int row = 0; row < 8; row++) {
                StringBuilder line = new StringBuilder("  ");
                for (int column = 0; column < 7; column++) {
                    // Pieces are stored row by row, seven to a row: row 2, column 3 is index 2 * 7
                    // + 3 = 17; a negative pieceName marks an empty cell.
                    int piece = ReflectionHelpers.getField(board.getPieces().get(row * 7 + column), "pieceName");
                    line.append(piece < 0 ? ". " : piece + " ");
                }
                System.out.println(line);
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs also returns dialogs that were dismissed, so only those still
                // showing are printed.
                if (dialog.isShowing()) {
                    System.out.println("Open dialog: " + dialog.getClass().getSimpleName());
                }
            }

            View screen = activity.getWindow().getDecorView();
            // createBitmap rejects a zero width or height, so the decor view must already be laid
            // out.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // The path is relative to the working directory and needs an existing target folder.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: target/start.png");
        } finally {
            server.stop();
        }
    }
}
