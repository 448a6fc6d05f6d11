/*
 * Converts between a five-character language code and its archive file name, and back again. For
 * codes such as "en-US", archiveNameFor and languageCodeFrom undo each other.
 */
package com.sylato.fleksy.api;

public final class FileUtils {
    public static String TAG = "FileUtils";

    public static String archiveNameFor(String languageCode) throws Exception {
        StringBuilder stringBuilder = new StringBuilder("resourceArchive-");
        // Only the length is checked, so "en-US" gives "resourceArchive-en-US.jet", while null or
        // "en" throws.
        if (languageCode == null || languageCode.length() != 5) {
            throw new Exception("Bad languageCode <" + languageCode + ">");
        }
        return stringBuilder.append(languageCode).append(".jet").toString();
    }

    public static String languageCodeFrom(String archiveName) {
        if (archiveName != null) {
            try {
                // replace strips every occurrence, not just a leading prefix or trailing suffix,
                // so "resourceArchive-en-US.jet" yields "en-US".
                archiveName = archiveName.replace("resourceArchive-", "").replace(".jet", "");
                return archiveName;
            } catch (NullPointerException e) {
            }
        }
        archiveName = null;
        return archiveName;
    }
}
