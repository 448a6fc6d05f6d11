package com.sylato.fleksy.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The tutorial's page: its content, and below it a bar of buttons that share the award.
 */
@SuppressLint("ViewConstructor")
final class SharePanel extends LinearLayout {
    private final TutorialActivity activity;
    private final LinearLayout shareBar;

    SharePanel(TutorialActivity activity, Context context) {
        super(context);
        this.activity = activity;
        setOrientation(VERTICAL);
        shareBar = new LinearLayout(context);
        shareBar.setOrientation(HORIZONTAL);
        shareBar.setGravity(Gravity.CENTER);
        shareBar.addView(createShareButton(context, "Tweet", "twi"));
        shareBar.addView(createShareButton(context, "Share", "face"));
    }

    private Button createShareButton(Context context, final String label, final String appName) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.rgb(52, 160, 194));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialActivity.shareAward(activity, appName, label);
            }
        });
        return button;
    }

    /**
     * Puts the share bar under the page content.
     */
    void attachViews() {
        addView(shareBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void hideShareBar() {
        shareBar.setVisibility(View.GONE);
    }

    void showShareBar() {
        shareBar.setVisibility(View.VISIBLE);
    }
}
