/*
 * A keyboard extension bar that shows up to seven app shortcut buttons followed by one action
 * button, each sized at one eighth of the bar's weight. In plus mode, tapping an app button opens
 * that package's launch intent and logs an analytics event. Holding an app button for 300 ms
 * switches to clear mode, where taps add or remove buttons in selectedViews. Releasing the action
 * button either puts the current editor's app into the first free slot, or in clear mode frees
 * every selected slot. The touch paths share mode, appCount, selectedViews and the Handler, and
 * setMode keeps the action button's glyph and visibility in step with them.
 */
package com.sylato.fleksy.ui.views.appbar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.sylato.fleksy.extensionbar.FontManager.FontType;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.views.colors.ColorButtonView;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.ArrayList;

public final class AppLauncherBar extends ExtensionBar {
    /**
     * Holds one of two string resource ids, R.string.icon_plus or R.string.icon_clear; it serves
     * both as the state flag and as the theme key for the action button's glyph.
     */
    private int mode;
    /**
     * Only posts and cancels the delayed ClearModeTask; every post is preceded by
     * removeCallbacksAndMessages(null), so a new press never stacks a second pending switch.
     */
    private final Handler handler;
    /**
     * Buttons picked while in clear mode; emptied when clear mode starts, after the action button
     * commits, and in onItemPressed.
     */
    final ArrayList<View> selectedViews;
    private ColorButtonView actionButton;
    /**
     * Count of visible app buttons; at 7 every slot is full, so setMode hides the action button
     * while in plus mode.
     */
    private int appCount;

    /**
     * The package name becomes the button's tag, and the launch, slot-search and removal paths all
     * read it from there.
     */
    public static final class AppEntry extends ExtensionBar.EmptyHolder {
        private final Drawable icon;
        private final String packageName;

        public AppEntry(Drawable icon, String packageName) {
            this.icon = icon;
            this.packageName = packageName;
        }
    }

    // Runs after a long press on an app and switches the bar into clear mode.
    private final class ClearModeTask implements Runnable {
        @Override
        public final void run() {
            // The selection starts empty and the held button is not added here; its own ACTION_UP
            // then arrives in clear mode and adds it, so the long-pressed app becomes the first
            // selection on release.
            selectedViews.clear();
            setMode(R.string.icon_clear);
        }
    }

    /**
     * Always adds exactly eight children, seven app slots and then the action button, and ignores
     * entries past the seventh; with three entries, for example, three tagged buttons are visible,
     * four untagged ones are GONE, and appCount is 3.
     */
    public AppLauncherBar(Context context, com.sylato.fleksy.controller.extensionbar.ExtensionBar controller, boolean flag, String label, AppEntry... appEntries) {
        super(context, controller, flag, label);
        this.mode = R.string.icon_plus;
        this.handler = new Handler();
        this.selectedViews = new ArrayList<>();
        this.appCount = 0;
        for (int i = 0; i < 7; i++) {
            if (i < appEntries.length) {
                this.appCount++;
                ColorButtonView colorButtonView = new ColorButtonView(context, 0, appEntries[i].icon, this);
                colorButtonView.setCentered(true);
                colorButtonView.setTag(appEntries[i].packageName);
                float weightSum = getWeightSum();
                hasHighlightContainer();
                // Width 0 with a weight lets the LinearLayout split space by weight, and -1 is
                // MATCH_PARENT height.
                addView(colorButtonView, new LayoutParams(0, -1, weightSum / ((float) hasHighlightContainer())));
            } else {
                // Placeholder slots are untagged and GONE, which is exactly the combination the
                // action button's add path searches for when it reuses a slot.
                ColorButtonView emptyButton = new ColorButtonView(context, 0, null, this);
                emptyButton.setCentered(true);
                emptyButton.setVisibility(View.GONE);
                float weightSum2 = getWeightSum();
                hasHighlightContainer();
                addView(emptyButton, new LayoutParams(0, -1, weightSum2 / ((float) hasHighlightContainer())));
            }
        }
        // The extensionAction id is how onTouch tells this button apart and how the slot search
        // skips it.
        this.actionButton = new ColorButtonView(context, R.string.colors_inner_btn, "", FontType.ICONS_KEYBOARD, this);
        this.actionButton.setId(R.id.extensionAction);
        float weightSum3 = getWeightSum();
        hasHighlightContainer();
        addView(this.actionButton, new LayoutParams(0, -1, weightSum3 / ((float) hasHighlightContainer())));
        // Must run after actionButton exists, because setMode writes that button's text and
        // visibility.
        setMode(this.mode);
    }

    /**
     * Returns the constant divisor 8, the seven slots plus the action button, used for every
     * child's layout weight.
     */
    private int hasHighlightContainer() {
        return 8;
    }

