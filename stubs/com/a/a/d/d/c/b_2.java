package com.a.a.d.d.c;

import android.graphics.drawable.DrawableWrapper;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

/**
 * Stand-in for the obfuscated name of Glide 3's GlideDrawable: a drawable that draws the real one.
 */
public final class b_2 extends DrawableWrapper {

    public b_2(GlideDrawable drawable) {
        super(drawable);
    }

    public GlideDrawable getGlideDrawable() {
        return (GlideDrawable) getDrawable();
    }
}
