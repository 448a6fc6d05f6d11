/*
 * Asks the system spell checker for sentence suggestions and forwards them as one comma-separated
 * string through CommandServer.sendToClient. The session is opened once in the constructor for US
 * English. requestSuggestions sends a phrase, and the answer arrives later in
 * onGetSentenceSuggestions.
 */
package com.sylato.fleksy.utils.spellcheck;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import com.sylato.fleksy.utils.CommandServer;

import java.util.Locale;

@TargetApi(16)
public final class SentenceSuggester implements SpellCheckerSession.SpellCheckerSessionListener{
    private SpellCheckerSession session;
    private CommandServer callback;

    private final int suggestionLimit = 8;

    public SentenceSuggester(Context context, CommandServer handler){
        callback = handler;

        TextServicesManager tsm = (TextServicesManager) context.getSystemService
                (Context.TEXT_SERVICES_MANAGER_SERVICE);
		// newSpellCheckerSession can return null when no spell checker is available, which
		// requestSuggestions checks before each request. The final true makes the session follow
		// the user's spell-checker language settings.
		session = tsm.newSpellCheckerSession(null, new Locale("en", "US"), this,
                true);
    }

    /**
     * Request spelling suggestions for a sentence
     */
    public final void requestSuggestions(String phrase){
        if (session != null && SpellCheckSupport.isSupported()){
            TextInfo textInfo = new TextInfo(phrase);
            session.getSentenceSuggestions(new TextInfo[]{textInfo}, suggestionLimit);
        }
    }

    @Override
    public final void onGetSuggestions(SuggestionsInfo[] results){
    }

    @Override
    public final void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results){
        // Every suggestion for every word of every sentence is appended with a trailing comma;
        // "hello" and "hell" give "hello,hell,". An empty result array sends an empty string.
        StringBuilder suggestions = new StringBuilder();

        for (int i = 0; i < results.length; i++){
            SentenceSuggestionsInfo info = results[i];
            for (int j = 0; j < info.getSuggestionsCount(); j++){
                SuggestionsInfo opt = info.getSuggestionsInfoAt(j);

                for (int k=0; k<opt.getSuggestionsCount(); k++){
                    suggestions.append(opt.getSuggestionAt(k));
                    suggestions.append(",");
                }
            }
        }

        CommandServer.sendToClient(suggestions.toString());
    }
}
