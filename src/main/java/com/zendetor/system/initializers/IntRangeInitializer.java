/*
 * Sets a particle's initial rotation to a random integer from min inclusive to max exclusive.
 */
package com.zendetor.system.initializers;

import com.zendetor.system.Particle;

import java.util.Random;

public class IntRangeInitializer implements Initializer
{
    private int min;
    private int max;
    
    public IntRangeInitializer (int min, int max)
    {
        this.min = min;
        this.max = max;
    }

    public void apply (Particle particle, Random random)
    {
        // nextInt needs max > min; for example, min 0 and max 360 gives 0 to 359.
        particle.initialRotation = random.nextInt(max - min) + min;
    }
}
