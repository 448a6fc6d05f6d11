package com.a.a;

import android.content.Context;

import com.a.a.d.c.j;
import com.a.a.h.b.m;
import com.bumptech.glide.Glide;

/**
 * Stand-in for the obfuscated name of Glide 3 (com.bumptech.glide.Glide): each member hands on to
 * the real library.
 */
public final class l {

    private final Glide glide;

    public l(Glide glide) {
        this.glide = glide;
    }

    /** Glide.with(context): a request builder that starts from the context's RequestManager. */
    public static f_2<Object> c(Context context) {
        return new f_2<>(Glide.with(context), null);
    }

    /** Glide.get(context). */
    public static l b(Context context) {
        return new l(Glide.get(context));
    }

    /** Glide.clear(target). */
    public static void a(m<?> target) {
        if (target != null) {
            Glide.clear(target);
        }
    }

    /** clearMemory(). */
    public void i() {
        glide.clearMemory();
    }

    /** register(modelClass, resourceClass, factory). */
    public <T, Y> void a(Class<T> modelClass, Class<Y> resourceClass, j<T, Y> factory) {
        glide.register(modelClass, resourceClass, factory);
    }
}
