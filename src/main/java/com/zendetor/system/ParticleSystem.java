/*
 * The builder methods collect initializers, applied once to each particle at birth, and time
 * modifiers, reapplied from each particle's age. oneShot spawns the particles at the emitter's
 * centre, adds a full-size overlay to the activity's content view, and runs a linear ValueAnimator
 * from 0 to timeToLive whose updates refresh every particle and redraw. When the animation ends,
 * the particles are cleared and the overlay is removed. All particles share one drawable, and each
 * draw sets its alpha.
 */
package com.zendetor.system;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zendetor.system.initializers.FloatRectInitializer;
import com.zendetor.system.initializers.Initializer;
import com.zendetor.system.initializers.IntRangeInitializer;
import com.zendetor.system.modifiers.IntTween;
import com.zendetor.system.modifiers.TimeModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Bursts of one drawable's particles drawn over an activity's content. Every particle lives for
 * timeToLive milliseconds; the overlay that draws them is removed when they die.
 */
public class ParticleSystem {
	private Activity activity;
	private int maxParticles;
	private Drawable drawable;
	private long timeToLive;
	private Random random = new Random();
	private List<Initializer> initializers = new ArrayList<Initializer>();
	private List<TimeModifier> modifiers = new ArrayList<TimeModifier>();
	private List<Particle> particles = new ArrayList<Particle>();

	public ParticleSystem(Activity activity, int maxParticles, int drawableId, long timeToLive) {
		this.activity = activity;
		this.maxParticles = maxParticles;
		// mutate gives this drawable its own state, so setting alpha here does not change other
		// drawables loaded from the same resource.
		this.drawable = activity.getResources().getDrawable(drawableId).mutate();
		this.timeToLive = timeToLive;
	}

	/**
	 * Each particle moves at a speed picked from these ranges, in dp per millisecond.
	 */
	public ParticleSystem setSpeedRange(float minX, float maxX, float minY, float maxY) {
		initializers.add(new FloatRectInitializer(minX, maxX, minY, maxY));
		return this;
	}

	/**
	 * Each particle is turned by an angle picked from min up to max degrees.
	 */
	public ParticleSystem setRotationRange(int min, int max) {
		initializers.add(new IntRangeInitializer(min, max));
		return this;
	}

	/**
	 * The particles fade out over the last duration milliseconds of their life.
	 */
	public ParticleSystem setFadeOut(long duration, Interpolator interpolator) {
		// The tween covers ages timeToLive - duration to timeToLive; with 1000 and 300, that is
		// ages 700 to 1000.
		modifiers.add(new IntTween(255, 0, timeToLive - duration, timeToLive, interpolator));
		return this;
	}

	public ParticleSystem addModifier(TimeModifier modifier) {
		modifiers.add(modifier);
		return this;
	}

	/**
	 * Bursts count particles, at most maxParticles, from the centre of the emitter view.
	 */
	public void oneShot(View emitter, int count) {
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		int[] emitterXY = new int[2];
		int[] contentXY = new int[2];
		emitter.getLocationInWindow(emitterXY);
		content.getLocationInWindow(contentXY);
		// The origin is in content-view coordinates: the emitter's window position minus the
		// content's, plus half the emitter's size. An emitter at window x 200 and width 100, over
		// content at x 0, gives originX 250.
		float originX = emitterXY[0] - contentXY[0] + emitter.getWidth() / 2f;
		float originY = emitterXY[1] - contentXY[1] + emitter.getHeight() / 2f;
		float density = activity.getResources().getDisplayMetrics().density;

		// Centring the bounds on 0,0 puts the image's centre on the particle's position. A
		// drawable with no intrinsic size reports -1, and the max turns that into zero-size bounds
		// rather than negative ones.
		int halfWidth = Math.max(drawable.getIntrinsicWidth(), 1) / 2;
		int halfHeight = Math.max(drawable.getIntrinsicHeight(), 1) / 2;
		drawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);

		// The count is capped: 50 requested with maxParticles 30 spawns 30.
		for (int i = 0; i < Math.min(count, maxParticles); i++) {
			Particle particle = new Particle(originX, originY, density);
			for (Initializer initializer : initializers) {
				initializer.apply(particle, random);
			}
			// Age 0 lets the modifiers set the starting scale and alpha before the first draw.
			particle.update(0, modifiers);
			particles.add(particle);
		}

		final View overlay = new View(activity) {
			@Override
			protected void onDraw(Canvas canvas) {
				for (Particle particle : particles) {
					particle.draw(canvas, drawable);
				}
			}
		};
		// Added last among the content's children, the overlay draws on top of them.
		content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The animated value is the particles' age in milliseconds; the linear interpolator keeps
		// it in step with elapsed time.
		ValueAnimator animator = ValueAnimator.ofFloat(0f, timeToLive).setDuration(timeToLive);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The age is rounded to whole milliseconds, which is the unit the modifiers
				// receive.
				long age = Math.round((Float) animation.getAnimatedValue());
				for (Particle particle : particles) {
					particle.update(age, modifiers);
				}
				overlay.invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				particles.clear();
				// Removing the overlay takes the burst off screen; without it, an empty overlay
				// would stay above the content.
				content.removeView(overlay);
			}
		});
		animator.start();
	}
}