    private void setMode(int newMode) {
        this.mode = newMode;
        // The glyph text comes from the theme, using the mode's resource id as the key.
        this.actionButton.setText(this.themeManager.getStringValue(this.mode));
        ColorButtonView colorButtonView = this.actionButton;
        // 0 is VISIBLE and 8 is GONE: the button shows in clear mode, or when a slot is free and
        // the current app is allowed; with appCount 7 it is GONE in plus mode but VISIBLE in clear
        // mode, so a deletion can still be confirmed.
        colorButtonView.setVisibility((this.appCount < 7 && this.keyboard.isCurrentAppAllowed())
                || this.mode == R.string.icon_clear ? 0 : 8);
    }

    /**
     * Same steps as the ACTION_DOWN branch for app buttons in onTouch.
     */
    private void onPress(View view) {
        ((ColorButtonView) view).onPress();
        this.handler.removeCallbacksAndMessages(null);
        if (this.mode == R.string.icon_plus) {
            // The 300 ms delay is the long-press threshold, and it is armed only from plus mode.
            this.handler.postDelayed(new ClearModeTask(), 300);
        }
    }

    /**
     * Same steps as the ACTION_UP branch for app buttons in onTouch: launch in plus mode, toggle
     * selection in clear mode.
     */
    private void onTap(View view) {
        this.handler.removeCallbacksAndMessages(null);
        if (this.mode == R.string.icon_plus) {
            ColorButtonView colorButtonView = (ColorButtonView) view;
            colorButtonView.onRelease();
            if (!isPressHandled()) {
                // The tag holds the package name; getLaunchIntentForPackage returns null when the
                // package has no launchable activity, and then nothing is logged or started.
                Intent launchIntentForPackage = getContext().getPackageManager().getLaunchIntentForPackage((String) view.getTag());
                if (launchIntentForPackage != null) {
                    EventTracker.getInstance(getContext()).trackEventWithArrays(getContext().getString(R.string.analytics_event_launcher_tap), new String[]{getContext().getString(R.string.analytics_event_prop_application)}, new String[]{(String) view.getTag()});
                    // startActivity requires a new task when the context is not an Activity.
                    launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If the target activity already runs in its task, the activities above it are
                    // closed instead of stacking a new copy.
                    launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getContext().startActivity(launchIntentForPackage);
                }
            }
        } else if (this.mode == R.string.icon_clear) {
            // Tapping a selected button deselects it, and removing the last selection drops back
            // to plus mode.
            if (this.selectedViews.contains(view)) {
                ((ColorButtonView) view).onRelease();
                this.selectedViews.remove(view);
                if (this.selectedViews.size() == 0) {
                    setMode(R.string.icon_plus);
                }
            } else {
                this.selectedViews.add(view);
            }
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ColorButtonView children get this handling; every event still goes on to
        // super.onTouch, whose result is returned.
        if (view instanceof ColorButtonView) {
            int i = 0;
            if (view.getId() == R.id.extensionAction) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ColorButtonView) view).onPress();
                        this.handler.removeCallbacksAndMessages(null);
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ColorButtonView) view).onRelease();
                        this.handler.removeCallbacksAndMessages(null);
                        if (!isPressHandled()) {
                            if (this.mode == R.string.icon_plus) {
                                try {
                                    // The package of the app whose editor is currently focused,
                                    // which is the app being pinned.
                                    String packageName = this.keyboard.getFleksy().getCurrentInputEditorInfo().packageName;
                                    while (i < getChildCount()) {
                                        ColorButtonView colorButtonView = (ColorButtonView) getChildAt(i);
                                        // Finds the first placeholder slot: untagged, not the
                                        // action button and not shown. If getApplicationIcon
                                        // throws, the catch skips the tag, removeExtension and the
                                        // appCount increment, and setMode below still runs.
                                        if (colorButtonView.getTag() == null && colorButtonView.getId() != R.id.extensionAction && !colorButtonView.isShown()) {
                                            colorButtonView.setContent(getContext().getPackageManager().getApplicationIcon(packageName));
                                            colorButtonView.setTag(packageName);
                                            colorButtonView.setVisibility(View.VISIBLE);
                                            break;
                                        }
                                        i++;
                                    }
                                    this.keyboard.removeExtension(packageName);
                                    this.appCount++;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else if (this.mode == R.string.icon_clear) {
                                // Snapshot taken before the loop lowers appCount, so the check
                                // below knows whether the bar was full.
                                int previousCount = this.appCount;
                                int index = 0;
                                for (View selectedView : this.selectedViews) {
                                    // After the loop, index holds the extension index of the last
                                    // selected view in iteration order.
                                    index = this.keyboard.getExtensionIndex(selectedView.getTag().toString());
                                    this.appCount--;
                                    ((ColorButtonView) selectedView).onRelease();
                                    selectedView.setTag(null);
                                    // Returns the slot to placeholder state, null tag and GONE, so
                                    // the add path can reuse it.
                                    selectedView.setVisibility(View.GONE);
                                }
                                this.selectedViews.clear();
                                // When the bar was full and the last index is above 7,
                                // refreshAdapter runs and the break leaves the switch before
                                // setMode. For example, previousCount 7 and index 9 take this
                                // path, so mode stays at icon_clear.
                                if (index > 7 && previousCount == 7) {
                                    this.keyboard.refreshAdapter();
                                    break;
                                }
                            }
                            setMode(R.string.icon_plus);
                        }
                        break;
                    // Release the button and drop any pending long press.
                    case MotionEvent.ACTION_CANCEL:
                        ((ColorButtonView) view).onRelease();
                        this.handler.removeCallbacksAndMessages(null);
                        break;
                    default:
                        break;
                }
            } else if (view.getTag() != null) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ColorButtonView) view).onPress();
                        this.handler.removeCallbacksAndMessages(null);
                        if (this.mode == R.string.icon_plus) {
                            // A long press is armed only in plus mode; in clear mode a press only
                            // highlights the button.
                            this.handler.postDelayed(new ClearModeTask(), 300);
                            break;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        this.handler.removeCallbacksAndMessages(null);
                        // In plus mode this release launches the app unless the base class has
                        // already handled the press.
                        if (this.mode == R.string.icon_plus) {
                            ColorButtonView colorButtonView2 = (ColorButtonView) view;
                            colorButtonView2.onRelease();
                            if (!isPressHandled()) {
                                Intent launchIntentForPackage = getContext().getPackageManager().getLaunchIntentForPackage((String) view.getTag());
                                if (launchIntentForPackage != null) {
                                    EventTracker.getInstance(getContext()).trackEventWithArrays(getContext().getString(R.string.analytics_event_launcher_tap), new String[]{getContext().getString(R.string.analytics_event_prop_application)}, new String[]{(String) view.getTag()});
                                    launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    getContext().startActivity(launchIntentForPackage);
                                }
                            }
                            break;
                        } else if (this.mode == R.string.icon_clear) {
                            // In clear mode each release toggles membership, and emptying the
                            // selection returns to plus mode.
                            if (this.selectedViews.contains(view)) {
                                ((ColorButtonView) view).onRelease();
                                this.selectedViews.remove(view);
                                if (this.selectedViews.size() == 0) {
                                    setMode(R.string.icon_plus);
                                }
                                break;
                            }
                            this.selectedViews.add(view);
                            break;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        ((ColorButtonView) view).onRelease();
                        this.handler.removeCallbacksAndMessages(null);
                        break;
                    default:
                        break;
                }
            }
        }
        return super.onTouch(view, motionEvent);
    }

    /**
     * Runs the same commit steps as the action button's ACTION_UP, but returns straight away on
     * the refresh path instead of leaving a switch.
     */
    private void commitSelection() {
        int index = 0;
        if (!isPressHandled()) {
            if (this.mode == R.string.icon_plus) {
                try {
                    String packageName = this.keyboard.getFleksy().getCurrentInputEditorInfo().packageName;
                    for (int i = 0; i < getChildCount(); i++) {
                        ColorButtonView colorButtonView = (ColorButtonView) getChildAt(i);
                        if (colorButtonView.getTag() == null && colorButtonView.getId() != R.id.extensionAction && !colorButtonView.isShown()) {
                            colorButtonView.setContent(getContext().getPackageManager().getApplicationIcon(packageName));
                            colorButtonView.setTag(packageName);
                            colorButtonView.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    this.keyboard.removeExtension(packageName);
                    this.appCount++;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (this.mode == R.string.icon_clear) {
                int previousCount = this.appCount;
                for (View view : this.selectedViews) {
                    index = this.keyboard.getExtensionIndex(view.getTag().toString());
                    this.appCount--;
                    ((ColorButtonView) view).onRelease();
                    view.setTag(null);
                    view.setVisibility(View.GONE);
                }
                this.selectedViews.clear();
                if (index > 7 && previousCount == 7) {
                    this.keyboard.refreshAdapter();
                    return;
                }
            }
            setMode(R.string.icon_plus);
        }
    }

    @Override
    protected final void onItemPressed(View view) {
        // The base handling runs first; then every child is released, the bar goes back to plus
        // mode and the selection is dropped.
        super.onItemPressed(view);
        for (int i = 0; i < getChildCount(); i++) {
            ((ColorButtonView) getChildAt(i)).onRelease();
        }
        setMode(R.string.icon_plus);
        this.selectedViews.clear();
    }
}
