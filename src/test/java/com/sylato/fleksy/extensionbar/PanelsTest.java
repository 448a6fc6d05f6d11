package com.sylato.fleksy.extensionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.controller.extensionbar.ExtensionBar;
import com.sylato.fleksy.gif.PageAdapter;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.localserver.ContentServer;
import com.sylato.fleksy.ui.views.appbar.HotKeysExtensionBar;
import com.sylato.fleksy.ui.views.appbar.SelectionToolbar;
import com.sylato.fleksy.ui.views.colors.ColorButtonView;
import com.sylato.fleksy.utils.settings.ExtensionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The panels above the keys, driven through the keyboard service bound to an EditText: the
 * extension row and its bars, and the content panel with its emoji, GIF and candidate pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PanelsTest {
    private Activity activity;
    private Fleksy fleksy;
    private EditText editor;
    private View keyboardView;
    private KeyboardController controller;
    private SharedPreferences prefs;
    private static ContentServer server;

    private static void dropSingletons(Class<?>... classes) throws Exception {
        for (Class<?> type : classes) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static void dropExtensionManager() throws Exception {
        dropSingletons(ExtensionManager.class);
    }

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a new Application: singletons holding the last one go.
        dropSingletons(ExtensionManager.class, com.sylato.fleksy.utils.analytics.EventTracker.class, ThemeManager.class,
                FontManager.class, FeedbackPlayer.class, com.sylato.fleksy.utils.settings.HotkeyManager.class);
        FeedbackPlayer.release();
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (server == null) {
            server = ContentServer.start(activity.getString(R.string.content_endpoint));
        }
    }

    private void start(String text, String packageName) throws Exception {
        editor = new EditText(activity);
        editor.setText(text);
        FrameLayout root = new FrameLayout(activity);
        root.addView(editor);
        activity.setContentView(root);
        fleksy = Robolectric.buildService(Fleksy.class).create().get();
        EditorInfo info = new EditorInfo();
        info.packageName = packageName;
        InputConnection connection = editor.onCreateInputConnection(info);
        Method startInput = InputMethodService.class.getDeclaredMethod("doStartInput", InputConnection.class, EditorInfo.class, boolean.class);
        startInput.setAccessible(true);
        startInput.invoke(fleksy, connection, info, false);
        keyboardView = fleksy.onCreateInputView();
        if (keyboardView.getParent() != null) {
            ((ViewGroup) keyboardView.getParent()).removeView(keyboardView);
        }
        // The pagers build their pages only once attached to a window.
        root.addView(keyboardView);
        fleksy.onStartInputView(info, false);
        controller = fleksy.getKeyboardController();
        layout();
    }

    private void start(String text) throws Exception {
        start(text, activity.getPackageName());
    }

    private String key(int res) {
        return activity.getString(res);
    }

    private void layout() {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int width = keyboardView.getResources().getDisplayMetrics().widthPixels;
        int height = keyboardView.getResources().getDisplayMetrics().heightPixels;
        keyboardView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        keyboardView.layout(0, 0, keyboardView.getMeasuredWidth(), keyboardView.getMeasuredHeight());
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private ExtensionBar row() {
        return fleksy.getExtensionBar();
    }

    /** The bar on the selected (middle) page of the extension row. */
    private <T extends View> T currentBar(Class<T> type) {
        ViewPager pager = (ViewPager) row().getChildAt(0);
        for (T bar : find(pager, type)) {
            if (((com.sylato.fleksy.ui.views.appbar.ExtensionBar) bar).isActive()) return bar;
        }
        throw new AssertionError("no current " + type.getSimpleName());
    }

    private ActionTypes panel() {
        return find(keyboardView, ActionTypes.class).get(0);
    }

    private void awaitPages(ViewPager pager) throws InterruptedException {
        for (int i = 0; i < 200 && (pager.getAdapter() == null || pager.getAdapter().getCount() == 0); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        layout();
    }

    @Test
    public void extensionRowShowsTheActiveExtensionsAndKeepsTheSwipedChoice() throws Exception {
        prefs.edit().putString(key(R.string.active_extensions_key), key(R.string.extension_key_editor) + ":" + key(R.string.extension_key_hotkeys) + ":").commit();
        start("");
        assertEquals(key(R.string.extension_key_editor), row().getActiveExtension());

        ViewPager pager = (ViewPager) row().getChildAt(0);
        pager.setCurrentItem(2, false);
        row().onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        layout();

        assertEquals(1, prefs.getInt(key(R.string.selected_extension_position_key), -1));
        assertEquals(key(R.string.extension_key_hotkeys), row().getActiveExtension());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void emojiCodeOpensTheContentPanelWhereATappedEmojiIsTyped() throws Exception {
        start("");
        controller.handleKeyEvent(12321, 0.0);
        layout();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ActionTypes panel = panel();
        assertEquals(ActionTypes.ActionType.EMOJI, panel.getCurrentType());
        assertTrue(controller.isCandyStateActive(ActionTypes.ActionType.EMOJI));

        TextView emoji = find(panel, GridView.class).get(0).getChildAt(0) instanceof TextView
                ? (TextView) find(panel, GridView.class).get(0).getChildAt(0) : null;
        assertNotNull(emoji);
        tap(emoji);
        assertEquals(emoji.getText().toString(), editor.getText().toString());
    }

    @Test
    public void gifSearchFillsThePageAndATappedGifIsSharedAsAFile() throws Exception {
        start("");
        controller.setCandyStates(true, ActionTypes.ActionType.GIF);
        controller.applyCandy(ActionTypes.ActionType.GIF, "cat", null);
        ViewPager pager = find(panel(), ViewPager.class).get(0);
        awaitPages(pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(server.requests().toString(), server.requests().toString().contains("search?tag=cat"));

        GridView grid = find(pager, GridView.class).get(0);
        View tile = grid.getChildAt(0);
        tap(tile);
        Intent share = awaitStarted();
        Intent sent = share.hasExtra(Intent.EXTRA_INTENT) ? (Intent) share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.toString(), stream.getAuthority().endsWith(".fileprovider"));
        File shared = new File(fleksy.getFilesDir(), "SharedContent/.nomedia");
        assertEquals(1, shared.listFiles().length);
    }

    @Test
    public void aGifSentToAnAppThatTakesNoImageGoesAsItsLink() throws Exception {
        start("", "com.example.notes");
        controller.setCandyStates(true, ActionTypes.ActionType.GIF);
        controller.applyCandy(ActionTypes.ActionType.GIF, "dog", null);
        ViewPager pager = find(panel(), ViewPager.class).get(0);
        awaitPages(pager);
        tap(find(pager, GridView.class).get(0).getChildAt(0));
        Intent share = awaitStarted();
        Intent sent = share.hasExtra(Intent.EXTRA_INTENT) ? (Intent) share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("/img/dog.gif"));
    }

    @Test
    public void candidateGridCellTypesItsCandidateAndClosesThePanel() throws Exception {
        start("");
        controller.setCandyGrid(new String[][]{{"alpha", "beta"}});
        controller.setCandyStates(true, ActionTypes.ActionType.CANDY2D);
        layout();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ActionTypes panel = panel();
        assertEquals(ActionTypes.ActionType.CANDY2D, panel.getCurrentType());
        GridView grid = find(panel, GridView.class).get(0);
        tap(grid.getChildAt(1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("beta ", editor.getText().toString());
        assertFalse(controller.isCandyStateActive(ActionTypes.ActionType.CANDY2D));
    }

    private Intent awaitStarted() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Intent started = shadowOf(fleksy.getApplication()).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("nothing was started");
    }

    @Test
    public void extensionListChangesAreKept() throws Exception {
        start("");
        ExtensionManager extensions = ExtensionManager.getInstance(activity);
        extensions.setActiveExtensions(new String[]{key(R.string.extension_key_numbers), key(R.string.extension_key_launcher)});
        dropExtensionManager();
        ArrayList<String> visible = ExtensionManager.getInstance(activity).getVisibleExtensions();
        assertEquals(List.of(key(R.string.extension_key_numbers), key(R.string.extension_key_launcher)), visible);
        assertEquals(2, row().getExtensionCount());
    }
}
