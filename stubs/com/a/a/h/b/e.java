package com.a.a.h.b;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.a.a.d.d.c.b_2;
import com.a.a.h.a.c_2;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

/**
 * Stand-in for the obfuscated name of Glide 3's GlideDrawableImageViewTarget: b is the view, a is
 * "resource ready", b() "load started" and c() "load failed".
 */
public class e extends GlideDrawableImageViewTarget implements m<GlideDrawable> {

    protected final Object b;

    public e(ImageView view) {
        super(view);
        this.b = view;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void a(b_2 resource, c_2<? super b_2> animation) {
        super.onResourceReady(resource.getGlideDrawable(), (GlideAnimation) animation.animation);
    }

    public void b() {
    }

    public void c() {
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
        a(new b_2(resource), new c_2(animation));
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
        b();
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
        c();
    }
}
