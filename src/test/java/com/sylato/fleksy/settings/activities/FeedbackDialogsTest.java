package com.sylato.fleksy.settings.activities;

import static com.sylato.fleksy.settings.activities.MainAppSupport.app;
import static com.sylato.fleksy.settings.activities.MainAppSupport.openMain;
import static com.sylato.fleksy.settings.activities.MainAppSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.sylato.fleksy.kb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogsTest {

    private static final long DAY = 86400000L;

    /** The main screen gaining focus; returns the dialog it showed, or null. */
    private static AlertDialog focus(MainActivity activity) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.onWindowFocusChanged(true);
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        return after == before ? null : after;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static MainActivity lovedKeyboard(int usedInARow, long lastShown) throws Exception {
        MainAppSupport.prepare(true, true);
        app().getSharedPreferences("userStatsList", Context.MODE_PRIVATE).edit()
                .putInt("usedInARow", usedInARow).commit();
        prefs().edit().putLong(app().getString(R.string.last_dialog_show_time_key), lastShown)
                .remove(app().getString(R.string.showed_fleksy_love_dialog_key))
                .remove(app().getString(R.string.can_show_fleksy_love_dialog_key)).commit();
        return openMain(null);
    }

    @Test
    public void enableThenMakeDefaultDialogs() throws Exception {
        MainAppSupport.prepare(false, false);
        MainActivity activity = openMain(null);
        AlertDialog enable = focus(activity);
        assertEquals(activity.getString(R.string.enableUs, activity.getString(R.string.app_name)), title(enable));
        shadowOf(activity).clearNextStartedActivities();
        click(enable, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // Until a dialog is marked dismissed, no further setup dialog is shown.
        assertEquals(null, focus(activity));

        MainAppSupport.prepare(true, false);
        activity = openMain(null);
        AlertDialog makeDefault = focus(activity);
        assertEquals(activity.getString(R.string.makeDefault, activity.getString(R.string.app_name)),
                title(makeDefault));
        click(makeDefault, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(makeDefault).hasBeenDismissed());
    }

    @Test
    public void loveYesLeadsToRating() throws Exception {
        MainActivity activity = lovedKeyboard(3, 0);
        AlertDialog love = focus(activity);
        assertEquals(activity.getString(R.string.love_us_title), title(love));
        assertTrue(prefs().getBoolean(activity.getString(R.string.showed_fleksy_love_dialog_key), false));

        click(love, DialogInterface.BUTTON_POSITIVE);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(love, rate);
        assertEquals(activity.getString(R.string.rate_us_msg_paid), shadowOf(rate).getMessage().toString());
        shadowOf(app()).clearNextStartedActivities();
        click(rate, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertFalse(prefs().getBoolean(activity.getString(R.string.can_show_fleksy_love_dialog_key), true));
    }

    @Test
    public void loveNoLeadsToFeedback() throws Exception {
        MainActivity activity = lovedKeyboard(5, System.currentTimeMillis() - 3 * DAY);
        AlertDialog love = focus(activity);
        click(love, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(love, feedback);

        click(feedback, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs().getBoolean(activity.getString(R.string.can_show_fleksy_love_dialog_key), false));
        shadowOf(activity).clearNextStartedActivities();
        click(feedback, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://typewell.uservoice.example", shadowOf(activity).getNextStartedActivity().getDataString());
        click(feedback, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean(activity.getString(R.string.can_show_fleksy_love_dialog_key), true));
    }

    @Test
    public void loveDialogConditions() throws Exception {
        assertEquals(null, focus(lovedKeyboard(2, 0)));
        assertEquals(null, focus(lovedKeyboard(3, System.currentTimeMillis() - 3 * DAY + 60000)));

        MainActivity activity = lovedKeyboard(3, 0);
        prefs().edit().putBoolean(app().getString(R.string.can_show_fleksy_love_dialog_key), false).commit();
        assertEquals(null, focus(activity));

        activity = lovedKeyboard(3, 0);
        prefs().edit().putBoolean(app().getString(R.string.showed_fleksy_love_dialog_key), true).commit();
        assertEquals(null, focus(activity));

        // Shown once: the next focus finds it already shown.
        activity = lovedKeyboard(3, 0);
        AlertDialog love = focus(activity);
        assertSame(love, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(null, focus(openMain(null)));
    }
}
