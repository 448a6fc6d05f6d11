/*
 * Holds one language row's label and its checked, enabled and hidden flags; a new state starts
 * unchecked and shown, with the given label and enabled flag. Every member, including the
 * constructor, is private, so only code inside this class can create or change one.
 */
package com.sylato.fleksy.settings.options;

public final class LanguageState {
    private boolean checked;
    private boolean enabled;
    private boolean hidden;
    private String label;

    private LanguageState(final String label, final boolean enabled) {
        this.label = label;
        this.enabled = enabled;
        this.hidden = false;
        this.checked = false;
    }

    private String getLabel() {
        return this.label;
    }

    private boolean isChecked() {
        return this.checked;
    }

    private void setChecked(final boolean checked) {
        this.checked = checked;
    }

    private boolean isHidden() {
        return this.hidden;
    }

    private void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    private void setLabel(final String label) {
        this.label = label;
    }

    private boolean isEnabled() {
        return this.enabled;
    }

    private void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
}
