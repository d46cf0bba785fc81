package com.selratia.adham_slimane;

/**
 * The styleable arrays that the app's own views read by index.
 */
final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
