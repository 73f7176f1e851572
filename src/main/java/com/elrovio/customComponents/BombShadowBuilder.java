package com.elrovio.customComponents;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * The bomb's drag shadow: the bomb enlarged by scale and drawn above the finger, which touches
 * the middle of its bottom edge, so the finger does not hide where the bomb will land.
 */
public class BombShadowBuilder extends View.DragShadowBuilder {

    /**
     * AppTest places its drops with this value, so the shadow and the tests must agree on it.
     */
    public static float scale = 2f;

    public BombShadowBuilder(View view) {
        super(view);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        int width = Math.round(getView().getWidth() * scale);
        int height = Math.round(getView().getHeight() * scale);
        outShadowSize.set(width, height);
        // With scale 2 and a 50 by 50 bomb, the shadow is 100 by 100 and the finger touches
        // 50,100.
        outShadowTouchPoint.set(width / 2, height);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        // Scaled before drawing, so the view fills the enlarged shadow.
        canvas.scale(scale, scale);
        getView().draw(canvas);
    }
}
