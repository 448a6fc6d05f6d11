package com.sylato.fleksy.api;

/**
 * Builds and parses resource archive file names.
 */
public final class ResourceArchives {
    public static String buildArchiveName(String languageCode) throws Exception {
        StringBuilder filename = new StringBuilder("resourceArchive-");

        // The code must be exactly five characters. For example, "en-US" gives
        // "resourceArchive-en-US.jet".
        if (languageCode == null || languageCode.length() != 5) {
            throw new Exception("Bad languageCode <" + languageCode + ">");
        }

        return filename.append(languageCode).append(".jet").toString();
    }

    public static String extractLanguageCode(String fileName) {
        String languageCode = null;
        try {
            // Removes both markers wherever they occur. Names without them come back unchanged,
            // and a null name gives null.
            languageCode = fileName.replace("resourceArchive-", "").replace(".jet", "");
        } catch (NullPointerException ex) {
            // the name is not valid, so languageCode stays null
        }
        return languageCode;
    }
}
