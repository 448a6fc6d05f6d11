/*
 * Maps the app_name string resource to its fixed integer resource identifier.
 */
package com.sylato.buildinfo;

public final class LibraryResources {
	public static final class Strings {
		public static final int app_name = 2131230959;
	}
}
