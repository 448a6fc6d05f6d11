package com.sylato.fleksy.settings.activities;

import static com.sylato.fleksy.settings.activities.MainAppSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.FleksyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherScreensTest {

    @Before
    public void setUp() throws Exception {
        MainAppSupport.prepare(true, true);
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void migrationScreenButtons() throws Exception {
        FleksyUtils.showMigrationActivity(app(), true);
        Intent main = shadowOf(app()).getNextStartedActivity();
        MainActivity container = MainAppSupport.openMain(main);
        Intent child = shadowOf(container).getNextStartedActivity();
        assertEquals(MigrationActivity.class.getName(), child.getComponent().getClassName());

        MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class, child).setup().get();
        MainAppSupport.screenshot(migration, "migration");
        migration.findViewById(R.id.migration_get_fleksy_btn).performClick();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().contains("com.sylato.fleksy.keyboard"));
        migration.findViewById(R.id.migration_maybe_btn).performClick();
        assertTrue(migration.isFinishing());
    }

    @Test
    public void watchScreenHasAnInputField() throws Exception {
        WatchActivity watch = Robolectric.buildActivity(WatchActivity.class).setup().get();
        ViewGroup root = watch.findViewById(android.R.id.content);
        assertTrue(((ViewGroup) root.getChildAt(0)).getChildAt(0) instanceof EditText);
        MainAppSupport.screenshot(watch, "watch");
    }

    @Test
    public void upgradeScreenShowsStatsAndOpensStore() throws Exception {
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        View root = upgrade.findViewById(android.R.id.content);
        String days = android.text.Html.fromHtml(
                upgrade.getResources().getQuantityString(R.plurals.in_days, 1, 1)).toString();
        assertTrue(findText(root, days) != null);
        MainAppSupport.screenshot(upgrade, "upgrade");

        TextView button = findText(root, upgrade.getString(R.string.upgrade_free));
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(upgrade.isFinishing());
    }
}
