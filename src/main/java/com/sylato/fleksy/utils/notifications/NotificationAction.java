/*
 * Holds one notification action: an int id taken from the constructor's iconId argument, a label,
 * the Intent to fire, and an optional Bundle of extras that stays null until setExtras is called.
 */
package com.sylato.fleksy.utils.notifications;

import android.content.Intent;
import android.os.Bundle;

public final class NotificationAction {

    private int id;
    private String label;
    private Intent intent;
    private Bundle extras;

    public NotificationAction(int iconId, String texts, Intent actionIntent) {
        this.id = iconId;
        this.label = texts;
        this.intent = actionIntent;
    }

    public final int getId() {
        return id;
    }

    public final String getLabel() {
        return label;
    }

    public final Intent getIntent() {
        return intent;
    }

    public final Bundle getExtras() {
        return extras;
    }

    public final void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
