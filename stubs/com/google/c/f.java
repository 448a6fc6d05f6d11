package com.google.c;

import com.google.gson.Gson;

import java.io.Reader;

/**
 * Stand-in for the obfuscated name of Gson (com.google.gson.Gson): fromJson hands on to it.
 */
public final class f {

    private final Gson gson = new Gson();

    public <T> T a(Reader json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
