/*
 * Wraps one SoundPool, built lazily, and keeps two maps keyed by raw resource id: one to the
 * pool's sound ids and one to the stream last started. loadSounds has to run before play or
 * playSound. setMaxStreams takes effect only before the first loadSounds, because the pool is
 * built once. Turning sound off blocks new playback but leaves streams that are already playing
 * untouched.
 */
package com.elrovio.manager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the game's short sounds from res/raw through one SoundPool, while the sound is on. Sounds
 * are named by their raw resource id and must be loaded first.
 */
public class SoundPlayer {

    private static SoundPlayer instance;
    private Context context;
    private SoundPool soundPool;
    /**
     * With the default of one stream, at most one sound plays at a time.
     */
    private int maxStreams = 1;
    private boolean soundEnabled = true;
    private final Map<Integer, Integer> soundIds = new HashMap<Integer, Integer>();
    /**
     * Holds only the latest stream per resource id, so stopSound stops that stream alone.
     */
    private final Map<Integer, Integer> streamIds = new HashMap<Integer, Integer>();

    private SoundPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    public synchronized void setMaxStreams(int maxStreams) {
        this.maxStreams = maxStreams;
    }

    public synchronized void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    /**
     * SoundPool loads asynchronously, so a sound played right after loading may not be ready yet.
     */
    public synchronized void loadSounds(int... resIds) {
        if (soundPool == null) {
            soundPool = new SoundPool.Builder().setMaxStreams(maxStreams)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                    .build();
        }
        for (int resId : resIds) {
            soundIds.put(resId, soundPool.load(context, resId, 1));
        }
    }

    public void play(int[] resIds) {
        for (int resId : resIds) {
            start(resId, 0);
        }
    }

    /**
     * Plays the sound over and over until stopSound, as the jump of a selected ball.
     */
    public void playSound(int resId) {
        start(resId, -1);
    }

    public synchronized void stopSound(int resId) {
        // Removing the entry makes a second stopSound for the same id do nothing.
        Integer streamId = streamIds.remove(resId);
        if (streamId != null) {
            soundPool.stop(streamId);
        }
    }

    private synchronized void start(int resId, int loop) {
        Integer soundId = soundIds.get(resId);
        // Ids that were never loaded are ignored silently.
        if (soundEnabled && soundId != null) {
            // A loop of -1 repeats until stopped, and 0 plays once. SoundPool returns 0 for a
            // failed play, and that value is stored too.
            streamIds.put(resId, soundPool.play(soundId, 1f, 1f, 1, loop, 1f));
        }
    }
}
