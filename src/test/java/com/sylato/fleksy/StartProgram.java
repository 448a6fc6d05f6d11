package com.sylato.fleksy;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The program's start in its host, Robolectric (README: "Start the program"): the Application is
 * created from the manifest, the launcher activity opens (and the screens it starts), the keyboard
 * service is bound to an editor, and each screen is saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    private static final String KEYBOARD_SERVICE = "com.sylato.fleksy.keyboard.Fleksy";

    private final File screens = new File("target/screens");
    private int shots;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        screens.mkdirs();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                new ComponentName(app, KEYBOARD_SERVICE).flattenToShortString());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        String launcherName = found.get(0).activityInfo.name;
        Activity activity = open(launcherName, launcher);
        // follow the screens the launcher starts on a first run
        for (int i = 0; activity != null && i < 3; i++) {
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            activity = open(next.getComponent().getClassName(), next);
        }
        bindKeyboard(app);
    }

    private Activity open(String className, Intent intent) {
        Class<? extends Activity> type = load(className, Activity.class);
        if (type == null) {
            return null;
        }
        try {
            // As the system does: an activity that finishes while it starts is not resumed or
            // shown, and the shown one gets the window focus.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                controller.start().postCreate(null);
            }
            if (activity.isFinishing()) {
                System.out.println("Screen " + className + " finished while starting");
                return activity;
            }
            controller.resume().visible().windowFocusChanged(true);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            View root = activity.getWindow().getDecorView();
            save(className, root);
            return activity;
        } catch (RuntimeException e) {
            System.out.println("Screen " + className + " failed to open: " + e);
            e.printStackTrace(System.out);
            return null;
        }
    }

    private void bindKeyboard(Context app) throws Exception {
        Class<? extends InputMethodService> type = load(KEYBOARD_SERVICE, InputMethodService.class);
        if (type == null) {
            return;
        }
        InputMethodService keyboard = Robolectric.buildService(type).create().get();
        EditText editor = new EditText(app);
        EditorInfo info = new EditorInfo();
        info.packageName = app.getPackageName();
        info.inputType = editor.getInputType();
        InputConnection connection = editor.onCreateInputConnection(info);
        Method startInput = InputMethodService.class.getDeclaredMethod("doStartInput", InputConnection.class, EditorInfo.class, boolean.class);
        startInput.setAccessible(true);
        startInput.invoke(keyboard, connection, info, false);
        View input = keyboard.onCreateInputView();
        keyboard.onStartInputView(info, false);
        ShadowLooper.idleMainLooper();
        FrameLayout frame = new FrameLayout(app);
        if (input.getParent() != null) {
            ((ViewGroup) input.getParent()).removeView(input);
        }
        frame.addView(input);
        save(KEYBOARD_SERVICE, frame);
    }

    private <T> Class<? extends T> load(String className, Class<T> base) {
        try {
            return Class.forName(className).asSubclass(base);
        } catch (ClassNotFoundException e) {
            System.out.println("Screen " + className + ": not in the build yet");
            return null;
        }
    }

    private void save(String name, View view) {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shots, name.substring(name.lastIndexOf('.') + 1)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        System.out.println("Screen " + name + " -> " + file + " (" + view.getWidth() + "x" + view.getHeight() + ")");
        System.out.println("  shows: " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
