package com.a.a.d.b;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Stand-in for the obfuscated name of Glide 3's DiskCacheStrategy: it holds the real constant.
 */
public final class c_2 {

    public static final c_2 SOURCE = new c_2(DiskCacheStrategy.SOURCE);

    public final DiskCacheStrategy strategy;

    private c_2(DiskCacheStrategy strategy) {
        this.strategy = strategy;
    }
}
