/*
 * Declares an empty final class with no members or constants.
 */
package com.sylato.fleksy.internal.api;

public final class PrivateApiConstants {
}
