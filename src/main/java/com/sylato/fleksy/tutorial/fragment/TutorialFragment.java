/*
 * One page of the tutorial pager. newInstance packs the texts and flags into the arguments Bundle,
 * and onCreate unpacks them, falling back to a blank section page when there are no arguments.
 * onCreateView wraps a TutorialPageLayout in a vertical LinearLayout and stores the layout's
 * current text as the tag that getCardView later uses to find the card. getCardView and
 * setExitTouchListener both need the view to exist, so they must only be called after onCreateView
 * and before the view is destroyed.
 */
package com.sylato.fleksy.tutorial.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import com.sylato.fleksy.tutorial.widgets.TutorialPageLayout;
import com.sylato.fleksy.utils.DeviceUtils;

public final class TutorialFragment extends Fragment {
    private static final String KEY_SEC = "SEC";
    private static final String KEY_END = "END";
    private static final String KEY_BEGIN = "BEGIN";
    private static final String KEY_DATA = "DATA";
    private String[] texts;
    private boolean isLast;
    private boolean isFirst;
    private boolean isSection;
    private String cardTag;
    
    public static TutorialFragment newInstance(String[] texts, boolean isFirst, boolean isLast, boolean isSection) {
        final TutorialFragment tutorialFragment = new TutorialFragment();
        final Bundle bundle = new Bundle();
        // These literal keys must stay equal to the strings onCreate reads back.
        bundle.putStringArray("DATA", texts);
        bundle.putBoolean("BEGIN", isFirst);
        bundle.putBoolean("SEC", isSection);
        bundle.putBoolean("END", isLast);
        tutorialFragment.setArguments(bundle);
        return tutorialFragment;
    }
    
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (this.getArguments() != null) {
            this.texts = this.getArguments().getStringArray("DATA");
            this.isLast = this.getArguments().getBoolean("END");
            this.isFirst = this.getArguments().getBoolean("BEGIN");
            this.isSection = this.getArguments().getBoolean("SEC");
            return;
        }
        // With no arguments, the page shows three empty texts and is treated as a section.
        this.texts = new String[] { "", "", "" };
        this.isLast = false;
        this.isFirst = false;
        this.isSection = true;
    }
    
    public final View getCardView() {
        // getView is null before onCreateView has run, so calling this too early throws a
        // NullPointerException.
        return this.getView().findViewWithTag(this.cardTag);
    }
    
    /**
     * Returns false and attaches nothing when the page has no view tagged "ExitButton".
     */
    public final boolean setExitTouchListener(final View.OnTouchListener onTouchListener) {
        final View viewWithTag = this.getView().findViewWithTag("ExitButton");
        if (viewWithTag != null) {
            viewWithTag.setOnTouchListener(onTouchListener);
            return true;
        }
        return false;
    }
    
    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Takes the context from the container, so this needs a non-null parent.
        final Context context = viewGroup.getContext();
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setFocusable(false);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.LEFT | Gravity.TOP);
        linearLayout.setWeightSum(1.0f);
        final TutorialPageLayout tutorialPageLayout = new TutorialPageLayout(context, this.texts, this.isLast, this.isSection, DeviceUtils.isCompactScreen());
        this.cardTag = tutorialPageLayout.getCurrentText();
        linearLayout.addView(tutorialPageLayout);
        // MATCH_PARENT width, zero height and weight 1, so the space fills the remaining height
        // and keeps the page pinned to the top.
        linearLayout.addView(new Space(context), new LinearLayout.LayoutParams(-1, 0, 1.0f));
        return linearLayout;
    }
    
    @Override
    public final void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
    }
}
