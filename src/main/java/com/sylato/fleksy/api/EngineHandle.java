/*
 * Empty abstract class; it declares no fields or methods.
 */
package com.sylato.fleksy.api;

public abstract class EngineHandle {
}
