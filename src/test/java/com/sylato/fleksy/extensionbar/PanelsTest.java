package com.sylato.fleksy.extensionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
import com.sylato.fleksy.keyboard.FleksyKeyboardTest;
import com.sylato.fleksy.localserver.ContentServer;
import com.sylato.fleksy.ui.views.appbar.AppLauncherBar;
import com.sylato.fleksy.ui.views.appbar.HighlightsExtensionBar;
import com.sylato.fleksy.ui.views.appbar.HotKeysExtensionBar;
import com.sylato.fleksy.ui.views.appbar.SelectionToolbar;
import com.sylato.fleksy.ui.views.appbar.TileBar;
import com.sylato.fleksy.ui.views.colors.ColorButtonView;
import com.sylato.fleksy.utils.settings.ExtensionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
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
    private org.robolectric.android.controller.ActivityController<Activity> activityController;
    private Activity activity;
    private Fleksy fleksy;
    private EditText editor;
    private View keyboardView;
    private KeyboardController controller;
    private SharedPreferences prefs;
    private ContentServer server;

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
        activityController = Robolectric.buildActivity(Activity.class).setup();
        activity = activityController.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        server = ContentServer.start(activity.getString(R.string.content_endpoint));
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        dropSingletons(ExtensionManager.class, com.sylato.fleksy.utils.settings.HotkeyManager.class);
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
        layout(keyboardView);
    }

    private void start(String text) throws Exception {
        start(text, activity.getPackageName());
    }

    private String key(int res) {
        return activity.getString(res);
    }

    /** Lays the keyboard view out at the screen's width, as its window does. */
    public static void layout(View keyboardView) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int width = keyboardView.getResources().getDisplayMetrics().widthPixels;
        int height = keyboardView.getResources().getDisplayMetrics().heightPixels;
        keyboardView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        keyboardView.layout(0, 0, keyboardView.getMeasuredWidth(), keyboardView.getMeasuredHeight());
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View view) {
        tapAt(view, 1, 1);
    }

    private static void tapAt(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void activate(int... extensions) {
        StringBuilder keys = new StringBuilder();
        for (int extension : extensions) keys.append(key(extension)).append(':');
        prefs.edit().putString(key(R.string.active_extensions_key), keys.toString()).commit();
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
        layout(keyboardView);
    }

    @Test
    public void extensionRowShowsTheActiveExtensionsAndKeepsTheSwipedChoice() throws Exception {
        prefs.edit().putString(key(R.string.active_extensions_key), key(R.string.extension_key_editor) + ":" + key(R.string.extension_key_hotkeys) + ":").commit();
        start("");
        assertEquals(key(R.string.extension_key_editor), row().getActiveExtension());

        // A finger drags the row's page leftwards; the pager settles as frames are drawn.
        ViewPager pager = (ViewPager) row().getChildAt(0);
        int[] at = new int[2];
        int[] origin = new int[2];
        pager.getLocationInWindow(at);
        keyboardView.getLocationInWindow(origin);
        float x = at[0] - origin[0] + pager.getWidth() * 0.8f, y = at[1] - origin[1] + pager.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 7; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 7 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, action, x - pager.getWidth() * 0.1f * i, y, 0));
        }
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(row().getWidth(), row().getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            row().draw(new android.graphics.Canvas(frame));
        }
        layout(keyboardView);

        assertEquals(1, prefs.getInt(key(R.string.selected_extension_position_key), -1));
        assertEquals(key(R.string.extension_key_hotkeys), row().getActiveExtension());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void emojiCodeOpensTheContentPanelWhereATappedEmojiIsTyped() throws Exception {
        start("");
        controller.handleKeyEvent(12321, 0.0);
        layout(keyboardView);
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
        // The field belongs to an app outside the messaging list that takes images.
        String app = "com.example.chat";
        install(app, ".Share", new IntentFilter(Intent.ACTION_SEND, "image/*"));
        ViewPager pager = searchGifs(app, "cat");
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(server.requests().toString(), server.requests().toString().contains("search?tag=cat"));

        GridView grid = find(pager, GridView.class).get(0);
        View tile = grid.getChildAt(0);
        tap(tile);
        Intent share = awaitStarted();
        Intent sent = share.hasExtra(Intent.EXTRA_INTENT) ? (Intent) share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(app, sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.toString(), stream.getAuthority().endsWith(".fileprovider"));
        File shared = new File(fleksy.getFilesDir(), "SharedContent/.nomedia");
        assertEquals(1, shared.listFiles().length);
    }

    @Test
    public void aGifSentToAListedMessagingAppGoesAsItsUrlWithNoDownload() throws Exception {
        String messaging = "com.google.android.apps.messaging";
        install(messaging, ".Share", new IntentFilter(Intent.ACTION_SEND, "image/*"));
        ViewPager pager = searchGifs(messaging, "cat");
        tap(find(pager, GridView.class).get(0).getChildAt(0));
        Intent sent = awaitStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(messaging, sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getString(R.string.content_endpoint) + "/img/cat.gif", stream.toString());
        assertFalse(new File(fleksy.getFilesDir(), "SharedContent").exists());
    }

    @Test
    public void aGifSentToAnAppThatTakesNoImageGoesAsItsLink() throws Exception {
        ViewPager pager = searchGifs("com.example.notes", "dog");
        tap(find(pager, GridView.class).get(0).getChildAt(0));
        Intent share = awaitStarted();
        Intent sent = share.hasExtra(Intent.EXTRA_INTENT) ? (Intent) share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("/img/dog.gif"));
    }

    /** Starts the keyboard in the app's field and fills the GIF panel for the tag. */
    private ViewPager searchGifs(String packageName, String tag) throws Exception {
        start("", packageName);
        controller.setCandyStates(true, ActionTypes.ActionType.GIF);
        controller.applyCandy(ActionTypes.ActionType.GIF, tag, null);
        ViewPager pager = find(panel(), ViewPager.class).get(0);
        awaitPages(pager);
        return pager;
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text layout, which cursor keys need, is empty without it
    public void editorBarSelectsCopiesCutsPastesAndDragsTheCursor() throws Exception {
        activate(R.string.extension_key_editor);
        start("hello world");
        // Keys from the input method reach only a focused window.
        activityController.windowFocusChanged(true);
        editor.requestFocus();
        SelectionToolbar bar = currentBar(SelectionToolbar.class);
        ClipboardManager clipboard = (ClipboardManager) fleksy.getSystemService(Context.CLIPBOARD_SERVICE);

        tap(bar.findViewWithTag("select"));
        assertEquals(0, editor.getSelectionStart());
        assertEquals(11, editor.getSelectionEnd());
        tap(bar.findViewWithTag("copy"));
        assertEquals("hello world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(11, editor.getSelectionStart());
        assertEquals("hello world", editor.getText().toString());

        editor.setSelection(6, 11);
        tap(bar.findViewWithTag("cut"));
        assertEquals("hello ", editor.getText().toString());
        assertEquals("world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(bar.findViewWithTag("paste"));
        assertEquals("hello world", editor.getText().toString());

        View move = bar.findViewWithTag("move");
        touch(move, MotionEvent.ACTION_DOWN, 100, 5);
        touch(move, MotionEvent.ACTION_MOVE, 60, 5);
        touch(move, MotionEvent.ACTION_UP, 60, 5);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(10, editor.getSelectionStart());
    }

    @Test
    public void hotKeyTypesItsSavedText() throws Exception {
        com.sylato.fleksy.utils.settings.HotkeyManager hotkeys = com.sylato.fleksy.utils.settings.HotkeyManager.getInstance(activity);
        hotkeys.clearHotkeys();
        hotkeys.saveHotkey(new com.sylato.fleksy.utils.settings.HotkeyManager.Hotkey(0, true, "H", "see you soon"));
        activate(R.string.extension_key_hotkeys);
        start("");
        tap(currentBar(HotKeysExtensionBar.class).findViewWithTag("see you soon"));
        assertEquals("see you soon", editor.getText().toString());
    }

    @Test
    public void withNoHotKeysTheGearOpensHotKeySettings() throws Exception {
        com.sylato.fleksy.utils.settings.HotkeyManager.getInstance(activity).clearHotkeys();
        activate(R.string.extension_key_hotkeys);
        start("");
        HotKeysExtensionBar bar = currentBar(HotKeysExtensionBar.class);
        assertEquals(1, bar.getChildCount());
        tap(bar.findViewById(R.id.extensionAction));
        Intent started = awaitStarted();
        assertEquals(com.sylato.fleksy.settings.activities.HotKeysActivity.class.getName(),
                started.getStringExtra("com.sylato.fleksy.settings.activities.MainActivity.child.name"));
    }

    /** Installs an app with an icon and one activity that takes the filter's intents. */
    private ComponentName install(String app, String activityName, IntentFilter filter) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = app;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = app;
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getPackageManager()).setApplicationIcon(app, new android.graphics.drawable.ColorDrawable(0xff2266aa));
        ComponentName component = new ComponentName(app, app + activityName);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    @Test
    public void launcherAddsTheTypedInAppLaunchesItAndClearModeRemovesIt() throws Exception {
        String app = "com.example.notes";
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName main = install(app, ".Main", filter);
        activate(R.string.extension_key_launcher);
        start("", app);
        AppLauncherBar bar = currentBar(AppLauncherBar.class);

        tap(bar.findViewById(R.id.extensionAction));
        View slot = bar.findViewWithTag(app);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertTrue(ExtensionManager.getInstance(activity).getLauncherNames(activity).contains(app));

        tap(slot);
        assertEquals(app, awaitStarted().getComponent().getPackageName());

        touch(slot, MotionEvent.ACTION_DOWN, 1, 1);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        touch(slot, MotionEvent.ACTION_UP, 1, 1);
        tap(bar.findViewById(R.id.extensionAction));
        assertEquals(View.GONE, slot.getVisibility());
        assertFalse(ExtensionManager.getInstance(activity).getLauncherNames(activity).contains(app));
    }

    @Test
    public void numbersBarTileTypesItsKey() throws Exception {
        activate(R.string.extension_key_numbers);
        start("");
        TileBar bar = currentBar(TileBar.class);
        int tiles = row().getKeys().size();
        assertTrue(tiles > 0);
        String label = row().getKeys().get(0).getLabel();
        tapAt(bar, bar.getWidth() / (2f * tiles), bar.getHeight() / 3f);
        assertEquals(label, editor.getText().toString());
    }

    @Test
    public void stickerSearchFillsTheStickersPage() throws Exception {
        start("");
        controller.setCandyStates(true, ActionTypes.ActionType.STICKERS);
        controller.applyCandy(ActionTypes.ActionType.STICKERS, "puppy", null);
        ViewPager pager = find(panel(), ViewPager.class).get(0);
        awaitPages(pager);
        assertEquals(ActionTypes.ActionType.STICKERS, panel().getCurrentType());
        assertTrue(server.requests().toString(), server.requests().toString().contains("puppy"));
        View sticker = find(pager, GridView.class).get(0).getChildAt(0);
        assertEquals("sticker-dog", ((com.sylato.fleksy.ui.utils.StickerAPI.StickerResult) sticker.getTag())._id);
    }

    private List<ColorButtonView> chips(View bar, String text) {
        List<ColorButtonView> found = new ArrayList<>();
        for (ColorButtonView chip : find(bar, ColorButtonView.class)) {
            if (chip.getText().equals(text)) found.add(chip);
        }
        return found;
    }

    /** Types the labels with taps on their drawn keys; the engine sends what follows from them. */
    private void type(String... labels) {
        for (String label : labels) {
            com.sylato.fleksy.api.FLKey key = FleksyKeyboardTest.key(fleksy, label);
            FleksyKeyboardTest.touch(fleksy, keyboardView, key.x, key.y);
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        layout(keyboardView);
    }

    /** The highlights bar after typing a keyword of the pack's "#highlight=" headers. */
    private HighlightsExtensionBar highlight(String... labels) throws Exception {
        activate(R.string.extension_key_highlights);
        start("");
        type(labels);
        return currentBar(HighlightsExtensionBar.class);
    }

    @Test
    public void aHashtagChipFetchesItsSticker() throws Exception {
        prefs.edit().putBoolean(key(R.string.onboarding_ab_urx_image_highlights), true).commit();
        ColorButtonView chip = chips(highlight("c", "a", "t", " "), "#cat").get(0);
        for (int i = 0; i < 200 && chip.getDrawable() == null; i++) {
            Thread.sleep(25);
            layout(keyboardView);
        }
        assertNotNull(chip.getDrawable());
        String requests = server.requests().toString();
        assertTrue(requests, requests.contains("query=cat") && requests.contains("keyword=cat") && requests.contains("/img/cat.gif"));
    }

    @Test
    public void highlightChipsOpenTheHighlightsQueryOrTypeTheirEmoji() throws Exception {
        HighlightsExtensionBar bar = highlight("d", "o", "g", " ");
        tap(chips(bar, "\uD83D\uDC36").get(0));
        assertEquals("Dog \uD83D\uDC36", editor.getText().toString());

        type(" ", "d", "o", "g", " ");
        tap(chips(bar, "#dog").get(0));
        layout(keyboardView);
        assertTrue(controller.isCandyStateActive(ActionTypes.ActionType.HIGHLIGHTS));
        assertEquals(ActionTypes.ActionType.HIGHLIGHTS, panel().getCurrentType());
        awaitPages(find(panel(), ViewPager.class).get(0));
        assertTrue(server.requests().toString(), server.requests().toString().contains("search?tag=dog"));
    }
}
