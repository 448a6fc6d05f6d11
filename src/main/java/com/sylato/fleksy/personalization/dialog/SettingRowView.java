/*
 * Draws one tappable settings row: a colored circle holding an icon glyph, then a bold title and a
 * summary read from the default SharedPreferences. Sizes scale with the screen dimensions in dp
 * from Configuration. A tap runs the subclass's onSelected when the network check passes and an
 * account is signed in. Without an account, it first shows a SettingRowAccountPickerDialog, which
 * calls onSelected after an account is chosen.
 */
package com.sylato.fleksy.personalization.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.ui.views.widgets.AutoSizeTextView;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;

public abstract class SettingRowView extends LinearLayout {
  private Activity activity;
  private AutoSizeTextView summaryView;
  private AutoSizeTextView titleView;
  private boolean requiresNetwork;
  /**
   * Resource id of the preference key whose string is shown as the summary and decides which icon
   * is drawn.
   */
  private int preferenceKeyRes;

  public SettingRowView(Activity activity, int titleRes, int preferenceKey, boolean requiresNetwork, boolean withDivider, int circleColorRes, int iconRes) {
    super(activity);
    this.activity = activity;
    Context act = this.activity;
    this.preferenceKeyRes = preferenceKey;
    this.requiresNetwork = requiresNetwork;
    setLayoutParams(new LayoutParams(-1, -2));
    setGravity(Gravity.CENTER_VERTICAL);
    Typeface typeface = FontManager.getInstance(act).getTypeface(FontManager.FontType.ANDROID);
    Configuration conf = act.getResources().getConfiguration();
    int dpHeight = conf.screenHeightDp;
    int dpWidth = conf.screenWidthDp;
    // Row height is a tenth of the screen height. Text sizes are a 25th and a 20th of the width in
    // dp, using integer division, so a 360dp-wide screen gives a summary of 14 and a title of 18.
    int height = (int) FleksyUtils.dpToPx(dpHeight / 10);
    int summarySize = dpWidth / 25;
    int titleSize = dpWidth / 20;
    int dp10 = (int) FleksyUtils.dpToPx(10);

    int iconSize = height / 2;
    float ratio = 0.8f;
    // The radius is 0.8 of half the row height. A 162px row gives iconSize 81 and radius 64.8, so
    // the 129.6px circle fits inside the 162px square icon view.
    float radius = iconSize * ratio;

    Context context = getContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String summary = prefs.getString(context.getString(this.preferenceKeyRes),
        context.getString(R.string.preference_default_summary));
    boolean isFailure = summary.equals(context.getString(R.string.preference_failed_summary));
    // isFailure ends true when the stored summary equals the default or the failed text. Such rows
    // show their own iconRes glyph from the settings icon font; any other summary shows the done
    // glyph from the keyboard icon font.
    if (summary.equals(context.getString(R.string.preference_default_summary)) || isFailure) {
      isFailure = true;
    } else {
      isFailure = false;
    }
    TextDrawable iconLabel;
    if (isFailure) {
      iconLabel = new TextDrawable(getResources().getColor(R.color.flwhite),
          ThemeManager.getInstance(act).getStringValue(iconRes), radius, FontManager.getInstance(act).getTypeface(FontManager.FontType.ICONS_SETTINGS));
    } else {
      iconLabel = new TextDrawable(getResources().getColor(R.color.flwhite),
          ThemeManager.getInstance(act).getStringValue(R.string.icon_done), radius, FontManager.getInstance(act).getTypeface(FontManager.FontType.ICONS_KEYBOARD));
    }
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(height, height);
    // The right margin is 1.3 times 10dp, truncated to whole pixels; for example, 26px becomes
    // 33px.
    iconParams.setMargins(0, 0, (int) (dp10 * 1.3), 0);
    addView(new IconView(this, act, circleColorRes, radius, iconLabel), iconParams);
    LinearLayout linearLayout = new LinearLayout(act);
    linearLayout.setGravity(Gravity.CENTER_VERTICAL);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    this.titleView = new AutoSizeTextView(act);
    this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) titleSize);
    this.titleView.setText(act.getString(titleRes));
    this.titleView.setTypeface(typeface, Typeface.BOLD);
    this.titleView.setTextColor(act.getResources().getColor(R.color.flblack));
    LayoutParams layoutParams = new LayoutParams(-1, -2);
    // dp10 / 2 is integer division, so an odd dp10 such as 27 gives a 13px bottom margin.
    layoutParams.setMargins(0, dp10, 0, (int) (dp10 / 2));
    linearLayout.addView(this.titleView, layoutParams);
    this.summaryView = new AutoSizeTextView(act);
    this.summaryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) summarySize);
    this.summaryView.setText(PreferenceManager.getDefaultSharedPreferences(act).getString(act.getString(preferenceKey),
        act.getString(R.string.preference_default_summary)));
    this.summaryView.setTextColor(act.getResources().getColor(R.color.flblack));
    layoutParams = new LayoutParams(-1, -2);
    layoutParams.setMargins(0, 0, 0, dp10);
    linearLayout.addView(this.summaryView, layoutParams);
    if (withDivider) {
      View divider = new View(act);
      // The divider is half of 1dp in pixels, truncated; for example, 3px gives a 1px line.
      divider.setLayoutParams(new LayoutParams(-1, ((int) FleksyUtils.dpToPx(1)) / 2));
      divider.setBackgroundColor(act.getResources().getColor(R.color.flgray_light));
      linearLayout.addView(divider);
    }
    addView(linearLayout, new LayoutParams(-1, -2));
  }

  public abstract void onSelected();

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    Context context = getContext();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        setBackgroundColor(context.getResources().getColor(R.color.flgrey_light));
        break;
      case MotionEvent.ACTION_UP:
        // Rows that need the network show a toast and do nothing when it is unavailable; the
        // sign-in check comes only after that.
        if (this.requiresNetwork && !DeviceUtils.isNetworkAvailable(false, context, false)) {
          FleksyUtils.showToastFromResource(R.string.no_internet_toast, context);
        } else if (CloudAccounts.isSignedIn(context)) {
          onSelected();
        } else {
          // Once an account is picked, the dialog's onAccountChosen calls onSelected on this row.
          new SettingRowAccountPickerDialog(this, activity).show();
        }
        // 0 is a fully transparent color, clearing the pressed highlight set on ACTION_DOWN.
        setBackgroundColor(0);
        break;
      case MotionEvent.ACTION_CANCEL:
        setBackgroundColor(0);
        break;
    }
    return true;
  }
}
