package com.sylato.fleksy.settings.language;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing the layouts available in a given Language Pack
 */
public final class LanguagePackLayouts {

    //Names of the keyboard layouts
    public List<String> names;
    //Locked variant name
    public String variant;

    public LanguagePackLayouts(LanguagePack languagePack) {

        names = new ArrayList<String>();
        variant = "";
    }
}
