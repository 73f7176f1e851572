package me.grantland.widget;

public final class R {

    /**
     * Index constants point into the AutofitTextView attribute array that follows.
     */
    public static final class styleable {
        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
        public static final int[] AutofitTextView = new int[] { 2130772176, 2130772177, 2130772178 };
    }
}
