/*
 * Shows one ball of the board as this view's background and animates it in, out, and while it is
 * selected. The ball image is found by name through SkinRegistry from skinId and pieceName, then
 * kept in drawable so later calls reuse it. setSkin swaps the cached image and clearDrawable drops
 * it. popOut leaves the view fully transparent with no image, and popIn brings alpha back to 1, so
 * a cleared cell needs popIn to be seen again. stopJump cancels the pop as well as the hop, so
 * calling jump while a ball is popping in cuts that growth short.
 */
package com.elrovio.customComponents;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.elrovio.SharedCounter;
import com.elrovio.skins.BoardSkin;
import com.elrovio.manager.SkinRegistry;
import com.elrovio.manager.SoundPlayer;
import com.lines98.line98.classicgames.chibble.chuzzle.R;

public class BubbleView extends ImageView {

    /**
     * skinId picks the skin and pieceName picks the ball within it. A value of -1 means the
     * cell is empty, so no drawable is loaded.
     */
    int skinId;
    int[] index = new int[2];
    int pieceName = -1;
    boolean active = false;
    Drawable drawable;
    private ObjectAnimator jumpAnimator;
    private AnimatorSet popAnimator;
    private AnimatorSet poofAnimator;

    public BubbleView(Context context) {
        super(context);
    }

    /**
     * Loads the image only when none is cached and a piece is set; otherwise the cached one is
     * reused. After pieceName changes, clearDrawable must run first or the old ball stays. With no
     * piece and no cache, the background is set to null and the cell shows blank.
     */
    public void applyDrawable() {
        if(drawable==null&&pieceName>-1)
            drawable = getContext().getResources().getDrawable(
                    getContext().getResources().getIdentifier(
                            SkinRegistry.getInstance(getContext()).getBallNames(skinId).get(pieceName)
                            , "drawable", getContext().getPackageName()));
        setBackgroundDrawable(drawable);
    }

    /**
     * Dropping the cache makes the next applyDrawable or setSkin look the image up again.
     */
    public void clearDrawable() {
        drawable = null;
        setBackgroundDrawable(drawable);
    }

    /**
     * An occupied cell reloads and shows the new skin's ball at once, replacing the cache. An
     * empty cell only records skinId for a later applyDrawable.
     */
    public void setSkin(BoardSkin skin) {
        skinId = skin.id;
        if (pieceName>-1) {
            drawable = getContext().getResources().getDrawable(
                    getContext().getResources().getIdentifier(SkinRegistry.getInstance(getContext())
                    .getBallNames(skinId).get(pieceName), "drawable", getContext().getPackageName()));
            setBackgroundDrawable(drawable);
        }
    }


    /**
     * After the delay the ball grows from 10% to full size over 200 ms, and the zero-length alpha
     * animator makes it opaque as the set starts. Each call replaces popAnimator with a new set.
     */
    public void popIn(long delay) {
        popAnimator = new AnimatorSet();
        popAnimator.playTogether(ObjectAnimator.ofFloat(BubbleView.this, "scaleX", 0.1f, 1f).setDuration(200),
                ObjectAnimator.ofFloat(BubbleView.this, "scaleY", 0.1f, 1f).setDuration(200),
                ObjectAnimator.ofFloat(this, "alpha", 0f, 1f).setDuration(0));
        popAnimator.setStartDelay(delay);
        popAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                SoundPlayer.getInstance(getContext()).play(new int[]{R.raw.bubble});
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        popAnimator.start();
    }

    /**
     * After the delay the ball swells to 130% over 150 ms, fades out between 100 and 200 ms, and
     * shakes sideways. The set ends with the shake, about 250 ms in.
     */
    public void popOut(long delay) {
        poofAnimator = new AnimatorSet();
        poofAnimator.playTogether(ObjectAnimator.ofFloat(BubbleView.this, "scaleX", 1f, 1.3f).setDuration(150),
                ObjectAnimator.ofFloat(BubbleView.this, "scaleY", 1f, 1.3f).setDuration(150));

        ObjectAnimator hide = ObjectAnimator.ofFloat(BubbleView.this, View.ALPHA, 1f, 0f).setDuration(100);
        hide.setStartDelay(100);

        // The shake leaves X at an offset, so the start value is kept for the listener to restore.
        final float startX = this.getTranslationX();

        // Each swing lasts 50 ms, the value set on the next line. REVERSE with 4 repeats gives 5
        // swings, 250 ms in all, between startX - 5 and startX + 5, ending on the + 5 side.
        ObjectAnimator shake = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, this.getTranslationX() - 5, this.getTranslationX() + 5).setDuration(100);
        shake.setDuration(50);
        shake.setRepeatMode(ValueAnimator.REVERSE);
        shake.setRepeatCount(4);
        poofAnimator.setStartDelay(delay);
        poofAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            // Resets the cell for reuse: X goes back to its start, the view stays invisible, the
            // image is dropped, and zero-length animators snap the scale from 1.3 back to 1.
            @Override
            public void onAnimationEnd(Animator animation) {
                SoundPlayer.getInstance(getContext()).play(new int[]{R.raw.poof});
                BubbleView.this.setTranslationX(startX);
                BubbleView.this.setAlpha(0f);
                BubbleView.this.clearDrawable();
                ObjectAnimator.ofFloat(BubbleView.this, "scaleX", 1.3f, 1f).setDuration(0).start();
                ObjectAnimator.ofFloat(BubbleView.this, "scaleY", 1.3f, 1f).setDuration(0).start();

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                BubbleView.this.setTranslationX(startX);
            }
        });
        // The fade and the shake run in the set, so they wait for its delay and the end listener
        // puts X back only after the shake.
        poofAnimator.playTogether(hide, shake);
        poofAnimator.start();

    }

    /**
     * The animator is always rebuilt because stopJump nulls it. That makes the hop measure from
     * the current Y, rising by a quarter of SharedCounter.cellSize and bouncing forever.
     */
    public void jump() {
        // Cancelling first returns Y to rest through the old hop's cancel listener, so the new hop
        // starts from rest rather than mid-air.
        stopJump();
        SoundPlayer.getInstance(getContext()).playSound(R.raw.jump);
        if (jumpAnimator == null) {
            // With cellSize 120 the ball rises 30 px and comes back, 200 ms each way.
            jumpAnimator = ObjectAnimator.ofFloat(this, "translationY", this.getTranslationY(), this.getTranslationY() - SharedCounter.cellSize / 4);
            jumpAnimator.setDuration(200);
            jumpAnimator.setRepeatMode(ValueAnimator.REVERSE);
            jumpAnimator.setRepeatCount(ValueAnimator.INFINITE);
            final float startY = this.getTranslationY();
            jumpAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    BubbleView.this.setTranslationY(startY);
                }
            });
        }
        jumpAnimator.start();
    }

    /**
     * Also stops the jump sound and cancels any running popIn. Nulling both fields makes the next
     * jump or popIn build fresh animators.
     */
    public void stopJump() {
        SoundPlayer.getInstance(getContext()).stopSound(R.raw.jump);
        if (jumpAnimator != null) jumpAnimator.cancel();
        jumpAnimator = null;
        if (popAnimator != null) popAnimator.cancel();
        popAnimator = null;
    }


}
