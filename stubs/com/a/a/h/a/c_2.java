package com.a.a.h.a;

import com.bumptech.glide.request.animation.GlideAnimation;

/**
 * Stand-in for the obfuscated name of Glide 3's GlideAnimation: it holds the real one.
 */
public final class c_2<R> {

    public final GlideAnimation<? super R> animation;

    public c_2(GlideAnimation<? super R> animation) {
        this.animation = animation;
    }
}
