package com.sylato.fleksy.settings.activities;

import static com.sylato.fleksy.settings.activities.Screens.click;
import static com.sylato.fleksy.settings.activities.Screens.linked;
import static com.sylato.fleksy.settings.activities.Screens.open;
import static com.sylato.fleksy.settings.activities.Screens.prefs;
import static com.sylato.fleksy.settings.activities.Screens.row;
import static com.sylato.fleksy.settings.activities.Screens.startedClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.radio.RadioFontChangeActivity;
import com.sylato.fleksy.settings.activities.radio.RadioMagicButtonActivity;
import com.sylato.fleksy.settings.activities.radio.RadioSpaceFadeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundAdvancedRadioTest {

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
    }

    private static void slide(View row, int progress) {
        SeekBar slider = (SeekBar) row.findViewById(R.id.section_slider);
        slider.setProgress(progress);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }

    @Test
    public void soundAndVibrationRowsWriteBoxesAndSliders() {
        SettingsActivity settings = open(SettingsActivity.class);
        SoundVibrationActivity sound = linked(settings, row(settings, settings.getString(R.string.soundAndVibration)), SoundVibrationActivity.class);
        View typing = row(sound, sound.getString(R.string.typingSounds));

        slide(typing, 50);
        assertEquals(35, prefs().getInt(sound.getString(R.string.soundInt_key), -1));
        assertTrue(prefs().getBoolean(sound.getString(R.string.soundBox_key), false));

        click(typing);
        assertFalse(prefs().getBoolean(sound.getString(R.string.soundBox_key), true));
        assertFalse(typing.findViewById(R.id.section_slider).isEnabled());

        slide(row(sound, sound.getString(R.string.keypressVib)), 25);
        assertEquals(10, prefs().getInt(sound.getString(R.string.vibrateKeysInt_key), -1));
        click(row(sound, sound.getString(R.string.spacebarVib)));
        assertFalse(prefs().getBoolean(sound.getString(R.string.vibrateBtnsBox_key), true));
        click(row(sound, sound.getString(R.string.voiceFeedback)));
        assertTrue(prefs().getBoolean(sound.getString(R.string.voiceBox_key), false));
    }

    @Test
    public void advancedSlidersResetAndLegacyLayoutSwapsItsRows() {
        SettingsActivity settings = open(SettingsActivity.class);
        AdvancedActivity advanced = linked(settings, row(settings, settings.getString(R.string.advanced)), AdvancedActivity.class);
        View delay = row(advanced, advanced.getString(R.string.tapNHoldDelay));
        String delayKey = advanced.getString(R.string.heldTapDelay_key);

        slide(delay, 25);
        assertEquals(100, prefs().getInt(delayKey, -1));
        click(delay.findViewById(R.id.section_reset));
        assertEquals(200, prefs().getInt(delayKey, -1));
        slide(row(advanced, advanced.getString(R.string.swipeLength)), 100);
        assertEquals(1.9f, prefs().getFloat(advanced.getString(R.string.swipeFactor_key), -1f), 0.001f);

        click(row(advanced, advanced.getString(R.string.homerow)));
        assertFalse(prefs().getBoolean(advanced.getString(R.string.homerow_key), true));

        View swap = row(advanced, advanced.getString(R.string.swapEnterDelete));
        View magic = row(advanced, advanced.getString(R.string.magicBtn));
        assertEquals(View.GONE, swap.getVisibility());
        click(magic);
        assertEquals(RadioMagicButtonActivity.class.getName(), startedClass(advanced));

        click(row(advanced, advanced.getString(R.string.legacyLayout)));
        assertTrue(prefs().getBoolean(advanced.getString(R.string.legacy_layout_key), false));
        assertEquals(View.VISIBLE, swap.getVisibility());
        assertEquals(View.VISIBLE, row(advanced, advanced.getString(R.string.swipeLeftDelWords)).getVisibility());
        assertEquals(View.GONE, magic.getVisibility());

        click(row(advanced, advanced.getString(R.string.spaceInfo)));
        assertEquals(RadioSpaceFadeActivity.class.getName(), startedClass(advanced));
    }

    @Test
    public void radioScreensWriteTheChosenValue() {
        SettingsActivity settings = open(SettingsActivity.class);
        choose(linked(settings, row(settings, settings.getString(R.string.keyboardFont)), RadioFontChangeActivity.class),
                R.string.keyboardFont_key, R.array.keyboardFont_vals);
        AdvancedActivity advanced = linked(settings, row(settings, settings.getString(R.string.advanced)), AdvancedActivity.class);
        choose(linked(advanced, row(advanced, advanced.getString(R.string.magicBtn)), RadioMagicButtonActivity.class),
                R.string.magicButton_key, R.array.magic_vals);
        choose(linked(advanced, row(advanced, advanced.getString(R.string.spaceInfo)), RadioSpaceFadeActivity.class),
                R.string.fadingIcons_key, R.array.fadingIcons_vals);

        settings = open(SettingsActivity.class);
        String label = settings.getResources().getStringArray(R.array.keyboardFont_settings)[1];
        assertTrue(Screens.texts(row(settings, settings.getString(R.string.keyboardFont))).contains(label));
    }

    private static void choose(Activity radio, int key, int values) {
        RadioGroup group = (RadioGroup) radio.findViewById(R.id.radio_group);
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        click(group.getChildAt(1));
        assertEquals(radio.getResources().getStringArray(values)[1], prefs().getString(radio.getString(key), null));
    }
}
