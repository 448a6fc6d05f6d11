package com.sylato.fleksy.utils.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.utils.DeviceUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Factory to create the different notification Intents.
 */
public final class NotificationIntents {

    /**
     * Source-retained marker annotation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface IntentSourceMarker {
    }

    private static String sharedImageName = "new_fleksy.jpg";
    private static String freeImageName = "freefleksy.jpg";

    public static final int[] sharePackageNames = {
            R.string.share_package_name_twitter,
            R.string.share_package_name_google_plus,
            R.string.share_package_name_facebook,
            R.string.share_package_name_instagram,
            R.string.share_package_name_gmail,
            R.string.share_package_name_pinterest
    };

    /**
     * Creates an Intent for sharing a text together with an image, wrapped in the
     * {@link ShareIntentChooser}.
     *
     * @param context
     * @param uriStr  image name (i.e. {@link #freeImageName}), appended to the content provider URI
     * @param str     Text to be shared.
     * @return {@link Intent}
     */
    public static Intent createShareIntent(Context context, String uriStr, String str) {
        final Intent share = buildShareIntent(context, str, uriStr);

        return createChooserIntent(context, share);
    }

    private static Intent buildShareIntent(Context context, String str, String uriStr) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_TEXT, str);
        try {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + DeviceUtils.getPackageName2(context) + "/" + uriStr));
        } catch (final Exception e) {
            // The share goes on without the image.
        }
        return intent;
    }

    /**
     * Wraps the given intent inside the {@link ShareIntentChooser} activity.
     *
     * @param context
     * @param intent  the intent to wrap.
     * @return the {@link ShareIntentChooser} activity intent wrapping the given intent.
     */
    public static Intent createChooserIntent(Context context, Intent intent) {
        final Intent chooserIntent = new Intent(context, ShareIntentChooser.class);
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        chooserIntent.putExtra("com.sylato.fleksy.notifications.shareintentchooser.bundle.key", intent);

        return chooserIntent;
    }

    public static Intent createMainIntent(Context context, Class<?> childActivity) {
        return createMainIntentWithExtras(context, childActivity, null);
    }

    public static Intent createMainIntentWithExtras(Context context, Class<?> childActivity, Bundle extras) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.sylato.fleksy.settings.activities.MainActivity.child.name", childActivity.getName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;

    }

}
