/*
 * Declares a final class whose only members are ten private static fields: seven strings, an int,
 * a long and a boolean left at false.
 */
package com.twitter.sdk.android.a;

public final class a_2 {

    private static boolean a;
    private static String b = "com.twitter.sdk.android.tweetcomposer";
    private static String c = "release";
    private static String d = "";
    private static int e = 1;
    private static String f = "0.9.0";
    private static String g = "tweet-composer";
    private static String h = "78";
    private static long i = 1441137068227L;
    private static String j = "com.twitter.sdk.android";
}
