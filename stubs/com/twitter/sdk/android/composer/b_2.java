package com.twitter.sdk.android.composer;

/**
 * Stand-in for Twitter Kit's tweet composer kit (obfuscated name b_2; not served).
 */
public class b_2 {
}
