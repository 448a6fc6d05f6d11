package com.a.a.d.c.b;

import android.content.Context;

import com.a.a.d.c.i;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

import java.io.InputStream;

/**
 * Stand-in for the obfuscated name of Glide 3's BaseGlideUrlLoader: getUrl hands on to the
 * obfuscated b.
 */
public abstract class a_2<T> extends BaseGlideUrlLoader<T> implements i<T, InputStream> {

    public a_2(Context context) {
        super(context);
    }

    protected abstract String b(Object model, int width, int height);

    @Override
    protected String getUrl(T model, int width, int height) {
        return b(model, width, height);
    }
}
