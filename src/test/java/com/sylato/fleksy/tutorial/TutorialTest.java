package com.sylato.fleksy.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylato.fleksy.api.FLKey;
import com.sylato.fleksy.extensionbar.TutorCandyPresenter;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.keyboard.FleksyKeyboardTest;
import com.sylato.fleksy.launcher.LauncherActivity;
import com.sylato.fleksy.launcher.LauncherTest;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.tutorial.activities.TutorActivity;
import com.sylato.fleksy.tutorial.pager.TutorialPagerAdapter;
import com.sylato.fleksy.tutorial.widgets.TutorialInputField;
import com.sylato.fleksy.ui.views.widgets.DotView;
import com.sylato.fleksy.utils.unlock.Achievement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The gesture tutorial driven by the real keyboard service bound to its field, and the legacy
 * tutorial screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {
    private Application app;
    private Fleksy fleksy;
    private View keyboardView;
    private TutorActivity tutor;
    private ViewPager pager;
    private TutorialInputField field;

    @Before
    public void setUp() throws Exception {
        LauncherTest.resetSingletons();
        // frames come only as the clock moves, so the endless pulses and spins end each idle
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(15));
        app = RuntimeEnvironment.getApplication();
        LauncherTest.enable(app);
        LauncherTest.makeDefault(app);
    }

    @After
    public void tearDown() {
        TutorCandyPresenter.clearListener();
        ShadowChoreographer.reset();
    }

    /** The keyboard runs before the tutorial opens (it is the default keyboard), then serves its field. */
    private void openTutorial() throws Exception {
        fleksy = Robolectric.buildService(Fleksy.class).create().get();
        keyboardView = fleksy.onCreateInputView();
        tutor = Robolectric.buildActivity(TutorActivity.class).setup().get();
        pager = tutor.findViewById(R.id.tutorial_pager);
        field = LauncherTest.findView(tutor.getWindow().getDecorView(), TutorialInputField.class, null);
        FleksyKeyboardTest.startInput(fleksy, field);
        ShadowLooper.idleMainLooper();
    }

    private void tap(String label) {
        FLKey key = FleksyKeyboardTest.key(fleksy, label);
        FleksyKeyboardTest.touch(fleksy, keyboardView, key.x, key.y);
        idle(400);
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private TutorialPagerAdapter adapter() {
        return (TutorialPagerAdapter) pager.getAdapter();
    }

    /** Lets the pager settle and the card load, as after a finished page change. */
    private void settle() {
        idle(3000);
        tutor.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        idle(100);
    }

    @Test
    public void theCardsFollowTheScreenSizeAndTheTutorialIsMarkedShown() throws Exception {
        openTutorial();
        // a normal phone: six titled cards, (the extension card,) the finish card
        int count = adapter().getCount();
        assertTrue(count == 7 || count == 8);
        assertEquals(app.getString(R.string.tutor_intro_title, app.getString(R.string.tutor_defaultName)),
                adapter().getCardItem(0).textData[0]);
        assertEquals(app.getString(R.string.tutor_finish_title), adapter().getCardItem(count - 1).textData[0]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.showedTutorial_key), false));
        idle(100);
        LauncherTest.screenshot(tutor, "tutorial-intro");

        // a small (watch-sized) screen: ten short cards
        RuntimeEnvironment.setQualifiers("w300dp-h300dp");
        TutorActivity small = Robolectric.buildActivity(TutorActivity.class).setup().get();
        TutorialPagerAdapter smallCards = (TutorialPagerAdapter) ((ViewPager) small.findViewById(R.id.tutorial_pager)).getAdapter();
        assertEquals(10, smallCards.getCount());
        assertEquals(app.getString(R.string.tutor_intro_watch1), smallCards.getCardItem(0).textData[0]);
    }

    /** A swipe from the middle of the keys, as a finger draws it. */
    private void swipe(float dx, float dy) {
        FLKey from = FleksyKeyboardTest.key(fleksy, "g");
        float y = from.y + fleksy.getKeyboardController().computeCandyHeight();
        long down = SystemClock.uptimeMillis();
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from.x, y, 0));
        for (int i = 1; i <= 5; i++) {
            keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 15, MotionEvent.ACTION_MOVE, from.x + dx * i / 5, y + dy * i / 5, 0));
        }
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, from.x + dx, y + dy, 0));
        idle(400);
    }

    private void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void onTheFirstRunTheTutorialTakesTheKeyboardThroughItsCards() throws Exception {
        TutorCandyPresenter.clearListener();
        Field current = TutorCandyPresenter.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
        // launcher -> setup wizard -> Done -> the main screen opens the tutorial
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LauncherActivity wizard = Robolectric.buildActivity(LauncherActivity.class, LauncherTest.started(main, LauncherActivity.class)).setup().get();
        wizard.findViewById(R.id.text_done).performClick();
        MainActivity back = Robolectric.buildActivity(MainActivity.class, LauncherTest.started(wizard, TutorActivity.class)).setup().get();
        tutor = Robolectric.buildActivity(TutorActivity.class, LauncherTest.started(back, TutorActivity.class)).setup().get();
        pager = tutor.findViewById(R.id.tutorial_pager);
        field = LauncherTest.findView(tutor.getWindow().getDecorView(), TutorialInputField.class, null);
        // the keyboard's input view is made only now, for the tutorial's field
        fleksy = Robolectric.buildService(Fleksy.class).create().get();
        keyboardView = fleksy.onCreateInputView();
        FleksyKeyboardTest.startInput(fleksy, field);
        ShadowLooper.idleMainLooper();

        // a tap on the field begins: the intro card types its word and moves on by itself
        touch(field, MotionEvent.ACTION_DOWN);
        idle(4000);
        assertEquals("hrllo", field.getText().toString().trim());
        idle(11000);
        settle();
        assertEquals(1, pager.getCurrentItem());

        // the space card: a letter is the wrong gesture, the space key the right one
        tap("q");
        idle(1000);
        assertEquals(1, pager.getCurrentItem());
        tap(" ");
        settle();
        assertEquals(2, pager.getCurrentItem());
        LauncherTest.screenshot(tutor, "tutorial-change");
        // next word (down), full stop (right), delete all (backspace), learn a word (up)
        swipe(0, 200);
        settle();
        swipe(200, 0);
        settle();
        assertEquals(4, pager.getCurrentItem());
        for (int i = 0; i < 40 && field.length() > 0; i++) {
            tap("\u232b");
        }
        settle();
        assertEquals(5, pager.getCurrentItem());
        for (int i = 0; i < 4 && pager.getCurrentItem() == 5; i++) {
            swipe(0, -200);
            settle();
        }
        assertEquals(adapter().getCount() - 1, pager.getCurrentItem());
        assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.finishedTutorial_key), "no"));
        assertTrue(Achievement.FLEKSY_EXPERT.getProgress(app) > 0);
        LauncherTest.screenshot(tutor, "tutorial-finish");
        View done = pager.findViewWithTag("ExitButton");
        touch(done, MotionEvent.ACTION_DOWN);
        touch(done, MotionEvent.ACTION_UP);
        assertTrue(tutor.isFinishing());
    }

    @Test
    public void checkSequenceAllowsOnlyTheCardsKeysAndAdvancesOnTheExpectedOne() throws Exception {
        openTutorial();
        tutor.advance();
        settle();
        // the space card: 12315 expected, {12315, 5} allowed
        assertFalse(TutorCandyPresenter.checkKeyEvent(1236, 0));
        idle(1000);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(TutorCandyPresenter.checkKeyEvent(5, 0));
        settle();
        assertEquals(2, pager.getCurrentItem());
        // the change card: 1236 expected; 12317 is read as 1236
        assertTrue(TutorCandyPresenter.checkKeyEvent(12317, 0));
        settle();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void candiesShowTheGestureOnACard() throws Exception {
        openTutorial();
        tutor.advance();
        settle();
        float shown = 0;
        for (int i = 0; i < 40; i++) {
            idle(50);
            for (DotView dot : dots((ViewGroup) keyboardView.getRootView())) {
                shown = Math.max(shown, dot.getAlpha());
            }
        }
        assertTrue(shown > 0);
        LauncherTest.screenshot(tutor, "tutorial-space");
    }

    private static java.util.List<DotView> dots(ViewGroup root) {
        java.util.List<DotView> found = new java.util.ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof DotView) {
                found.add((DotView) child);
            } else if (child instanceof ViewGroup) {
                found.addAll(dots((ViewGroup) child));
            }
        }
        return found;
    }

    /** A profile holding the owner's name, as the contacts provider gives it. */
    public static final class ProfileProvider extends ContentProvider {
        static String name;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name"});
            if (name != null) {
                cursor.addRow(new Object[]{1, name});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void legacyTutorialGreetsTheOwnerAndSharesTheAward() throws Exception {
        TutorialActivity friend = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertNotNull(LauncherTest.findView(friend.getWindow().getDecorView(), TextView.class, "Hi Friend!"));

        ProfileProvider.name = "Ann Lee";
        Robolectric.setupContentProvider(ProfileProvider.class, ContactsContract.AUTHORITY);
        ActivityController<TutorialActivity> started = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity legacy = started.get();
        legacy.onWindowFocusChanged(true);
        idle(1000);
        assertNotNull(LauncherTest.findView(legacy.getWindow().getDecorView(), TextView.class, "Hi Ann!"));
        LauncherTest.screenshot(legacy, "legacy-tutorial");

        // a touch begins: the award page shows its share buttons
        long now = SystemClock.uptimeMillis();
        legacy.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(3000);
        Button share = LauncherTest.findView(legacy.getWindow().getDecorView(), Button.class, "Share");
        share.performClick();
        Intent chooser = shadowOf(legacy).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("FleksyImages/tutorial_award.png"));
        LauncherTest.screenshot(legacy, "legacy-tutorial-award");
    }
}
