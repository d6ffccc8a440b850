package com.normebex.labeled;

/**
 * The styleable attribute arrays that the custom views read, as aapt generates them from
 * res/values/attrs.xml.
 */
public final class Attrs {
    public static final class Styleable {
        public static final int[] SquareLayout = R.styleable.SquareLayout;
        public static final int[] ColoredLabelView = R.styleable.ColoredLabelView;
    }
}
