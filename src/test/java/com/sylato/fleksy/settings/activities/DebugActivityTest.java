package com.sylato.fleksy.settings.activities;

import static com.sylato.fleksy.settings.activities.Screens.click;
import static com.sylato.fleksy.settings.activities.Screens.prefs;
import static com.sylato.fleksy.settings.activities.Screens.row;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
    }

    @Test
    public void checkBoxesWriteDebugKeysAndButtonsUnlockAndClear() {
        prefs().edit().putBoolean(Screens.app().getString(R.string.debugABSettingsEnabled_key), true)
                .putBoolean(Screens.app().getString(R.string.showDebugFrag_key), true).commit();
        DebugActivity debug = Screens.fromDrawer(R.id.nav_debug, DebugActivity.class);

        click(row(debug, "WebView Debug"));
        assertTrue(prefs().getBoolean(debug.getString(R.string.web_view_debug_key), false));
        click(row(debug, "WebView From Assets"));
        assertFalse(prefs().getBoolean(debug.getString(R.string.assets_webview_debug_key), true));
        click(row(debug, "suggested emoji trigger"));
        assertTrue(prefs().getBoolean(debug.getString(R.string.onboarding_ab_suggested_emoji_trigger), false));

        click(find(debug.findViewById(R.id.sections), "Unlock Badges"));
        for (Achievement badge : Achievement.values()) {
            assertTrue(AchievementUtils.isUnlocked(debug, badge));
        }

        click(find(debug.findViewById(R.id.sections), "Clear prefs"));
        assertTrue(prefs().getAll().isEmpty());
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
