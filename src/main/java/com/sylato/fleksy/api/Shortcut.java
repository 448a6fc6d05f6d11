package com.sylato.fleksy.api;

/**
 * Text shortcut handed to addWordShortcuts: typing the key gives the value.
 */
public class Shortcut
{
    private final String key;
    private final String value;

    public Shortcut(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }
}
