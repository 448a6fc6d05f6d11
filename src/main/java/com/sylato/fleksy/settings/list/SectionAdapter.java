/*
 * Declares the list operations a settings section adapter must supply: clearing its contents,
 * refreshing, and replacing them with a list of strings.
 */
package com.sylato.fleksy.settings.list;

import java.util.List;

public abstract class SectionAdapter {
    public abstract void clear();

    public abstract void refresh();

    public abstract void setItems(List<String> list);
}
