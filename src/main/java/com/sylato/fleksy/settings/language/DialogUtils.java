package com.sylato.fleksy.settings.language;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import com.sylato.fleksy.kb.R;

/**
 * DialogUtils class that holds methods to create generic dialogs
 *
 */
public abstract class DialogUtils {

    /**
     * Creates an {@link AlertDialog.Builder} for a titled dialog with an icon and an optional
     * HTML body
     */
    public static AlertDialog.Builder createDialogBuilder(String title, int iconResourceID,
            String body, Activity context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(iconResourceID);

        if (!body.isEmpty()) {
            builder.setMessage(Html.fromHtml(body));
        }

        return builder;
    }

    /**
     * Creates a dialog {@link AlertDialog.Builder} with a specified content view
     */
    public static AlertDialog.Builder createViewDialogBuilder(View layout, Activity context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        builder.setView(layout);

        return builder;
    }

    /**
     * Creates an {@link AlertDialog.Builder} for a dialog specifying only the title, with the
     * app icon and no body
     */
    public static AlertDialog.Builder createTitledDialogBuilder(String title, int body,
            Activity context) {

        return createDialogBuilder(title, R.drawable.fleksy_icon, "", context);
    }

    /**
     * Shows a generic dialog from a {@link AlertDialog.Builder}
     */
    public static AlertDialog showDialog(Activity myActivity,
                                  AlertDialog.Builder builder) {

        AlertDialog dialog = null;
        if (isActivityAlive(myActivity)) {

            dialog = builder.create();
            dialog.show();
        }
        return dialog;
    }

    /**
     * Checks if an {@link Activity} is non-null and not finishing
     */
    public static boolean isActivityAlive(Activity activity) {
        return (activity != null && !activity.isFinishing());
    }
}
