/*
 * Shows ShareTarget entries as borderless buttons. Each button has its label and a 48dp icon above
 * the text, plus a ShareTargetClickListener that performs the share for that target.
 */
package com.sylato.fleksy.utils.notifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.sylato.fleksy.utils.AppUtils;

import java.util.ArrayList;

public final class ShareTargetAdapter extends ArrayAdapter<ShareTarget> {
    final ShareIntentChooser chooser;
    /**
     * Holds the same list passed to super, so the indices getView receives match the adapter's
     * count.
     */
    private ArrayList<ShareTarget> targets = new ArrayList<>();

    public ShareTargetAdapter(ShareIntentChooser sic, Context context, ArrayList values) {
        super(context, 0, values);
        chooser = sic;
        targets = values;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Button button = (Button) convertView;
        // Recycled views are reused, and only a null convertView creates a new button from the
        // chooser's context.
        if (button == null) {
            button = new Button(chooser.context, null, android.R.attr.borderlessButtonStyle);
        }

        final ShareTarget target = targets.get(position);

        button.setText(target.getLabel());

        final Drawable drawable = (Drawable) target.getIcon();
        // The icon is first turned into a bitmap, then scaled to 48dp square without filtering, so
        // every button gets the same icon size.
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(toBitmap(drawable), (int) AppUtils.dpToPx(48), (int) AppUtils.dpToPx(48), false);

        button.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(chooser.getResources(), scaledBitmap), null, null);
        button.setOnClickListener(new ShareTargetClickListener(this, target));

        return button;
    }

    private static Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is. Any other drawable is drawn onto a new
        // 48dp ARGB_8888 bitmap.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        final int size = (int) AppUtils.dpToPx(48);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return bitmap;
    }
}
