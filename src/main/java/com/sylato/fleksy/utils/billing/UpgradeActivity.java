/*
 * Shows the trial-expired screen with an Upgrade button and owns a BillingHelper for the
 * activity's lifetime. Creating the helper in onCreate starts billing setup and the inventory
 * check. The button calls launchPurchaseFlow, the purchase result returns through onActivityResult
 * to the helper, and onDestroy disposes it.
 */
package com.sylato.fleksy.utils.billing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.sylato.fleksy.buttons.PulseView;
import com.sylato.fleksy.utils.FontCache;
import com.sylato.fleksy.utils.KeyboardSettings;
import com.sylato.fleksy.utils.KeyboardUtils;

public class UpgradeActivity extends Activity{
    BillingHelper billingHelper; // Has the necessary logic to decide what to do.

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        FontCache.getInstance(this);
        Typeface font = FontCache.getFont("HelveticaNeue");

        // With a null callback, an owned purchase found by the inventory check triggers nothing
        // here; only the stored flag is updated.
        billingHelper = new BillingHelper(this, null);

        LinearLayout container = new LinearLayout(this);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        // Children get zero height and weights that sum to 1, so header, content and footer take
        // 20%, 40% and 40% of the height; a 1000 px window gives 200, 400 and 400 px.
        // setContentView ignores the params set above and makes the container fill the window.
        container.setWeightSum(1.0f);
        container.setBackgroundColor(Color.BLACK);

        // Header
        LinearLayout header = new LinearLayout(this);
        header.setWeightSum(1.0f);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER);

        LinearLayout headerContent = new LinearLayout(this);
        headerContent.setOrientation(LinearLayout.HORIZONTAL);
        headerContent.setGravity(Gravity.CENTER_HORIZONTAL);

        PulseView logoAnim = new PulseView(this, Color.rgb(52, 160, 194));
        TextView logoText = new TextView(this);
        logoText.setTypeface(font);
        logoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, KeyboardUtils.scaleForTablet(KeyboardSettings.isLandscape,
                48));
        KeyboardUtils.setScaledPadding(KeyboardSettings.baseScale, logoText, 20, 0, 0, 0);
        logoText.setText("Fleksy");
        logoText.setTextColor(Color.WHITE);
        logoText.setGravity(Gravity.CENTER_VERTICAL);

        headerContent.addView(logoAnim, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
        headerContent.addView(logoText, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));

        // With weightSum 1 and weight 0.6, the logo row gets 60% of the header height, for example
        // 120 px of a 200 px header, centered by the header's gravity.
        header.addView(headerContent, new LayoutParams(LayoutParams.MATCH_PARENT,
                0, 0.6f));
        // End Header

        // Content
        LinearLayout content = new LinearLayout(this);
        // content keeps the default horizontal orientation, so the 0.8 weight below gives the
        // white box 80% of the width, centered.
        content.setWeightSum(1.0f);
        content.setGravity(Gravity.CENTER);

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackgroundColor(Color.WHITE);

        TextView message = new TextView(this);
        message.setText("Thank you for trying Fleksy. Your trial version has now " +
                "expired.\n\n" +
                "To continue to use Fleksy tap \"Upgrade\" below");
        message.setTypeface(font);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, KeyboardUtils.scaleForTablet(KeyboardSettings.isLandscape,
                16));
        message.setGravity(Gravity.CENTER_VERTICAL);
        KeyboardUtils.setScaledPadding(KeyboardSettings.baseScale, message, 20, 20, 20, 20);

        TextView heading = new TextView(this);
        heading.setText("Fleksy has expired");
        heading.setTypeface(font);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, KeyboardUtils.scaleForTablet(KeyboardSettings.isLandscape,
                20));
        heading.setGravity(Gravity.CENTER_VERTICAL);
        KeyboardUtils.setScaledPadding(KeyboardSettings.baseScale, heading, 20, 20, 20, 0);

        wrap.addView(heading);
        wrap.addView(message);

        content.addView(wrap, new LayoutParams(0, LayoutParams.MATCH_PARENT,
                0.8f));
        // End Content

        // Footer
        LinearLayout footer = new LinearLayout(this);
        footer.setGravity(Gravity.CENTER);

        final Button upgradeButton = new Button(this);
        upgradeButton.setTextColor(Color.WHITE);
        upgradeButton.setText("Upgrade");
        footer.addView(upgradeButton);

        upgradeButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view){
                // launchPurchaseFlow catches exceptions from the purchase launch, including those
                // from a click made before billing setup has finished.
                billingHelper.launchPurchaseFlow();
            }
        });

        container.addView(header, new LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, 0, 0.2f));
        container.addView(content, new LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, 0, 0.4f));
        container.addView(footer, new LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, 0, 0.4f));

        setContentView(container);
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy(){
        // Disposing before super.onDestroy unbinds the billing service and nulls the helper's
        // iabHelper, so callbacks that arrive afterwards return at once.
        if (billingHelper != null) billingHelper.dispose();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // When the helper returns true, this screen closes without checking resultCode; other
        // results go to the default handling.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode,
                resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
        else finish();
    }
}
