package com.sylato.fleksy.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.sylato.fleksy.kb.R;

/**
 * Base class for android.support.v4.app.FragmentActivity.
 * This mainly handles certain animations,
 * and adds new methods that may be useful otherwise.
 */
public class BaseFragmentActivity extends FragmentActivity {

    public BaseFragmentActivity() {
        this.pendingTransition = false;
    }

    /**
     * Set to true by isDone when showDialog shows a dialog, and cleared by reset on every
     * onResume.
     */
    private boolean pendingTransition;

    private String title;

    @Override
    protected void onResume() {
        // Cleared before super.onResume, so code run during the resume already sees false.
        reset();
        super.onResume();
    }

    @Override
    public void finish() {

        super.finish();
        this.getApplicationContext();
        // setWaiting must run right after super.finish() for the backward animation to take
        // effect.
        setWaiting(false);

    }

    /**
     * Get shared preferences for entire application
     *
     * @return shared preferences
     */
    private SharedPreferences advance() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void reset() {
        this.pendingTransition = false;
    }

    private void isDone() {
        this.pendingTransition = true;
    }

    private boolean isActive() {
        return this.pendingTransition;
    }

    private static boolean isActivityAlive(final Activity activity) {
        return !(activity == null || activity.isFinishing());
    }

    /**
     * Go to settings to change keyboard language and settings.
     *
     * @param activity Activity from which you are starting language and settings.
     */
    private static void openInputSettings(final Activity activity) {
        try {
            // Any exception, such as no activity handling the intent, is swallowed.
            activity.startActivity(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS));
        } catch (Exception e) {
            new StringBuilder("Can't start language and settings activity: ").append(e.getMessage());
        }
    }

    /**
     * This shows the system menu to pick input method
     *
     * @param imm InputMethodManager instance.
     */
    private static void showInputPicker(final InputMethodManager imm) {
        if (imm != null) {
            imm.showInputMethodPicker();
        }
    }

    /**
     * Uses proper animation to favor the direction of transition
     *
     * @param entering if we are going forward
     */
    private void setWaiting(boolean entering) {
        // The pairs are mirrored by screen size. On small screens, entering slides right and
        // leaving slides left. Otherwise it is the reverse.
        if (DeviceUtils.isSmallScreen()) {
            if (entering) {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            } else {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        } else {
            if (entering) {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            } else {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        }
    }

    /**
     * Creates an AlertDialog builder that is ready to show
     *
     * @param title   Dialog Title
     * @param icon    Icon ID
     * @param message Dialog Message (will use fromHtml for formatting)
     * @param activity Activity of app
     * @return AlertDialog Builder
     */
    private static AlertDialog.Builder createMessageDialog(final String title, final int icon, final String message, final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setIcon(icon);
        // message must be non-null. An empty string means no message, and anything else is parsed
        // as HTML.
        if (!message.isEmpty()) {
            builder.setMessage(Html.fromHtml(message));
        }
        return builder;
    }

    /**
     * Creates an AlertDialog builder showing the given view
     *
     * @param view     The View to include in the dialog
     * @param title    Dialog title
     * @param icon     Icon ID
     * @param activity Activity of app
     * @return the AlertDialog Builder
     */
    private static AlertDialog.Builder createViewDialog(final String title, final int icon, final View view, final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setIcon(icon);
        // A View that already has a parent cannot be added elsewhere. Detaching it first lets the
        // same view be reused in a new dialog. The cast assumes the parent is a ViewGroup.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        builder.setView(view);
        return builder;
    }

    /**
     * Takes a screenshot of a view or window
     *
     * @param view the view
     * @return Bitmap of screenshot
     */
    private static Bitmap captureView(final View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // Copied before destroyDrawingCache releases the cache. The copy is immutable RGB_565,
        // without alpha.
        final Bitmap bitmap = view.getDrawingCache().copy(Bitmap.Config.RGB_565, false);
        view.destroyDrawingCache();
        return bitmap;
    }

    /**
     * Takes a screenshot of the entire screen, excluding the status bar.
     *
     * @return Bitmap of screenshot
     */
    private Bitmap takeScreenshot() {
        final View v1 = getWindow().getDecorView();
        v1.setDrawingCacheEnabled(true);
        v1.buildDrawingCache();
        final Bitmap bmp = v1.getDrawingCache();

        final Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // frame.top is the status bar height. For example, 1080x1920 with top 63 gives a 1080x1857
        // crop from y=63.
        final int statusBarHeight = frame.top;

        final android.graphics.Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        // Only the portion below the status bar is captured.
        final Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, statusBarHeight, size.x, size.y - statusBarHeight);
        v1.destroyDrawingCache();
        return bmp2;
    }

    /**
     * Creates new Alert Dialog Builder with title and icon
     *
     * @param title   Dialog Title
     * @param icon    Icon ID
     * @param activity Activity of App
     * @return AlertDialog Builder
     */
    private AlertDialog.Builder createTitledDialog(final String title, final int icon, final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setIcon(icon);
        if (!"".isEmpty()) {
            builder.setMessage(Html.fromHtml(""));
        }
        return builder;
    }

    /**
     * Attempts to display a 'popup' AlertDialog on activity.
     *
     * @param activity Activity for dialog (will check if activity is alive).
     * @param builder  Builder for dialog (creates).
     * @return The AlertDialog displayed or null if not.
     */
    private AlertDialog showDialog(final Activity activity, final AlertDialog.Builder builder) {
        AlertDialog dialog = null;
        // Only shown for a non-null activity that is not finishing. Otherwise this returns null
        // and leaves the flag unchanged.
        if (isActivityAlive(activity)) {
            isDone();
            dialog = builder.create();
            dialog.show();
        }
        return dialog;
    }

    /**
     * Convenience method launches activity from allocated class
     *
     * @param context  The basic context for this activity
     * @param newSrc The class of the new activity
     */
    private void launchActivity(final Context context, final Class<?> newSrc) {
        startActivity(new Intent(context, newSrc));
        // Must follow startActivity directly so the forward animation applies.
        setWaiting(true);
    }

}
