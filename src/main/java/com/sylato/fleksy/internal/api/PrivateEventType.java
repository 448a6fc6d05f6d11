/*
 * Lists three private event kinds: layout changed, multi-swipe, keyboard destroyed.
 */
package com.sylato.fleksy.internal.api;

public enum PrivateEventType
{
  PrivateEventType_KEYBOARD_LAYOUT_CHANGED, PrivateEventType_MULTI_SWIPE, PrivateEventType_KEYBOARD_DESTROYED;
}
