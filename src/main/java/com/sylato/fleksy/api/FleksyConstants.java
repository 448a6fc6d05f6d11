/*
 * Declares an empty final class that holds no constants or other members.
 */
package com.sylato.fleksy.api;

public final class FleksyConstants {
}
