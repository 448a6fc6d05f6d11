/*
 * Adapts section-list callbacks to the keyboard owner. Clearing is forwarded to the owner and
 * refresh does nothing. A new word list reaches the engine as event data only when the
 * data-collection preference is on. setItems reads that preference on every call, and a null
 * preferences object counts as off.
 */
package com.sylato.fleksy.keyboard;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.list.SectionAdapter;

import java.util.List;

final class DictionaryListener extends SectionAdapter {
    private Fleksy owner;

    DictionaryListener(Fleksy fleksy) {
        this.owner = fleksy;
    }

    @Override
    public final void clear() {
        owner.onItemsCleared();
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final void setItems(List<String> words) {
        boolean isCollectingData = false;
        if (owner.preferences != null) {
            isCollectingData = owner.preferences.getBoolean(owner.getString(R.string.dataCollect_key), false);
        }
        StringBuilder sb = new StringBuilder();
        Class cls = owner.tagClass;
        sb.append("onAddedWordsToDictionary, isCollecting data ? ").append(isCollectingData);
        // Words are joined as AW {a,b,c}, so [hi, yo] gives "AW {hi,yo}" and an empty list gives
        // "AW {}". The collecting flag is set on the engine before the event string is sent.
        if (owner.fleksyApi != null && isCollectingData) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("AW {");
            for (int i = 0; i < words.size(); i++) {
                if (i > 0) {
                    sb2.append(",");
                }
                sb2.append(words.get(i));
            }
            sb2.append("}");
            cls = owner.tagClass;
            owner.fleksyApi.setIsCollectingData(isCollectingData);
            owner.fleksyApi.processEventData(sb2.toString());
        }
    }
}
