package com.a.a.d.c;

import com.bumptech.glide.load.model.ModelLoader;

/**
 * Stand-in for the obfuscated name of Glide 3's ModelLoader.
 */
public interface i<T, Y> extends ModelLoader<T, Y> {
}
