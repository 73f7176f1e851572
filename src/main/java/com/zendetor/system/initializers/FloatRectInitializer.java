/*
 * Gives each particle a random speed, with speedX uniform in [minX, maxX) and speedY in [minY,
 * maxY).
 */
package com.zendetor.system.initializers;

import com.zendetor.system.Particle;

import java.util.Random;

public class FloatRectInitializer implements Initializer {
	private float minX;
	private float maxX;
	private float minY;
	private float maxY;

	public FloatRectInitializer(float minX, float maxX, float minY, float maxY) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	public void apply(Particle particle, Random random) {
		// For example, minX -1 and maxX 1 with nextFloat 0.25 gives speedX -0.5.
		particle.speedX = (random.nextFloat() * (maxX - minX) + minX);
		particle.speedY = (random.nextFloat() * (maxY - minY) + minY);
	}
}
