package com.a.a.h.b;

import android.widget.ImageView;

import com.a.a.d.d.c.b_2;
import com.a.a.h.a.c_2;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

/**
 * Stand-in for the obfuscated name of a Glide 3 ViewTarget on an ImageView: b is the view and a
 * receives the loaded drawable.
 */
public abstract class n extends ViewTarget<ImageView, GlideDrawable> implements m<GlideDrawable> {

    protected final Object b;

    public n(ImageView view) {
        super(view);
        this.b = view;
    }

    public abstract void a(Object resource, c_2 animation);

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
        a(new b_2(resource), new c_2(animation));
    }
}
