package com.elrovio.manager;

import android.content.Context;

import java.util.ArrayList;

/**
 * The drawable names of each skin's balls: skin 1 to 8, eight balls each, ball_<skin>_<ball>.
 */
public class SkinRegistry {

    private static SkinRegistry instance;

    public static synchronized SkinRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new SkinRegistry();
        }
        return instance;
    }

    public ArrayList<String> getBallNames(int skin) {
        ArrayList<String> names = new ArrayList<String>();
        // skin is not checked; any number gives eight names, so skin 3 gives ball_3_0 to ball_3_7.
        for (int ball = 0; ball < 8; ball++) {
            names.add("ball_" + skin + "_" + ball);
        }
        return names;
    }
}
