/*
 * Holds fixed build metadata in private static fields: debug flag, application id, build type,
 * flavor and version values.
 */
package com.sylato.buildinfo;

public final class LibraryBuildConfig {
	private static boolean DEBUG;
	private static String APPLICATION_ID = "com.sylato.androidlibrarybuilder";
	private static String BUILD_TYPE = "release";
	private static String FLAVOR = "";
	private static int VERSION_CODE = 1;
	private static String VERSION_NAME = "";
}
