package com.sylato.fleksy.keyboard;

import com.sylato.fleksy.api.FLKey;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares keys by their labels. The comparator uses a Collator for locale
 * sensitive character comparisons.
 */
final class KeyLabelComparator implements Comparator {

	private Collator collator;

	@Override
	public final int compare(Object left, Object right) {
		// Both arguments must be FLKey; anything else throws ClassCastException.
		FLKey leftKey = (FLKey) left;
		FLKey rightKey = (FLKey) right;

		return collator.compare(leftKey.label, rightKey.label);
	}


	public KeyLabelComparator(Locale locale) {
		collator = Collator.getInstance(locale);
		// Tertiary strength makes case and accent differences count, so labels that differ only in
		// case are not equal.
		collator.setStrength(Collator.TERTIARY);
	}
}
