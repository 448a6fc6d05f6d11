/*
 * Empty marker interface with no members and no behavior of its own.
 */
package com.sylato.fleksy.callbacks;

public interface Marker {}
