package com.sylato.fleksy.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.sylato.fleksy.extensionbar.TutorCandyPresenter;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.tutorial.activities.TutorActivity;
import com.sylato.fleksy.ui.views.pagers.FLViewPager;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** The keyboard setup wizard and the gesture tutorial. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupWizardTutorialTest {

    private static final String SERVICE = "com.sylato.fleksy.keyboard.Fleksy";
    private Application app;
    private InputMethodManager imm;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"com.sylato.fleksy.extensionbar.ThemeManager",
                "com.sylato.fleksy.extensionbar.FontManager", "com.sylato.fleksy.utils.billing.InventoryManager",
                "com.sylato.fleksy.utils.analytics.EventTracker", "com.sylato.fleksy.utils.settings.ExtensionManager"}) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard(false, false);
    }

    private void keyboard(boolean enabled, boolean isDefault) {
        List<InputMethodInfo> list = new ArrayList<>();
        if (enabled) {
            list.add(new InputMethodInfo(app.getPackageName(), SERVICE, "Fleksy", null));
        }
        shadowOf(imm).setEnabledInputMethodInfoList(list);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                isDefault ? app.getPackageName() + "/" + SERVICE : null);
    }

    private static void focus(Activity activity) {
        activity.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void wizardActivatesEnablesAndGoesOnToTheTutorial() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TextView step = launcher.findViewById(R.id.text_step);
        focus(launcher);
        assertEquals(app.getString(R.string.ACT) + " " + app.getString(R.string.app_name), step.getText().toString());
        launcher.findViewById(R.id.layout_launcher).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());

        keyboard(true, false);
        focus(launcher);
        assertEquals(app.getString(R.string.ENA) + " " + app.getString(R.string.app_name), step.getText().toString());

        keyboard(true, true);
        focus(launcher);
        assertEquals(345543, shadowOf(launcher).getLastRequestedPermission().requestCode);
        focus(launcher);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.layout_language_chooser).getVisibility());
        screenshot(launcher, "launcher");

        launcher.findViewById(R.id.text_done).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TutorActivity.class.getName(),
                next.getStringExtra("com.sylato.fleksy.settings.activities.MainActivity.child.name"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.ranLauncher), false));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void tutorialAdvancesOnTheExpectedGestureAndFinishesOnTheLastCard() throws Exception {
        keyboard(true, true);
        TutorActivity tutor = Robolectric.buildActivity(TutorActivity.class).setup().get();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.showedTutorial_key), false));
        FLViewPager pager = tutor.findViewById(R.id.tutorial_pager);
        int cards = pager.getAdapter().getCount();
        assertTrue(cards >= 6);
        screenshot(tutor, "tutorial");

        // The keyboard hands its keys to the tutorial; the intro card waits for its own code.
        tutor.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        TutorCandyPresenter.checkKeyEvent(1236, 0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, pager.getCurrentItem());
        TutorCandyPresenter.checkKeyEvent(-1231, 0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());

        // The space card takes a swipe right (the space key is the same gesture).
        tutor.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        TutorCandyPresenter.checkKeyEvent(12310, 0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        TutorCandyPresenter.checkKeyEvent(5, 0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, pager.getCurrentItem());

        pager.setCurrentItem(cards - 1, false);
        tutor.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertTrue(AchievementUtils.isUnlocked(app, Achievement.FLEKSY_EXPERT));
        assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.finishedTutorial_key), "no"));
        assertTrue(tutor.isDone());
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("/tmp", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
