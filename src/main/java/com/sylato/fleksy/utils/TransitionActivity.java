package com.sylato.fleksy.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.sylato.fleksy.kb.R;

/**
 * Base activity that applies a slide animation whenever it finishes.
 */
public class TransitionActivity extends Activity {

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * overridePendingTransition must follow finish() to set the exit animation; small screens
     * slide the other way, as in BaseActivity.
     */
    @Override public void finish() {//when closing any type of activity, a slide transition is applied
        super.finish();

        //apply different exit anims for small and other screens
        if (DeviceUtils.isSmallScreen()) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    /**
     * Opens the system keyboard settings; any failure to start them is swallowed.
     */
    public static void openInputMethodSettings(Context context) {
        try {
            Intent languageListActivity =
                    new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
            context.startActivity(languageListActivity);
        } catch (Exception e) {
            new StringBuilder("Can't start language and settings activity: ")
                    .append(e.getMessage());
        }
    }

    public static void showInputMethodPicker(InputMethodManager inputMethodManager) {
        if (inputMethodManager != null) {
            inputMethodManager.showInputMethodPicker();
        }
    }

    /**
     * Returns null without showing anything when the activity is null or finishing, since a dialog
     * cannot be shown on a finishing activity.
     */
    public final AlertDialog showDialog(Activity activity, AlertDialog.Builder alert) {
        AlertDialog alertDialog = null;
        if (activity != null && !activity.isFinishing()) {
            alertDialog = alert.create();
            alertDialog.show();
        }
        return alertDialog;
    }
}
