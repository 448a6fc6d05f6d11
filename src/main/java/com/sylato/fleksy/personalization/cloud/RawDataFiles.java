package com.sylato.fleksy.personalization.cloud;

/**
 * Names of the per-source raw data files; the store keeps each source's words under these names.
 */
public final class RawDataFiles {
    public static final String[] RAW_FILE_NAMES = {
            "sms_raw.json",
            "dictionary_raw.json",
            "facebook_raw.json",
            "twitter_raw.json",
            "gmail_raw.json"
    };
}
