/*
 * Final class with no members; it holds no state.
 */
package com.sylato.fleksy.api;

public final class ReservedHolder {
}
