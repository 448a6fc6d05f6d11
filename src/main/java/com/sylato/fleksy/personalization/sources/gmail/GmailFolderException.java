package com.sylato.fleksy.personalization.sources.gmail;

/**
 * An exception class that GmailIntentService uses to let us know if something
 * is wrong with its interaction with the gmail server.
 */
final class GmailFolderException extends Exception {

    public GmailFolderException(GmailIntentService gmailIntentService, String string) {
        super(string);
    }
}
