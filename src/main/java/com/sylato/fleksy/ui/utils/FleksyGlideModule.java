/*
 * Registers a loader factory so Glide can turn any BaseApi.ApiResult into an image stream by its
 * URL; no builder options are changed.
 */
package com.sylato.fleksy.ui.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.InputStream;

public class FleksyGlideModule implements com.bumptech.glide.module.GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(BaseApi.ApiResult.class, InputStream.class, new BaseApi.ApiUrlLoader.ApiUrlLoaderFactory());

    }
}
