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
import android.support.v4.content.LocalBroadcastManager;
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
    public void okSavesTheColourAndTellsTheKeyboard() throws Exception {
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
        picker.a(0xff00aa00);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0xff00aa00, ExtensionManager.getInstance(activity).getPopColor());
        assertEquals(1, broadcasts.size());
    }
}
