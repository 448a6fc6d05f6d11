/*
 * Builds intents for sharing an asset image with text and for opening the settings screen.
 * createShareChooserIntent loads a bitmap from the app's assets and writes it as JPEG under a
 * FleksyImages folder on external storage. It then wraps an ACTION_SEND intent pointing at that
 * file inside an intent for ShareIntentChooser. sharePackageNames lists string resources that hold
 * the package names of share targets.
 */
package com.sylato.fleksy.utils.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ShareIntents {
    public static final String sharedIntentBundleKey = "com.sylato.fleksy.notifications.shareintentchooser.bundle.key";

    public static final int[] sharePackageNames = {
            R.string.share_package_name_twitter,
            R.string.share_package_name_google_plus,
            R.string.share_package_name_facebook,
            R.string.share_package_name_instagram,
            R.string.share_package_name_gmail,
            R.string.share_package_name_pinterest
    };

    public static Intent createShareChooserIntent(Context context, String assetFileName, String mShareText) {
        Intent shareIntent = createShareImageIntent(loadAssetBitmap(context, assetFileName), mShareText, assetFileName);

        Intent result = new Intent(context, ShareIntentChooser.class);
        // NEW_TASK lets a non-activity context start the chooser, and NO_HISTORY keeps it off the
        // back stack once the user leaves it.
        result.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
        result.putExtra(sharedIntentBundleKey, shareIntent);

        return result;
    }

    private static Intent createShareImageIntent(Bitmap bitmap, String message, String filename) {
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "FleksyImages" + File.separator);
        dir.mkdirs();

        // An empty .nomedia file tells the media scanner to skip the folder, so the shared images
        // stay out of galleries.
        File file = new File(dir, ".nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception ignored) {
            }
        }

        file = new File(dir, filename);
        file.delete();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // With a null bitmap the stream stays empty, so a zero-byte file is written and still
        // attached to the share.
        if (bitmap != null) {
            // Whatever the asset's format, the file holds JPEG data to match the image/jpeg type
            // below, while its name keeps the asset's own name.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        }
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(file);
            fo.write(bytes.toByteArray());
            fo.flush();
            fo.close();
        } catch (FileNotFoundException ignored) {
        } catch (IOException ignored) {
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException ignored) {
                }
            }
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        // The URI is rebuilt from the same path pieces as dir and filename, so both must change
        // together.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + File.separator + "FleksyImages" + File.separator + filename));
        return shareIntent;
    }

    private static Bitmap loadAssetBitmap(Context ctx, String assetName) {
        AssetManager assetManager = ctx.getAssets();
        Bitmap bitmap = null;
        InputStream istr = null;
        try {
            // A missing asset throws IOException and yields null, and decodeStream also returns
            // null for data it cannot decode.
            istr = assetManager.open(assetName, AssetManager.ACCESS_BUFFER);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException ignored) {
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bitmap;
    }

    public static Intent createMainActivityIntent(Context ctx, Class<?> fragmentToStart) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The target class is passed by its fully qualified name under this key for MainActivity
        // to read.
        intent.putExtra("com.sylato.fleksy.settings.activities.MainActivity.child.name", fragmentToStart.getName());
        return intent;
    }
}
