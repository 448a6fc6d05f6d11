/*
 * Wraps one TextToSpeech engine kept in a static field shared by every instance. Creating a helper
 * shuts down any engine left by an earlier one and starts a new engine with this object as its
 * init listener. onInit then applies the parsed locale if the engine supports it, or shuts the
 * engine down if its data is missing. speak works only while an engine exists, so calls after a
 * shutdown do nothing.
 */
package com.sylato.fleksy.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.Locale;

public final class SpeechHelper implements TextToSpeech.OnInitListener {
	

    /**
     * Static, so a new helper or a call to shutdownTts affects speech for every instance.
     */
    private static TextToSpeech tts = null;
    private Locale locale;
    private Context context;
    private String tag = "FLTextToSpeech";
    
	public SpeechHelper(Context context, String langParam) {
	    
	    this.context = context;
	    shutdownTts();
	    // Initialisation finishes later through onInit, which checks that locale has been set
	    // before using it.
	    tts = new TextToSpeech(this.context, this);
	    
		this.locale = LocaleUtils.parseLocale(langParam);
		
		// A tag that parseLocale rejects falls back to US English.
		if (this.locale == null) {
			this.locale = Locale.US;
		} else {
		    new StringBuilder("Got Locale for: ").append(this.locale.getDisplayLanguage(this.locale));
		}
	}

	/**
	 * Called when the text to speech engine has initialized.
	 */
    @Override
	public final void onInit(int status) {
		if (status == TextToSpeech.SUCCESS && locale != null) {
			if (tts != null) {
			    // Any of the three availability levels sets the language; other results match no
			    // case and leave the engine's current language in place.
			    int isLangAvailable = tts.isLanguageAvailable(locale);
			    
				switch (isLangAvailable) {
					case TextToSpeech.LANG_AVAILABLE:
					case TextToSpeech.LANG_COUNTRY_AVAILABLE:
					case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
					    
						new StringBuilder("Setting locale to: ").append(locale.getCountry()).append(" ")
								.append(locale.getDisplayCountry(locale));
						
						tts.setLanguage(locale);
						break;
					case TextToSpeech.LANG_MISSING_DATA:
						// Missing voice data tears down the shared engine, so later speak calls
						// are ignored.
						shutdownTts();
						break;
				}
			}
		}
	}

	public final void speak(String phrase) {
	    
	    if (tts != null) {
	        
	        try {
	           // QUEUE_FLUSH drops anything still queued before this phrase is spoken.
	           tts.speak(phrase, TextToSpeech.QUEUE_FLUSH, null);
	        } catch (IllegalArgumentException e) {
	            
	        } catch (Exception e) {
	            
                // Other failures are reported to the event tracker, while IllegalArgumentException
                // is dropped silently.
                EventTracker.getInstance(this.context);
                EventTracker.logException(e);
	        }
        }
	}
	
	/**
    * Shutdown text to speech engine
    */    
    public static void shutdownTts() {    	

		if (tts != null) {
			tts.stop();
	    	tts.shutdown();
	    	// Clearing the field lets speak and later helpers see that no engine exists.
	    	tts = null;
		}
    }
	
    private void ensureEngine() {
    	
		if (tts == null) {
			tts = new TextToSpeech(context, this);
		}
	}
	
	
}
