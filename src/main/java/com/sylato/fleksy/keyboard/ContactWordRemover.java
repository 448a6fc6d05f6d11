/*
 * Removes each string in a caller-supplied list of contact words from the engine's dictionary, one
 * call per word.
 */
package com.sylato.fleksy.keyboard;

import java.util.Iterator;
import java.util.List;

final class ContactWordRemover implements Runnable {
	private final List contacts;

	/**
	 * Keeps the caller's list reference rather than a copy, so the list as it stands when run
	 * executes is what gets removed.
	 */
	ContactWordRemover(List list) {
		contacts = list;
	}

	@Override
	public final void run() {
		// Remove every contact word from the engine's dictionary
		for(Iterator ci = contacts.iterator(); ci.hasNext(); UserWordList.fleksyAPI.removeWordFromDictionary((String) ci.next()));
	}
}
