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
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sylato.fleksy.kb.R;

/**
 * Base activity that handles transition animations and offers dialog and screenshot helpers.
 */
public class BaseActivity extends AppCompatActivity {

    public BaseActivity() {
        this.pendingTransition = false;
    }

    /**
     * Set to true by markPending when showDialog shows a dialog, and set back to false on every
     * onResume.
     */
    private boolean pendingTransition;

    @Override
    protected void onResume() {
        // The flag is cleared before super.onResume, so anything running during the resume already
        // sees false.
        clearPending();
        super.onResume();
    }

    @Override
    public void finish() {

        super.finish();
        // overridePendingTransition only affects a transition when called right after finish() or
        // startActivity, so this must stay after super.finish(). Passing false selects the
        // backward pair.
        applyTransition(false);

    }

    /**
     * Get shared preferences for entire application
     *
     * @return shared preferences
     */
    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void clearPending() {
        this.pendingTransition = false;
    }

    public final void markPending() {
        this.pendingTransition = true;
    }

    private boolean isPending() {
        return this.pendingTransition;
    }

    private static boolean isActivityAlive(final Activity activity) {
        return !(activity == null || activity.isFinishing());
    }

    /**
     * Go to settings to change keyboard language and settings.
     *
     * @param context
     */
    public final void openInputSettings(final Context context) {
        try {
            // Any exception, such as no activity handling the intent, is caught so the caller
            // carries on.
            context.startActivity(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS));
        } catch (Exception e) {
            new StringBuilder("Can't start language and settings activity: ").append(e.getMessage());
        }
    }

    /**
     * This shows the system menu to pick input method
     *
     * @param imm InputMethodManager instance.
     */
    public static void showInputPicker(final InputMethodManager imm) {
        if (imm != null) {
            imm.showInputMethodPicker();
        }
    }

    /**
     * Uses proper animation to favor the direction of transition
     *
     * @param isLaunching if we are going forward
     */
    private void applyTransition(boolean isLaunching) {
        // The direction is mirrored by screen size. On small screens, launching slides right and
        // finishing slides left. Otherwise it is the reverse.
        if (DeviceUtils.isSmallScreen()) {
            if (isLaunching) {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            } else {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        } else {
            if (isLaunching) {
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
     * @param context Context of app
     * @return AlertDialog Builder
     */
    private static AlertDialog.Builder createMessageDialog(final String title, final int icon,
                                             final String message, final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(icon);
        // message must be non-null. An empty string leaves the dialog with no message, and any
        // other text is parsed as HTML.
        if (!message.isEmpty()) {
            builder.setMessage(Html.fromHtml(message));
        }
        return builder;
    }

    /**
     * Creates new Alert Dialog Builder with title and icon
     *
     * @param title   Dialog Title
     * @param icon    Icon ID
     * @param context Context of App
     * @return AlertDialog Builder
     */
    private AlertDialog.Builder createTitledDialog(final String title, final int icon, final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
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
     * @param activity Context for dialog (will check if activity is alive).
     * @param builder  Builder for dialog (creates).
     * @return The AlertDialog displayed or null if not.
     */
    public final AlertDialog showDialog(final Activity activity, final AlertDialog.Builder builder) {
        AlertDialog dialog = null;
        // Shown only if the activity is non-null and not finishing. Otherwise this returns null
        // and leaves the flag unchanged.
        if (isActivityAlive(activity)) {
            markPending();
            dialog = builder.create();
            dialog.show();
        }
        return dialog;
    }

    /**
     * Convenience method launches activity from allocated class
     *
     * @param context The app context for this activity
     * @param newSrc  The class of the new activity
     */
    private void launchActivity(final Context context, final Class<?> newSrc) {
        startActivity(new Intent(context, newSrc));
        // Must follow startActivity directly so the forward animation applies to this launch.
        applyTransition(true);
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
        // The cache is copied before destroyDrawingCache releases it. RGB_565 drops alpha and
        // halves memory compared with ARGB_8888. The copy is immutable.
        final Bitmap bitmap = view.getDrawingCache().copy(Bitmap.Config.RGB_565, false);
        view.destroyDrawingCache();
        return bitmap;
    }

    /**
     * Takes a screenshot of the entire screen, excluding the status bar.
     *
     * @return Bitmap of screenshot, or null if it could not be created
     */
    private Bitmap takeScreenshot() {
        final View v1 = getWindow().getDecorView();
        v1.setDrawingCacheEnabled(true);
        v1.buildDrawingCache();
        final Bitmap bmp = v1.getDrawingCache();

        final Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // frame.top is the status bar height. For example, a 1080x1920 display with top 63 gives a
        // 1080x1857 crop starting at y=63.
        final int statusBarHeight = frame.top;

        final android.graphics.Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        // Only the portion below the status bar is captured.
        final Bitmap bmp2;
        try {
            bmp2 = Bitmap.createBitmap(bmp, 0, statusBarHeight, size.x, size.y - statusBarHeight);
        } catch (Exception ex){
            new StringBuilder("TakeScreenShot Failed ").append(ex.getMessage());
            return null;
        } finally {
            v1.destroyDrawingCache();
        }
        return bmp2;
    }

}
