/*
 * Turns hyphenated language tags into Locales and readable labels. parseLocale and the two code
 * getters split on hyphens and accept only two-part tags. getLocaleDisplayName capitalises a
 * locale's name in its own language, and getLanguageLabel combines it with a check against
 * installed language packs. The tag en-FL is special-cased in both labelling and country lookup.
 */
package com.sylato.fleksy.utils;

import android.content.Context;

import com.sylato.fleksy.settings.languages.LanguagePackManager;

import java.util.Locale;

public final class LocaleUtils {

    public static Locale parseLocale(String localeTag) {
    	
    	Locale loc = null;
    	if(localeTag != null) {
    		// Split the tag
    		String[] locale = LocaleUtils.splitLocaleTag(localeTag);
		    // Only two-part tags produce a Locale, built from the language part alone, so "pt-BR"
		    // gives "pt" while "en" or "zh-Hant-TW" give null.
		    if (locale.length == 2) {
		        loc = new Locale(locale[0]);
		    }
    	}
        return loc;
    }
    private static String[] splitLocaleTag(String localeTag) {
        return localeTag == null ? null : localeTag.split("-");
    }
    
    public static String getLocaleDisplayName(Locale loc) {
    	// Get the locale's name in its own language, capitalized
    	String name = null;
    	if(loc != null) {
    		name = loc.getDisplayName(loc);
    		// Guards substring against an empty name; the first character is upper-cased with the
    		// default locale.
    		if(name.length() > 0) {
    			name = name.substring(0, 1).toUpperCase() + name.substring(1);
    		}
    	}
    	// A null locale gives "n/a".
    	return name != null ? name : "n/a";
	}

    private static String getLocaleLabel(String localeTag) {
        return getLocaleDisplayName(parseLocale(localeTag));
    }
    
    public static String getLanguageLabel(String langTag, Context context) {
    	String label;
    	// Two tags get fixed labels; any other tag gets its own-language name, with the country
    	// code appended when its pack is not installed, e.g. "Deutsch (DE)".
    	if (langTag.equals("en-FL")) {
    		label = "Beta (US)";
    	} else if (langTag.equals("en-IN")) {
    		label = "Hinglish";
		} else {
			label = LocaleUtils.getLocaleDisplayName(LocaleUtils.parseLocale(langTag));
			// Append the country code unless the language is installed
			if (!LanguagePackManager.getInstance(context).isInstalled(langTag)){
				label += " (" + LocaleUtils.getCountryCode(langTag) + ")";
			}
		}
    	return label;
    }
    
    /**
     * Extract country code from locale tag
     */
    public static String getCountryCode(String localeTag) {
	    String name = null;
  
	    // Split the tag
		String[] locale = LocaleUtils.splitLocaleTag(localeTag);
	    if (locale != null && locale.length == 2) {
	       name = locale[1];
	       // en-FL reports US as its country.
	       if((name != null) && name.equals("FL") && locale[0].equals("en")) {
	    	   name = "US";
	       }
	    }

	    return name; 
	}
   
    /**
     * Extract language code from locale tag
     */
    public static String getLanguageCode(String localeTag) {
	    String name = null;
  
	    // Split the tag
		String[] locale = LocaleUtils.splitLocaleTag(localeTag);
	    if (locale != null && locale.length == 2) {
	       name = locale[0];
	    }

	    return name; 
	}
}
