/*
 * Builds a trial-expired upgrade screen entirely in code, with no layout resource. onCreate first
 * reads the install age and usage statistics into fields. It then stacks, inside a scrollable
 * vertical layout, a title row with a three-dot loader, the expiry notice, plural-aware usage
 * lines and an upgrade button. Releasing a touch on that button opens the store with a referral
 * link and closes the screen. UpgradeButton recolors one shared rounded-rectangle background to
 * show its pressed and normal states.
 */
package com.sylato.fleksy.settings.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.views.widgets.AutoSizeTextView;
import com.sylato.fleksy.ui.views.widgets.RoundRectDrawable;
import com.sylato.fleksy.ui.views.widgets.ThreeDotLoader;
import com.sylato.fleksy.utils.BaseActivity;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.InstallDate;
import com.sylato.fleksy.utils.MathUtils;
import com.sylato.fleksy.utils.UserStats;

@SuppressLint("NewApi")
public final class UpgradeActivity extends BaseActivity {
    private int trialDays;
    private int efficiencyPercent;
    private int ccCount;
    private int swipeCount;
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getApplicationContext();
        // Adding 1 makes the install day count as day one: 0 days since install yields 1, and the
        // "in days" text then reads one day.
        trialDays = InstallDate.getInstance(context).getDaysSinceInstall() + 1;
        // The cast truncates rather than rounds, so an efficiency of 42.9 is shown as 42.
        efficiencyPercent = (int) UserStats.getInstance(context).getEfficiency();
        ccCount = UserStats.getInstance(context).getCount("numOfCC");
        swipeCount = UserStats.getInstance(context).getCount("totalNumberOfSwipes");

        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches the content to the screen height when it is shorter than the
        // screen, keeping the top-gravity layout filled.
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(getResources().getColor(R.color.flwhite));
        // 30dp padding on the left and right only, while the title row below supplies 30dp above
        // and below itself.
        FleksyUtils.setPaddingDp(layout, 30, 0, 30, 0);

