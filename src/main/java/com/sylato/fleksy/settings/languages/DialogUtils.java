/*
 * Static helpers that build AlertDialog builders, either from a title, an icon and an HTML message
 * or from a custom view. They also show dialogs and spinner progress dialogs, but only while the
 * given activity is neither null nor finishing. Builders come back unshown, so callers can add
 * buttons before passing them to showDialog. The show methods return null when the activity check
 * fails, so callers must handle a null result.
 */
package com.sylato.fleksy.settings.languages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylato.fleksy.kb.R;

public abstract class DialogUtils {

	public static AlertDialog.Builder createMessageDialog(String title, int icon, String message, Activity parentActivity) {
		AlertDialog.Builder ret = new AlertDialog.Builder(parentActivity);
		ret.setTitle(title);
		ret.setIcon(icon);
		// An empty message leaves the dialog without a message area; a null message would throw
		// here.
		if (!message.isEmpty())
			ret.setMessage(Html.fromHtml(message));
		return ret;
	}

	public static AlertDialog.Builder createDialogForView(View view, Activity parentActivity) {
		AlertDialog.Builder ret = new AlertDialog.Builder(parentActivity);
		// A view can only have one parent, so it is detached from any earlier dialog or layout
		// first; otherwise adding it to the new dialog fails when the dialog is shown.
		if (view.getParent() != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		ret.setView(view);
		return ret;
	}

	private static AlertDialog.Builder createTitledViewDialog(String title, int icon, View view, Activity parentActivity) {
		AlertDialog.Builder ret = new AlertDialog.Builder(parentActivity);
		ret.setTitle(title);
		ret.setIcon(icon);
		if (view.getParent() != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		ret.setView(view);
		return ret;
	}

	/**
	 * Yields a message dialog with the app icon and no message, because the empty string skips
	 * setMessage; viewId is not read.
	 */
	public static AlertDialog.Builder createIconDialog(String title, int viewId, Activity parentActivity) {
		return createMessageDialog(title, R.mipmap.fleksy_icon, "", parentActivity);
	}

	public static AlertDialog showDialog(Activity activity, AlertDialog.Builder ab) {
		AlertDialog dialog = null;
		if (isActivityAlive(activity)) {
			dialog = ab.create();
			dialog.show();
		}
		return dialog;
	}

	public static ProgressDialog showProgressDialogWithText(Activity activity, int text) {
		ProgressDialog progressDialog = null;
		if (isActivityAlive(activity)) {
			// ProgressDialog.show already displays a default dialog, whose content is then swapped
			// for the inflated circle layout with the text from the given string resource.
			progressDialog = ProgressDialog.show(activity, null, null);
            View layout = activity.getLayoutInflater().inflate(R.layout.layout_progress_circle, null);
            TextView title = (TextView) layout.findViewById(R.id.progressCircleTitle);
            title.setText(activity.getString(text));
            progressDialog.setContentView(layout);
            progressDialog.show();
		}
		return progressDialog;
	}

    public static ProgressDialog showProgressDialog(Activity activity) {
        ProgressDialog progressDialog = null;
        if (isActivityAlive(activity)) {
            progressDialog = ProgressDialog.show(activity, null, null);
            View layout = activity.getLayoutInflater().inflate(R.layout.layout_progress_circle, null);
            // Transparent background and hidden title leave only the spinner visible.
            layout.setBackgroundColor(Color.TRANSPARENT);
            TextView title = (TextView) layout.findViewById(R.id.progressCircleTitle);
            title.setVisibility(View.GONE);
            progressDialog.setContentView(layout);
            progressDialog.show();
        }
        return progressDialog;
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }
}
