package com.a.a.d.c;

import com.bumptech.glide.load.model.GenericLoaderFactory;

/**
 * Stand-in for the obfuscated name of Glide 3's GenericLoaderFactory: it holds the real one.
 */
public final class c_2 {

    public final GenericLoaderFactory factories;

    public c_2(GenericLoaderFactory factories) {
        this.factories = factories;
    }
}
