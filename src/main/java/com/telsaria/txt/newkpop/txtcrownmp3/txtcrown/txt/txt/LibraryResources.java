package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

/**
 * Resource handles read by the reusable views, pointing at the arrays aapt generates in R.
 */
public final class LibraryResources {

    public static final class Styleable {
        // Indices follow the declaration order in res/values/attrs_aspect_ratio.xml
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