        LinearLayout titleLayout = new LinearLayout(context);
        FleksyUtils.setPaddingDp(titleLayout, 0, 30, 0, 30);

        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER);
        titleLayout.setWeightSum(1.00f);

        ThreeDotLoader loader = new ThreeDotLoader(context, getResources().getColor(R.color.flblue));

        AutoSizeTextView title = new AutoSizeTextView(context);
        FleksyUtils.setPaddingDp(title, 10, 0, 0, 0);
        title.setText(getString(R.string.app_name));
        title.setGravity(Gravity.CENTER);
        title.setTextColor(getResources().getColor(R.color.flblack_darkest));
        title.setSingleLine();
        title.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.FLEKSY));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(48.0F));

        // The loader gets a fixed width of 90dp and the row's full height, and the title takes the
        // remaining space after it.
        titleLayout.addView(loader, new ViewGroup.LayoutParams((int) FleksyUtils.dpToPx(90), ViewGroup.LayoutParams.MATCH_PARENT));
        titleLayout.addView(title);
        layout.addView(titleLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AutoSizeTextView trialExpired = new AutoSizeTextView(context);
        trialExpired.setGravity(Gravity.CENTER);
        trialExpired.setText(getString(R.string.trial_expired));
        trialExpired.setTextColor(getResources().getColor(R.color.flblack_darkest));
        trialExpired.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(20.0F));
        trialExpired.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
        trialExpired.setVisibility(View.VISIBLE);
        layout.addView(trialExpired);


        AutoSizeTextView daysExpired = new AutoSizeTextView(context);
        daysExpired.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The raw trialDays value picks the plural form and also fills the format argument;
        // Html.fromHtml then renders any markup held in the resource string.
        daysExpired.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.in_days, trialDays, trialDays)));
        daysExpired.setTextColor(getResources().getColor(R.color.flblack_darkest));
        daysExpired.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(20.0F));
        daysExpired.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
        layout.addView(daysExpired);

        LinearLayout usageLayout = new LinearLayout(context);
        usageLayout.setOrientation(LinearLayout.HORIZONTAL);
        usageLayout.setGravity(Gravity.CENTER);

        LinearLayout inLayout = new LinearLayout(context);
        inLayout.setOrientation(LinearLayout.VERTICAL);
        inLayout.setGravity(Gravity.CENTER);

        AutoSizeTextView efficientText = new AutoSizeTextView(context);
        efficientText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The plural form is chosen by the integer, but the argument is a string with a percent
        // sign appended, so 42 is inserted as "42%".
        efficientText.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.efficient, efficiencyPercent, efficiencyPercent + "%")));
        efficientText.setTextColor(getResources().getColor(R.color.flblack_darkest));
        efficientText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(20.0F));
        efficientText.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
        inLayout.addView(efficientText);

        AutoSizeTextView typosAvoided = new AutoSizeTextView(context);
        typosAvoided.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The raw count selects the plural form, while MathUtils.formatCount supplies the
        // displayed text. The same split applies to the swipe line below.
        typosAvoided.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.typos, ccCount, MathUtils.formatCount(ccCount))));
        typosAvoided.setTextColor(getResources().getColor(R.color.flblack_darkest));
        typosAvoided.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(20.0F));
        typosAvoided.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
        inLayout.addView(typosAvoided);

        AutoSizeTextView swipesDone = new AutoSizeTextView(context);
        swipesDone.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        swipesDone.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.keystrokes, swipeCount, MathUtils.formatCount(swipeCount))));
        swipesDone.setTextColor(getResources().getColor(R.color.flblack_darkest));
        swipesDone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(20.0F));
        swipesDone.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
        inLayout.addView(swipesDone);

        usageLayout.addView(inLayout);
        layout.addView(usageLayout);

        AutoSizeTextView upgradeNowText = new AutoSizeTextView(context);
        upgradeNowText.setGravity(Gravity.CENTER);
        upgradeNowText.setText(Html.fromHtml(getString(R.string.upgrade_now)));
        upgradeNowText.setTextColor(getResources().getColor(R.color.flblack_darkest));
        upgradeNowText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(20.0F));
        upgradeNowText.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
        layout.addView(upgradeNowText);

        // The dark blue is passed as the pressed color and the regular blue as the normal color.
        final UpgradeButton upgradeButton = new UpgradeButton(context, getResources().getColor(R.color.flblue_dark), getResources().getColor(R.color.flblue));
        upgradeButton.setText(getString(R.string.upgrade_free));
        final UpgradeActivity activity = this;
        // The listener returns true for every event, so it consumes the whole gesture. The button
        // reacts only through these three actions, not through a click listener.
        upgradeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        upgradeButton.showPressed();
                        break;
                    case MotionEvent.ACTION_UP:
                        upgradeButton.showNormal();
                        // The referral link is built from the button's visible label text, so
                        // changing the upgrade_free string changes the link that is produced.
                        String referralLink = FleksyUtils.buildReferralLink(context, upgradeButton.getText().toString());
                        FleksyUtils.openStoreForDevice(context, referralLink);
                        // After the store has been opened, the activity finishes, so returning
                        // from the store does not show this screen again.
                        activity.finish();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        upgradeButton.showNormal();
                        break;
                }
                return true;
            }
        });
        layout.addView(upgradeButton);
        // A 20dp empty space at the end keeps the button from sitting flush against the bottom
        // edge when the content scrolls.
        layout.addView(new Space(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) FleksyUtils.dpToPx(20)));

        scrollView.addView(layout);

        setContentView(scrollView);
    }

    /**
     * A text view that serves as a button, holding two fixed colors and a single RoundRectDrawable
     * that is recolored instead of being swapped for another drawable.
     */
    private final class UpgradeButton extends AutoSizeTextView {
        private final int pressedColor;
        private final int normalColor;
        private RoundRectDrawable background;

        public UpgradeButton(Context context, int pressedColor, int normalColor) {
            super(context);
            this.pressedColor = pressedColor;
            this.normalColor = normalColor;

            setGravity(Gravity.CENTER);
            setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
            setTextColor(getResources().getColor(R.color.flwhite));
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(26.0F));
            background = new RoundRectDrawable();
            // The button starts in the normal color; the call also attaches the background for the
            // first time.
            setMinGap(this.normalColor);
            FleksyUtils.setPaddingDp(this, 0, 5, 0, 5);
        }

        public final void showPressed() {
            setMinGap(pressedColor);
        }

        public final void showNormal() {
            setMinGap(normalColor);
        }

        /**
         * The drawable is tinted with the given color through a PorterDuff SRC color filter. The
         * parameter receives whichever color should show, pressed or normal.
         */
        private void setMinGap(int pressedColor) {
            background.setColorFilter(pressedColor, PorterDuff.Mode.SRC);
            // setBackground only exists from Jelly Bean on, so older versions use
            // setBackgroundDrawable. In both branches, clearing to null before setting the same
            // drawable again makes the view take it up afresh and redraw it with the new filter.
            if (DeviceUtils.isSdkBelow(Build.VERSION_CODES.JELLY_BEAN)) {
                setBackgroundDrawable(null);
                setBackgroundDrawable(background);
            } else {
                setBackground(null);
                setBackground(background);
            }
        }
    }
}
