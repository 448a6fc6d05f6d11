package com.a.a;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for the obfuscated name of Glide 3's GlideBuilder: it holds the real builder.
 */
public final class m {

    public final GlideBuilder builder;

    public m(GlideBuilder builder) {
        this.builder = builder;
    }
}
