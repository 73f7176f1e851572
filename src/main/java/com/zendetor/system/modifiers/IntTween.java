/*
 * Tweens particle.alpha between two integers over a time window, holding the end values outside it
 * and shaping progress with the given interpolator.
 */
package com.zendetor.system.modifiers;

import android.view.animation.Interpolator;

import com.zendetor.system.Particle;

public class IntTween implements TimeModifier {
	private int startValue;
	private int endValue;
	private long startTime;
	private long endTime;
	private float duration;
	private float delta;
	private Interpolator interpolator;

	public IntTween(int startValue, int endValue, long startTime, long endTime,
			Interpolator interpolator) {
		this.startValue = startValue;
		this.endValue = endValue;
		this.startTime = startTime;
		this.endTime = endTime;
		this.duration = (this.endTime - this.startTime);
		this.delta = (endValue - startValue);
		this.interpolator = interpolator;
	}

	public void update(Particle particle, long time) {
		if (time < this.startTime)
			particle.alpha = this.startValue;
		else if (time > this.endTime)
			particle.alpha = this.endValue;
		else {
			float value = this.interpolator
					.getInterpolation((float) (time - this.startTime) / this.duration);
			
			// The cast truncates toward zero; for example, start 255, end 0 and fraction 0.5 give
			// 127.5, stored as 127.
			particle.alpha = (int) (value * this.delta + this.startValue);
		}
	}
}
