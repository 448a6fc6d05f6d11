package com.a.a.f;

import android.content.Context;

import com.a.a.l;
import com.a.a.m;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Stand-in for the obfuscated name of Glide 3's GlideModule: the real callbacks hand on to the
 * obfuscated ones with their stand-in arguments.
 */
public interface a_2 extends GlideModule {

    void applyOptions(Context context, m builder);

    void registerComponents(Context context, l glide);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        applyOptions(context, new m(builder));
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
        registerComponents(context, new l(glide));
    }
}
