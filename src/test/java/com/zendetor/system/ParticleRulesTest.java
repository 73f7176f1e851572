package com.zendetor.system;

import android.view.animation.AccelerateInterpolator;

import com.zendetor.system.initializers.FloatRectInitializer;
import com.zendetor.system.initializers.IntRangeInitializer;
import com.zendetor.system.modifiers.FloatTween;
import com.zendetor.system.modifiers.IntTween;

import org.junit.Test;

import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertEquals;

/**
 * The rules the particle system rests on.
 */
public class ParticleRulesTest {

    /** A tween holds its start value before its window, follows its interpolator inside it and holds its end value after. */
    @Test
    public void tweensFollowTheirWindow() {
        Particle particle = new Particle(0, 0, 1);
        FloatTween scale = new FloatTween(1f, 3f, 100L, 200L);
        IntTween alpha = new IntTween(255, 0, 100L, 200L, new AccelerateInterpolator());

        float[] scales = new float[4];
        int[] alphas = new int[4];
        // 50 falls before the window of 100 to 200, 175 three quarters into it, 200 at its end and
        // 300 after it.
        long[] times = {50L, 175L, 200L, 300L};
        for (int i = 0; i < times.length; i++) {
            scale.update(particle, times[i]);
            alpha.update(particle, times[i]);
            scales[i] = particle.scale;
            alphas[i] = particle.alpha;
        }

        // The scale is linear, so at 175 it is 1 + 0.75 × (3 - 1) = 2.5.
        assertEquals("[1.0, 2.5, 3.0, 3.0]", Arrays.toString(scales));
        // Accelerating: three quarters of the way in, 9/16 of the change is done (255 - 143.4, cut to 111).
        assertEquals("[255, 111, 0, 0]", Arrays.toString(alphas));
    }

    /** A new particle's x and y speeds each fall in [min, max) of their own range, its rotation in [min, max). */
    @Test
    public void initializersPickWithinTheirRanges() {
        Particle low = born(fixed(0f, 0));
        Particle high = born(fixed(0.75f, -1));

        // A float of 0 gives each low bound, x -0.08 and y 0.1. An int offset of 0 gives a
        // rotation of 10.
        assertEquals(-0.08f, low.speedX, 1e-6);
        assertEquals(0.1f, low.speedY, 1e-6);
        assertEquals(10, low.initialRotation);
        // A float of 0.75 gives x -0.08 + 0.75 × 0.16 = 0.04 and y 0.1 + 0.75 × 0.2 = 0.25. The
        // highest int gives 359, so the range stops short of 360.
        assertEquals(0.04f, high.speedX, 1e-6);
        assertEquals(0.25f, high.speedY, 1e-6);
        assertEquals(359, high.initialRotation);
    }

    /** A particle set up by a speed range of x -0.08 to 0.08 and y 0.1 to 0.3, and a rotation range of 10 to 360. */
    private static Particle born(Random random) {
        Particle particle = new Particle(0, 0, 1);
        new FloatRectInitializer(-0.08f, 0.08f, 0.1f, 0.3f).apply(particle, random);
        new IntRangeInitializer(10, 360).apply(particle, random);
        return particle;
    }

    /** A source that always gives the same float, and ints at the given offset from the bound (0: the lowest, -1: the highest). */
    private static Random fixed(final float value, final int offset) {
        return new Random() {
            @Override
            public float nextFloat() {
                return value;
            }

            @Override
            public int nextInt(int bound) {
                return offset < 0 ? bound + offset : offset;
            }
        };
    }
}
