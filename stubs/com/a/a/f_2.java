package com.a.a;

import com.a.a.h.b.m;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Stand-in for the obfuscated names of Glide 3's RequestManager and DrawableRequestBuilder: each
 * member hands on to the real builder.
 */
public final class f_2<T> {

    private final RequestManager manager;
    private final DrawableRequestBuilder<T> builder;

    f_2(RequestManager manager, DrawableRequestBuilder<T> builder) {
        this.manager = manager;
        this.builder = builder;
    }

    /** RequestManager.from(modelClass). */
    public <X> f_2<X> a(Class<X> modelClass) {
        return new f_2<>(manager, manager.from(modelClass));
    }

    /** RequestManager.load(url). */
    public f_2<String> a(String url) {
        return new f_2<>(manager, manager.load(url));
    }

    /** diskCacheStrategy(strategy). */
    public f_2<T> b(com.a.a.d.b.c_2 strategy) {
        return new f_2<>(manager, builder.diskCacheStrategy(strategy.strategy));
    }

    /** load(model). */
    public f_2<T> b(T model) {
        return new f_2<>(manager, builder.clone().load(model));
    }

    /** fitCenter(). */
    public f_2<T> i() {
        return new f_2<>(manager, builder.fitCenter());
    }

    /** dontAnimate(). */
    public f_2<T> j() {
        return new f_2<>(manager, builder.dontAnimate());
    }

    /** into(target). */
    public <Y extends m<?>> Y b(Y target) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        Y into = (Y) builder.into((com.bumptech.glide.request.target.Target) target);
        return into;
    }
}
