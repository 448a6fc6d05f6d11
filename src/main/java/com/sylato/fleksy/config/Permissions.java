/*
 * Holds the name of a custom messaging permission as a private constant.
 */
package com.sylato.fleksy.config;

public final class Permissions {
    public static final class MessagingPermissions {
        private static String MESSAGING_PERMISSION = "com.sylato.fleksy.kb.permission.C2D_MESSAGE";
    }
}
