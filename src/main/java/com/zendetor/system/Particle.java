package com.zendetor.system;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.zendetor.system.modifiers.TimeModifier;

import java.util.List;

/**
 * One particle of a ParticleSystem. The initializers set its speed and rotation when it is born;
 * the modifiers set its scale and alpha from its age on every frame.
 */
public class Particle {
	/** Speed along x and y, in dp per millisecond. */
	public float speedX;
	public float speedY;
	/** Rotation in degrees. */
	public int initialRotation;
	/** Scale, 1 for the drawable's own size. */
	public float scale = 1f;
	/** Alpha, from 0 (clear) to 255. */
	public int alpha = 255;

	float originX;
	float originY;
	float density;
	/**
	 * Milliseconds since the burst began; the position grows linearly with it.
	 */
	long age;

	Particle(float originX, float originY, float density) {
		this.originX = originX;
		this.originY = originY;
		this.density = density;
	}

	void update(long age, List<TimeModifier> modifiers) {
		this.age = age;
		for (TimeModifier modifier : modifiers) {
			modifier.update(this, age);
		}
	}

	/**
	 * Draws the drawable, whose bounds are centred on 0,0, where the particle's speed has taken it.
	 */
	void draw(Canvas canvas, Drawable drawable) {
		canvas.save();
		// dp per ms times density times ms gives pixels: speed 0.2 at density 2 after 500 ms moves
		// 200 px.
		canvas.translate(originX + speedX * density * age, originY + speedY * density * age);
		canvas.rotate(initialRotation);
		canvas.scale(scale, scale);
		// All particles share one drawable, so alpha is set again before every draw.
		drawable.setAlpha(alpha);
		drawable.draw(canvas);
		// Restores the canvas, so the next particle starts from the overlay's origin.
		canvas.restore();
	}
}
