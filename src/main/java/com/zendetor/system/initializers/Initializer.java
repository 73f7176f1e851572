/*
 * Contract for setting a particle's starting values from a shared Random.
 */
package com.zendetor.system.initializers;

import com.zendetor.system.Particle;

import java.util.Random;

public interface Initializer
{
    void apply (Particle particle, Random random);
}
