package com.sylato.fleksy.api;

/**
 * Base class of the app's logger.
 */
public class LoggerBase {
}
