/*
 * Reloads contact names, then adds each key from contactPrefs to the engine's dictionary with one
 * call per word.
 */
package com.sylato.fleksy.keyboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ContactWordAdder implements Runnable {
    @Override
    public final void run() {
        UserWordList.loadContactNames();
        List contacts = new ArrayList<String>(UserWordList.contactPrefs.getAll().keySet());
        Iterator i = contacts.iterator();
        // Returns as soon as the iterator is empty, so an empty contact map makes no dictionary
        // calls.
        do {
            if (!i.hasNext()) {
                return;
            }
            String contact_i = (String) i.next();
            UserWordList.fleksyAPI.addWordToDictionary(contact_i);
        } while (true);
    }
}
