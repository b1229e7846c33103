package com.cyteRel;

/**
 * Attribute arrays read by the app's custom views, in the order the views index them.
 */
final class Attrs {

    static final class Styleable {

        /** 0 ratio mode, 1 height ratio, 2 parent id, 3 width ratio. */
        static final int[] AspectRatioImageView = {
                R.attr.aspectRatioMode, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio };
    }
}
