package com.sylato.fleksy.utils;

/**
 * Subscriber AppType values; the constant name is sent as the field value.
 */
enum AppType {
    FREE, UPGRADED, PAID,
}
