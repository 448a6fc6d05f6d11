package com.sylato.fleksy.settings.activities;

import static com.sylato.fleksy.settings.activities.Screens.click;
import static com.sylato.fleksy.settings.activities.Screens.open;
import static com.sylato.fleksy.settings.activities.Screens.prefs;
import static com.sylato.fleksy.settings.activities.Screens.row;
import static com.sylato.fleksy.settings.activities.Screens.startedClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.radio.RadioFontChangeActivity;
import com.sylato.fleksy.utils.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
    }

    @Test
    public void checkBoxesWriteTheirKeysAndLinksOpenScreens() {
        SettingsActivity settings = Screens.fromDrawer(R.id.nav_settings, SettingsActivity.class);

        click(row(settings, settings.getString(R.string.autoCorrectErrors)));
        assertFalse(prefs().getBoolean(settings.getString(R.string.autocorrect_key), true));
        assertFalse(DeviceUtils.isAutocorrectEnabled(settings));
        click(row(settings, settings.getString(R.string.autoCorrectPunct)));
        assertTrue(prefs().getBoolean(settings.getString(R.string.autocorrectPunct_key), false));
        click(row(settings, settings.getString(R.string.doubleTapSpacing)));
        assertFalse(prefs().getBoolean(settings.getString(R.string.doubleSpaceTapAddsPunct_key), true));
        click(row(settings, settings.getString(R.string.autoLearnWords)));
        assertFalse(prefs().getBoolean(settings.getString(R.string.auto_learn_key), true));

        click(row(settings, settings.getString(R.string.soundAndVibration)));
        assertEquals(SoundVibrationActivity.class.getName(), startedClass(settings));
        click(row(settings, settings.getString(R.string.advanced)));
        assertEquals(AdvancedActivity.class.getName(), startedClass(settings));
        click(row(settings, settings.getString(R.string.keyboardFont)));
        assertEquals(RadioFontChangeActivity.class.getName(), startedClass(settings));
    }

    @Test
    public void rowsIgnoreTapsAndAskUntilTheKeyboardIsDefault() {
        Settings.Secure.putString(Screens.app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "other.ime/.Ime");
        SettingsActivity settings = open(SettingsActivity.class);

        click(row(settings, settings.getString(R.string.autoCorrectErrors)));

        assertFalse(prefs().contains(settings.getString(R.string.autocorrect_key)));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void debugCodeTogglesTheDebugScreenOnlyWhenItMatches() {
        SettingsActivity settings = open(SettingsActivity.class);
        String key = settings.getString(R.string.showDebugFrag_key);

        enterPin(settings, 6, 6, 0, 5);
        assertTrue(prefs().getBoolean(key, false));

        enterPin(settings, 1, 2, 3, 4);
        assertTrue(prefs().getBoolean(key, false));
        assertEquals("Better luck next time!", ShadowToast.getTextOfLatestToast());

        enterPin(settings, 6, 6, 0, 5);
        assertFalse(prefs().getBoolean(key, true));
    }

    @Test
    public void fewerTapsOnTheVersionRowOpenNoPinPad() {
        SettingsActivity settings = open(SettingsActivity.class);
        View version = row(settings, DeviceUtils.getVersionName(settings));
        View header = row(settings, settings.getString(R.string.subLearning));
        for (int i = 0; i < 6; i++) {
            click(version);
        }
        for (int i = 0; i < 3; i++) {
            click(header);
        }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void enterPin(SettingsActivity settings, int... digits) {
        View version = row(settings, DeviceUtils.getVersionName(settings));
        View header = row(settings, settings.getString(R.string.subLearning));
        for (int i = 0; i < 7; i++) {
            click(version);
        }
        for (int i = 0; i < 3; i++) {
            click(header);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SettingsActivity.DebugPinPad pad = (SettingsActivity.DebugPinPad) shadowOf(dialog).getView();
        for (int i = 0; i < digits.length; i++) {
            pad.pickers.get(i).setValue(digits[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
