/*
 * Interface through which a settings section looks up a section by an int key and checks whether
 * loading has finished before it reacts to input.
 */
package com.sylato.fleksy.settings.list;

import com.sylato.fleksy.settings.options.SettingsSection;

public interface SectionProvider {
    SettingsSection getSection(int i);

    boolean isLoaded();
}
