/*
 * Abstract base whose subclasses return a complete request URL from buildUrl.
 */
package com.sylato.fleksy.auth;

public abstract class UrlBuilder {
    public abstract String buildUrl();
}
