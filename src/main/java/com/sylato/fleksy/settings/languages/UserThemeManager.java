/*
 * Manages the user's custom keyboard themes: it picks and crops background images, saves, imports
 * and deletes themes, and reports results back to two web views. A theme's image passes through
 * one shared temporary file. A picked or imported image is written or cropped into
 * `tempImageFile`, and `saveTheme` then renames that file to the image name stored in the theme
 * JSON. `writeUserTheme` then rewrites the whole user-themes JSON file through a temporary copy.
 * Image paths from theme JSON go through `getUserImageFile`, which rejects names that resolve
 * outside the user image directory. `setWebView` must be called before any picking or cropping,
 * and `setBuilderWebView` before the dialog and builder methods, because those methods use the
 * views without null checks.
 */
package com.sylato.fleksy.settings.languages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.ThemeBuilderActivity;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.webstore.WebViewInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserThemeManager {
    /**
     * Process-wide singleton, created lazily under the class lock in `getInstance`.
     */
    private static UserThemeManager instance;
    /**
     * Application context, so the singleton holds no reference to the activity that created it.
     */
    private Context appContext;

    /**
     * Last crop output URI; kept only so `saveTheme` can include it in its missing-image
     * diagnostic.
     */
    private Uri croppedUri;
    /**
     * Shared working image file that picking, cropping and importing write and `saveTheme`
     * renames. It is volatile because `SaveImageTask` writes to it from a background thread while
     * the main thread reassigns it.
     */
    private volatile File tempImageFile;
    
    private EventTracker analytics;
    private WebViewInterface webView;
    private WebViewInterface builderWebView;
    private ThemeManager themeStore;
    /**
     * Kept so `release` can dismiss the task's progress dialog if the view goes away mid-rotation.
     */
    private RotateImageTask rotateTask;

    /**
     * Intent extra key under which `openThemeBuilder` passes the theme to edit.
     */
    private static String themeKeyExtra = "loadThemeKey";

    /**
     * The context passed by the first caller fixes the theme store and tracker for the rest of the
     * process; later context arguments are ignored.
     */
    public static UserThemeManager getInstance(Context context) {
        synchronized (UserThemeManager.class) {
            if (instance == null) {
                instance = new UserThemeManager(context);
            }
        }
        return instance;
    }

    private UserThemeManager(Context context) {
        appContext = context.getApplicationContext();
        themeStore = ThemeManager.getInstance(context);
        analytics = EventTracker.getInstance(context);
    }

    /**
     * Hands the cropped image's URI string to the page's JavaScript callback.
     */
    private void notifyImagePicked(String imageURI) {
        webView.callJavaScript("imagePickedCallback", imageURI);
    }

    public final String getThemesUrl() {
        File imgDir = themeStore.getUserImageDir();
        return "file://" + imgDir.getAbsolutePath();
    }

    /**
     * Adds or replaces `themeName` with the parsed `jsonTheme`; a null `jsonTheme` deletes the
     * theme and its background image instead. Errors are logged, not thrown, and both web views
     * are notified in every case.
     */
    private void writeUserTheme(String jsonTheme, String themeName) {
        FileWriter output = null;

        JSONObject userThemes = themeStore.getUserThemes();
        String savedThemesPath = themeStore.getUserThemesPath();
        File userThemesFile = new File(savedThemesPath);
        File userThemesTempFile = new File(userThemesFile.getParent(), "tempUserThemes.json");

        try {
            try {
                // `put` overwrites an existing theme of the same name, so saving under an existing
                // name replaces that theme.
                if (jsonTheme != null)
                    userThemes.put(themeName, new JSONObject(jsonTheme));
                else {
                    // Clean up theme's image, if applicable
                    if (ThemeManager.hasBackgroundImage(userThemes.getJSONObject(themeName))) {
                        JSONObject background = userThemes.getJSONObject(themeName).getJSONObject("background");
                        File savedImage = getUserImageFile(background.getString("image"));
                        if (savedImage != null)
                            savedImage.delete();
                    }

                    userThemes.remove(themeName);
                }

                // Creates the themes directory on first save; the temp file shares that parent.
                userThemesFile.getParentFile().mkdirs();

                getClass();
                new StringBuilder("Writing user themes to: ").append(userThemesTempFile.getAbsolutePath());
                // Writes to a separate temp file first, so a failed write leaves the existing
                // themes file untouched.
                output = new FileWriter(userThemesTempFile.getAbsolutePath());
                output.write(userThemes.toString());
                output.flush();
                output.close();
                // Already closed, so the finally block leaves it alone
                output = null;

                getClass();
                new StringBuilder("Wrote userThemes: ").append(userThemes.toString());

                // Proceeds only if the old file is gone, either deleted here or never present,
                // because `renameTo` may fail onto an existing file. If the rename fails, the
                // in-memory themes are not reloaded.
                if ((userThemesFile.exists() && userThemesFile.delete()) ||
                        !userThemesFile.exists()) {
                    if (userThemesTempFile.renameTo(userThemesFile)) {
                        themeStore.reloadUserThemes();
                    }
                }
            }
            catch (IOException | JSONException e) {
                EventTracker.logException(e);
            }
        }
        finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                }
                catch (IOException e) {
                    EventTracker.logException(e);
                }
            }

            // Runs from `finally`, so the pages refresh their theme lists even after an IO or JSON
            // failure.
            if (builderWebView != null) {
                builderWebView.userThemesCallback();
            }

            if (webView != null) {
                webView.userThemesCallback();
            }
        }
    }

    /**
     * Returns true only for the two request codes handled here: image picked and crop finished.
     * Any other code returns false so the caller can handle it.
     */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = true;
        switch (requestCode) {
            case 9162: // picked image
                if (resultCode == Activity.RESULT_OK) {
                    // Discards any earlier temp image before a new timestamp-named file replaces
                    // it.
                    deleteTempImage();
                    tempImageFile = new File(ThemeManager.getInstance(appContext).getUserImageDir(), "flTempImage"+System.currentTimeMillis());
                    startCrop(data.getData(), tempImageFile);
                }
                break;

            case 6709: // cropped image
                handleCropResult(resultCode, data);
                break;

            default:
                handled = false;
        }

        return handled;
    }

    /**
     * Resolves `imageName` inside the user image directory and returns null if its canonical path
     * escapes it. For example, "../x.png" resolves to the parent folder, fails the prefix check,
     * and returns null. The trailing separator stops a sibling such as "images2" from passing as
     * "images".
     */
    private File getUserImageFile(String imageName) throws IOException {
        File imageDir = themeStore.getUserImageDir();
        File imageFile = new File(imageDir, imageName);
        String dirPath = imageDir.getCanonicalPath() + File.separator;
        if (!imageFile.getCanonicalPath().startsWith(dirPath)) {
            return null;
        }
        return imageFile;
    }

    private void deleteTempImage() {
        if (tempImageFile != null) {
            tempImageFile.delete();
        }
    }

    /**
     * Converts a content URI to a file path by looking up the media store's DATA column by image
     * id. Any failure, including a short URI or a missing row, yields the empty string.
     */
    private String getPathFromUri(Uri contentUri) {
        String filePath = "";
        try {
            Uri filePathUri = contentUri;

            String uriString = contentUri.toString();
            if (uriString.substring(0, 21).equals("content://com.android")) {
                filePathUri = Uri.parse("content://media/external/images/media/" + uriString.split("%3A")[1]);
            }
            // `parseId` reads the last path segment as a number, so this fails, and is caught,
            // when the URI does not end in an id.
            long imageId = ContentUris.parseId(filePathUri);

            Cursor cursor = appContext.getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media.DATA},
                            MediaStore.Images.Media._ID + " = ?",
                            new String[]{Long.toString(imageId)}, null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    filePath = cursor.getString(dataIndex);
                }
                cursor.close();
            }

        } catch (Exception ignored) {
        }

        return filePath;
    }

    /**
     * Reads the EXIF orientation and maps it to a clockwise angle. Flipped, normal, or unreadable
     * orientations, and any IO error, give 0, meaning no rotation.
     */
    private int getImageRotation(Uri imageFile) {
        int rotationAngle = 0;

        try {
            String uri = imageFile.toString();
            if ("content".equals(imageFile.getScheme())) {
                uri = getPathFromUri(imageFile);
            }
            ExifInterface exif = new ExifInterface(uri);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
            }
        } catch (IOException ignored) {
        }

        return rotationAngle;
    }

    /**
     * Re-crops an image already stored for a theme. The name is checked with `getUserImageFile`,
     * and the crop output goes to a fresh temp file that `saveTheme` later renames.
     */
    public final void cropSavedImage(String imageFileName) {
        File imageFile;
        try {
            imageFile = getUserImageFile(imageFileName);
        } catch (IOException e) {
            EventTracker.logException(e);
            return;
        }

        if (imageFile != null && imageFile.exists()) {
            Uri imageUri = Uri.fromFile(imageFile);

            tempImageFile = new File(ThemeManager.getInstance(appContext).getUserImageDir(), "flTempImage"+System.currentTimeMillis());

            startCrop(imageUri, tempImageFile);
        } else {
            EventTracker.logException(new Exception("Can't find image with name: " + imageFileName));
        }
    }

    /**
     * The destination is exposed through the app's FileProvider so the crop activity can write
     * into private storage. A rotated source is rotated first on a background task, and cropping
     * starts when that finishes; otherwise cropping starts at once.
     */
    private void startCrop(Uri source, File destinationFile) {
        final Uri destination = FileProvider.getUriForFile(appContext, DeviceUtils.getPackageName2(appContext) + ".fileprovider", destinationFile);
        int rotationAngle = getImageRotation(source);

        if ( rotationAngle != 0) {
            rotateTask = new RotateImageTask(source, rotationAngle) {
                @Override
                protected final void onPostExecute(Uri result) {
                    onImageReady(result);
                }

                @Override
                protected final void onImageReady(Uri uri) {
                    super.onImageReady(uri);
                    Crop.of(uri, destination).withMaxSize(1080, 765).withAspect(24, 17).start(webView.getActivity());
                }
            };

            rotateTask.execute();

        } else {
            // 1080 by 765 matches the 24:17 aspect, since 765 × 24 / 17 = 1080.
            Crop.of(source, destination)
                    .withMaxSize(1080, 765)
                    .withAspect(24, 17)
                    .start(webView.getActivity());
        }
    }

    /**
     * On success, it records the output URI and passes it to the page; result code 404 shows an
     * error toast, and other codes, such as cancel, do nothing.
     */
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            croppedUri = (Uri) result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            String url = croppedUri.toString();
            notifyImagePicked(url); // Save theme flow, crop image
        } else if (resultCode == 404) { // crop error
            FleksyUtils.showToastFromResource(R.string.something_went_wrong_toast, appContext);
        }
    }

    /**
     * Marks the theme as a user theme, moves its image into place, and writes it. It then selects
     * the theme in the builder and logs analytics. Any failure is logged, and the later steps are
     * skipped.
     */
    public final void saveTheme(String jsonTheme, String themeName) {
        // Clear the builder's web cache before updating
        if (builderWebView != null) {
            builderWebView.clearWebCache();
        }

        try {
            JSONObject properties = new JSONObject();

            JSONObject userTheme = new JSONObject(jsonTheme);
            // The stored copy always carries `isUserTheme` = true, whatever the incoming JSON
            // says.
            userTheme.put("isUserTheme", true);

            boolean hasImage = ThemeManager.hasBackgroundImage(userTheme);
            properties.put(appContext.getString(R.string.analytics_event_prop_image), hasImage);

            if (hasImage) {
                JSONObject background = userTheme.getJSONObject("background");
                // A null result means the image name escapes the image folder, so the theme is
                // rejected before anything is written.
                File imageFile = getUserImageFile(background.getString("image"));
                if (imageFile == null) {
                    throw new Exception("Image name is outside the user image folder: " + background.getString("image"));
                }

                // rename temp to final
                // check temp file exists
                if (tempImageFile != null && tempImageFile.exists()) {
                    // A fresh temp image takes precedence. Renaming it to the theme's image name
                    // makes it the saved image, and a failed rename aborts the save.
                    if (tempImageFile.renameTo(imageFile))
                        writeUserTheme(userTheme.toString(), themeName);
                    else
                        throw new Exception("Failed to rename file: " + tempImageFile.getAbsolutePath() + " to: " + imageFile.getAbsolutePath());
                }
                else if (imageFile.exists()) {
                    // final file was already saved
                    writeUserTheme(userTheme.toString(), themeName);
                }
                else {
                    // Neither file exists, so this gathers state for the logged exception; nothing
                    // is written.
                    boolean isNewTheme = !themeStore.getUserThemes().has(themeName);

                    String tempFileInfo = tempImageFile != null ?
                        "Exists? " + tempImageFile.exists() + tempImageFile.getAbsolutePath() :
                        "temp file is null";
                    throw new FileNotFoundException("Theme has image, but no image file found! " +
                            "New theme: " + isNewTheme + " TempFile: " + tempFileInfo + " " +
                            "Cropped uri: " + String.valueOf(croppedUri) + " " +
                            "Theme: " + userTheme.toString());
                }
            }
            else {
                writeUserTheme(userTheme.toString(), themeName);
            }

            // The pop shape is reported as "default" unless `icons.tile` is present.
            String tileShape = "default";
            if (userTheme.has("icons")) {
                JSONObject icons = userTheme.getJSONObject("icons");
                if (icons.has("tile")) {
                    tileShape = icons.getString("tile");
                }
            }

            // Refresh the theme in the UI for immediate reflectivity
            if (builderWebView != null) {
                builderWebView.selectTheme(themeName);
            }

            // Show the input bar view
            if (builderWebView != null && webView != null && webView.getActivity() instanceof ThemeBuilderActivity) {
                // Posted to the main looper because view visibility must change on the UI thread.
                new Handler(appContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        ((ThemeBuilderActivity) webView.getActivity()).setInputBarVisibility(View.VISIBLE);
                    }
                });
            }
            // Reached only if no earlier step threw, so failed saves are not counted as created
            // themes.
            properties.put(appContext.getString(R.string.analytics_event_prop_key_pop_shape), tileShape);
            analytics.trackEventWithProperties(appContext.getString(R.string.analytics_event_created_theme), properties);
        }
        catch (Exception e) {
            EventTracker.logException(e);
        }
    }

    /**
     * Saves each theme in `jsonThemes` under its key. Themes without an image are saved
     * immediately. For a theme with an image, its base64 "image-data" is first decoded into the
     * temp file on a background task, and the theme is saved when that task finishes.
     */
    public final void importThemes(JSONObject jsonThemes, final String url) {
        try {
            Iterator<?> themeNames = jsonThemes.keys();

            while (themeNames.hasNext()) {
                final String themeName = (String)themeNames.next();
                final JSONObject theme = jsonThemes.getJSONObject(themeName);

                JSONObject properties = new JSONObject();
                boolean hasImage = ThemeManager.hasBackgroundImage(theme);
                properties.put(appContext.getString(R.string.analytics_event_prop_image), hasImage);

                if (hasImage) {
                    JSONObject background = theme.getJSONObject("background");
                    final String data = background.getString("image-data"); // Encoded
                    // The encoded data is removed so the stored theme JSON keeps only the image
                    // name.
                    background.remove("image-data"); // Remove encoded string

                    deleteTempImage();
                    tempImageFile = new File(ThemeManager.getInstance(appContext).getUserImageDir(), "flTempImage"+System.currentTimeMillis());

                    // Only writes the decoded image to `tempImageFile`; `saveTheme` later renames
                    // that file to the theme's image name.
                    new SaveImageTask(data) {
                        @Override
                        protected final void onPostExecute(Void result) {
                            if (tempImageFile.exists())
                                saveTheme(theme.toString(), themeName);
                        }

                        private void checkAndSave() {
                            if (tempImageFile.exists())
                                saveTheme(theme.toString(), themeName);
                        }
                    }.execute();
                }
                else {
                    saveTheme(theme.toString(), themeName);
                }

                // Logged as soon as the save is scheduled, before an asynchronous image save
                // completes.
                properties.put(appContext.getString(R.string.analytics_event_prop_label_link), url);
                analytics.trackEventWithProperties(appContext.getString(R.string.analytics_event_imported_theme), properties);
            }
        } catch (JSONException e) {
            EventTracker.logException(e);
        }
    }

    /**
     * Shows a non-cancellable confirmation on the builder's activity. Confirming removes the theme
     * and its image, then switches the builder to the default theme.
     */
    public final void confirmDeleteTheme(final String themeName) {
        AlertDialog.Builder dialog = DialogUtils.createMessageDialog(
                appContext.getString(R.string.delete_theme_confirmation_title),
                R.mipmap.fleksy_icon, appContext.getString(R.string.delete_theme_confirmation_text), builderWebView.getActivity()
        );

        dialog.setPositiveButton(appContext.getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // A null theme JSON makes `writeUserTheme` delete the entry instead of writing
                // one.
                writeUserTheme(null, themeName);
                builderWebView.selectTheme(ThemeManager.getDefaultThemeName());
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(appContext.getString(R.string.uv_cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    public final void pickImage() {
        Crop.pickImage(webView.getActivity());
    }

    /**
     * Starts the builder activity from the builder view's activity, passing the theme to load
     * under `themeKeyExtra`.
     */
    public final void openThemeBuilder(String oldThemeName) {
        Intent activityIntent = new Intent(appContext, ThemeBuilderActivity.class);

        activityIntent.putExtra(themeKeyExtra, oldThemeName);
        builderWebView.getActivity().startActivity(activityIntent);
    }

    public final void setWebView(WebViewInterface webView) {
        this.webView = webView;
    }

    public final void setBuilderWebView(WebViewInterface builderWebView) {
        this.builderWebView = builderWebView;
    }

    /**
     * Drops the main web view and any temp image, and hides a rotation progress dialog that is
     * still showing.
     */
    public final void release() {
        webView = null;

        deleteTempImage();

        if (rotateTask != null) {
            rotateTask.dismissProgress();
        }
    }

    /**
     * Rotates the source image on a background thread and writes it to a JPEG file. It shows a
     * progress circle meanwhile, and `onImageReady` is the hook subclasses extend to continue once
     * the file is ready.
     */
    private class RotateImageTask extends AsyncTask<Void, Void, Uri> {
        private int rotation;
        private Uri sourceUri;
        private ProgressDialog progressDialog;

        public RotateImageTask(Uri source, int angle) {
            sourceUri = source;
            rotation = angle;
        }

        @Override
        protected final void onPreExecute() {
            progressDialog = null;

            Activity activity = webView.getActivity();
            // The dialog is shown only when the activity is alive; otherwise `progressDialog`
            // stays null and dismissal does nothing.
            if (DialogUtils.isActivityAlive(activity)) {
                progressDialog = ProgressDialog.show(activity, null, null);
                final View progressLayout = activity.getLayoutInflater().inflate(R.layout.layout_progress_circle, null);
                progressLayout.setBackgroundColor(Color.TRANSPARENT);

                TextView titleText = (TextView)progressLayout.findViewById(R.id.progressCircleTitle);
                titleText.setVisibility(View.GONE);

                progressDialog.setContentView(progressLayout);
                progressDialog.show();
            }
        }

        @Override
        protected final Uri doInBackground(Void... params) {
            // `preRotate` applies the EXIF angle, so a 90 rotation turns a 3000×2000 image into
            // 2000×3000.
            Matrix matrix = new Matrix();
            matrix.preRotate(rotation);

            // One fixed file name is used, so each rotation replaces the previous rotated image.
            File rotatedImgFile = new File(ThemeManager.getInstance(appContext).getUserImageDir(), "rotatedImg.jpeg");
            if (rotatedImgFile.exists())
                rotatedImgFile.delete();

            Bitmap bitmap = null;
            Bitmap rotatedBitmap = null;
            InputStream inputStream = null;
            FileOutputStream out = null;

            try {
                inputStream = appContext.getContentResolver().openInputStream(sourceUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves each dimension, so a 4000×3000 photo decodes at
                // 2000×1500, reducing memory use before the rotated copy is made.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                out = new FileOutputStream(rotatedImgFile);
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                rotatedBitmap.recycle();

            } catch (IOException e) {
                // ignored; the rotated file's uri is returned regardless
            } finally {
                if (bitmap != null)
                    bitmap.recycle();
                if (rotatedBitmap != null)
                    rotatedBitmap.recycle();
                if (out != null)
                    try { out.close(); } catch (IOException e) { }
                if (inputStream != null)
                    try { inputStream.close(); } catch (IOException e) { }
            }
            // The URI is returned even if decoding or writing failed, so the crop step then
            // receives a missing or partial file.
            return Uri.fromFile(rotatedImgFile);
        }

        @Override
        protected void onPostExecute(Uri result) {
            onImageReady(result);
        }

        /**
         * The base version only dismisses the progress dialog; the subclass in `startCrop` calls
         * it before launching the crop.
         */
        protected void onImageReady(Uri result) {
            dismissProgress();

        }

        public final void dismissProgress() {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

        }
    }

    /**
     * Decodes base64 image data and writes it as a PNG to the current `tempImageFile`.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Void> {
        private String data;

        public SaveImageTask(String data) {
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... params) {
            byte[] imageData = Base64.decode(data, Base64.DEFAULT);
            Bitmap img = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            // If the bytes do not decode to a bitmap, no file is written, so the caller's exists
            // check skips saving the theme.
            if (img != null) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(tempImageFile);
                    img.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                catch (Exception e) {
                    EventTracker.logException(new Exception("Problem saving user image!", e));
                }
                finally {
                    if (img != null)
                        img.recycle();
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }

            return null;
        }
    }
}
