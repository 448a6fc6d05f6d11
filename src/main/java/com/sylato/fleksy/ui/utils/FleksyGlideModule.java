package com.sylato.fleksy.ui.utils;

import android.content.Context;

import com.a.a.l;
import com.a.a.m;

import java.io.InputStream;

public class FleksyGlideModule implements com.a.a.f.a_2 {

    /**
     * Nothing is changed on the builder here.
     */
    @Override
    public void applyOptions(Context context, m builder) {

    }

    @Override
    public void registerComponents(Context context, l glide) {
        // The factory always builds an ApiUrlLoader, which loads each ApiResult from its getURL().
        glide.a(BaseApi.ApiResult.class, InputStream.class, new BaseApi.ApiUrlLoader.ApiUrlLoaderFactory());

    }
}
