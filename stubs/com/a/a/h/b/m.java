package com.a.a.h.b;

import com.bumptech.glide.request.target.Target;

/**
 * Stand-in for the obfuscated name of Glide 3's Target.
 */
public interface m<R> extends Target<R> {
}
