package com.a.a.d.c;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

/**
 * Stand-in for the obfuscated name of Glide 3's ModelLoaderFactory: build and teardown hand on to
 * the obfuscated methods.
 */
public interface j<T, Y> extends ModelLoaderFactory<T, Y> {

    i<T, Y> a(Context context, c_2 factories);

    void a();

    @Override
    default ModelLoader<T, Y> build(Context context, GenericLoaderFactory factories) {
        return a(context, new c_2(factories));
    }

    @Override
    default void teardown() {
        a();
    }
}
