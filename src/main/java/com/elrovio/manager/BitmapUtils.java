package com.elrovio.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

/**
 * Screen captures for the dialogs' blurred backgrounds.
 */
public class BitmapUtils {

    /**
     * Draws the view into a new bitmap, or returns null while it has no size.
     */
    public static Bitmap captureView(ViewGroup view) {
        // A view not yet laid out has zero size, and createBitmap rejects zero dimensions.
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Blurs by shrinking the picture to an eighth and stretching it back with filtering; the
     * given bitmap is left as it is. Null stays null.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // At least 1 px each way: a 1080 by 1920 capture shrinks to 135 by 240, and a 5 px wide
        // one to 1 px wide.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 8),
                Math.max(1, bitmap.getHeight() / 8), true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
        // The eighth-size copy is not returned, so it is recycled here.
        small.recycle();
        return blurred;
    }
}
