package com.sylato.fleksy.utils.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorPopDialogTest {

    @Test
    public void okSavesTheColourPickedByAFingerAndTellsTheKeyboard() throws Exception {
        Field instance = ExtensionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.sylato.fleksy.keyboard.update.layout"));

        AlertDialog dialog = new ColorPopDialog(activity).show();
        com.b.a.a_2 picker = (com.b.a.a_2) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(0xffff6000, picker.a());
        // A finger on the ring down-left of the centre, 120 degrees clockwise from three o'clock: green.
        float x = picker.getWidth() / 2f - 50, y = picker.getHeight() / 2f + 86.6f;
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0xff00ff00, ExtensionManager.getInstance(activity).getPopColor());
        assertEquals(1, broadcasts.size());
    }
}
