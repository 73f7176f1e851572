/*
 * Time-driven tween: before the window the value holds at the start, after it at the end, and
 * inside it the interpolator reshapes the elapsed fraction.
 */
package com.zendetor.system.modifiers;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zendetor.system.Particle;

/**
 * Animates particle.scale from startValue to endValue between startTime and endTime, with the
 * shape of the change set by the interpolator.
 */
public class FloatTween implements TimeModifier {
	private float startValue;
	private float endValue;
	private long startTime;
	private long endTime;
	private float duration;
	private float delta;
	private Interpolator interpolator;

	public FloatTween(float startValue, float endValue, long startTime,
			long endTime, Interpolator interpolator) {
		this.startValue = startValue;
		this.endValue = endValue;
		this.startTime = startTime;
		this.endTime = endTime;
		// Duration and delta are computed once here, so update only scales and offsets.
		this.duration = (this.endTime - this.startTime);
		this.delta = (endValue - this.startValue);
		this.interpolator = interpolator;
	}

	public FloatTween(float startValue, float endValue, long startTime,
			long endTime) {
		// With no interpolator given, a LinearInterpolator makes the change uniform over time.
		this(startValue, endValue, startTime, endTime, new LinearInterpolator());
	}

	public void update(Particle particle, long time) {
		if (time < this.startTime)
			particle.scale = this.startValue;
		else if (time > this.endTime)
			particle.scale = this.endValue;
		else {
			// For example, start 1, end 3 and times 0 to 1000: at time 250 the fraction is 0.25,
			// and linear interpolation gives 1 + 0.25 × 2 = 1.5.
			float value = this.interpolator
					.getInterpolation((float) (time - this.startTime)
							/ this.duration);
			particle.scale = (this.startValue + value * this.delta);
		}
	}
}
