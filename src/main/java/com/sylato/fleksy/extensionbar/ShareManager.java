/*
 * Sends keyboard media content and themes to other apps through Android share intents, and records
 * each content share as an analytics event. shareWithListener picks the path: a direct intent for
 * GIFs going to a listed messaging app, or a ContentShareTask that copies the content to a local
 * file on a background thread and then hands a content or file URI to the focused app, to
 * Messenger, or to a chooser. shareTheme runs a ThemeShareTask that writes the theme JSON and a
 * keyboard screenshot, uploads the JSON through LanguagePackTransfer, and opens a chooser carrying
 * the returned URL. A static pendingShare holds text that commitPendingShare types into an empty
 * Facebook or Messenger field when that editor opens. Temporary files live in one folder that is
 * emptied each time a new shared file is created.
 */
package com.sylato.fleksy.extensionbar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.settings.languages.DialogUtils;
import com.sylato.fleksy.settings.languages.LanguagePackTransfer;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.MediaContent;
import com.sylato.fleksy.utils.MediaContent.ContentFormat;
import com.sylato.fleksy.utils.MediaContent.ContentSource;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.notifications.NotificationIntents;
import com.sylato.fleksy.utils.notifications.ShareIntentChooser;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShareManager {
    private static final String facebookPackage = "com.facebook.katana";
    private static final String messengerPackage = "com.facebook.orca";
    private static final int protocolVersion = 20150314;
    private static final String protocolVersionKey = "com.facebook.orca.extra.PROTOCOL_VERSION";
    private static final String applicationIdKey = "com.facebook.orca.extra.APPLICATION_ID";

    /**
     * Compared against the lowercased current package in shareWithListener; a GIF bound for one of
     * these skips the download and is sent by its URL directly.
     */
    private static final List<String> messagingPackages = Arrays.asList("com.google.android.apps.messaging");
    /**
     * Shared by all instances; volatile so a value set by setPendingShare is visible to whichever
     * thread later runs commitPendingShare.
     */
    private static volatile PendingShare pendingShare;
    private static int shareVersion = 1;

    /**
     * The application context when built from Fleksy, otherwise the context passed in; used for
     * resources, analytics, starting activities and FileProvider URIs.
     */
    Context context;
    /**
     * Set by shareTheme and dismissed by hideProgress once the upload returns or theme preparation
     * fails.
     */
    private ProgressDialog progressDialog;
    private Fleksy fleksy;

    /**
     * Text waiting to be typed into a Facebook or Messenger field; packageName must equal the
     * editor's package for commitPendingShare to insert it.
     */
    public static final class PendingShare {
        private String packageName;
        private String text;
        private boolean tapHintShown;

        public PendingShare(String packageName, String text) {
            this.packageName = packageName;
            this.text = text;
            tapHintShown = false;
        }

        /**
         * Shows the tap-to-share toast at most once per pending share, since the flag is set after
         * the first call and never reset.
         */
        public final void showTapHint(Context context) {
            if (!tapHintShown) {
                FleksyUtils.showToastFromResource(R.string.tap_to_share_link_toast, context);
            }
            tapHintShown = true;
        }
    }

    /**
     * Receives the theme JSON file, null on failure, and the screenshot's URI, null when no
     * screenshot was written.
     */
    interface ShareResultCallback {
        void onThemeReady(File file, Uri uri);
    }

    /**
     * getPromoLink is read only for MP4 content, and a non-null result replaces the content URL
     * before the download.
     */
    public interface ShareListener {
        String getPromoLink();

        void onShareFailed();

        void onShareStart();

        void onShareSuccess();
    }

    /**
     * Downloads or writes the content to a fresh local file off the main thread, then on the main
     * thread builds the SEND intent for the app that was in focus when the task was created.
     */
    private final class ContentShareTask extends AsyncTask<Void, Void, Boolean> {
        private MediaContent content;
        private ShareListener listener;
        private File sharedFile;
        /**
         * Captured at construction; shareWithListener only builds this task when the current
         * package is non-null, which the contains and equals calls below rely on.
         */
        private String targetPackage = ShareManager.this.fleksy.currentPackage;

        ContentShareTask(MediaContent mediaContent, ShareListener shareListener) {
            listener = shareListener;
            content = mediaContent;
            // Example: a GIF shared while the focused package contains com.whatsapp is handled as
            // MP4, which changes the file extension and lets onPreExecute swap in the promo link;
            // every other format and target keeps its format.
            content.format = content.format == MediaContent.ContentFormat.GIF && targetPackage.contains("com.whatsapp") ? MediaContent.ContentFormat.MP4 : content.format;
        }

        @Override
        protected final void onPreExecute() {
            // With no listener the URL is left as is and no start callback fires.
            if (listener != null) {
                if (content.format == MediaContent.ContentFormat.MP4) {
                    String promoLink = listener.getPromoLink();
                    if (promoLink != null) {
                        content.url = promoLink;
                    }
                }
                listener.onShareStart();
            }
        }

        /**
         * Returns true once the file holds the downloaded URL or the thumbnail as PNG; returns
         * false when there is neither a URL nor a thumbnail, or when any step throws, after
         * logging the exception with the content's description.
         */
        private Boolean prepareContent() {
            FileOutputStream outputStream = null;
            Thread.currentThread().setName("PrepareContentTask");
            try {
                // Creating the file empties the shared folder, so a file left by a previous share
                // is deleted here.
                sharedFile = ShareManager.this.createSharedFile(content.format);
                if (content.url != null) {
                    // A URL takes priority; the thumbnail is used only when url is null.
                    FileUtils.copyURLToFile(new URL(content.url), sharedFile);
                    return Boolean.valueOf(true);
                } else if (content.thumbnail == null) {
                    return Boolean.valueOf(false);
                } else {
                    try {
                        outputStream = new FileOutputStream(sharedFile);
                        // The quality value 100 has no effect for PNG, which is lossless.
                        content.thumbnail.compress(CompressFormat.PNG, 100, outputStream);
                    } catch (Exception e2) {
                        EventTracker.getInstance(ShareManager.this.context);
                        EventTracker.logException(new Exception("Problem preparing content!\n" + content.toString(), e2));
                        return Boolean.valueOf(false);
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e3) {
                            }
                        }
                    }
                    return Boolean.valueOf(true);
                }
            } catch (Exception e5) {
                EventTracker.getInstance(ShareManager.this.context);
                EventTracker.logException(new Exception("Problem preparing content!\n" + content.toString(), e5));
                return Boolean.valueOf(false);
            }
        }

        /**
         * True when any share target found for the intent has the target package; a lookup failure
         * or no match falls back to whether the target is this app itself. Example: sharing into
         * this app's own package with no matching target still returns true, so the link fallback
         * never applies to it.
         */
        private boolean resolvesToPackage(Intent intent) {
            try {
                for (ShareIntentChooser.ShareTarget packageName : ShareIntentChooser.getShareTargets(ShareManager.this.context, intent)) {
                    if (packageName.getPackageName().equals(targetPackage)) {
                        return true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            return targetPackage.equals(DeviceUtils.getPackageName2(ShareManager.this.context));
        }

        /**
         * Runs on the main thread with the background result; on true it sends to Messenger
         * directly or through startChooser and reports success, on false it only reports failure.
         */
        private void finishShare(Boolean bool) {
            if (bool.booleanValue()) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setPackage(targetPackage);
                // For a file under the files directory, toContentUri also grants the target
                // package read access to the URI.
                Uri content_uri = ShareManager.this.toContentUri(sharedFile, targetPackage);
                new StringBuilder("Shared Content URI: ").append(content_uri);
                // The MIME type is guessed from the URI's file extension, so the extension chosen
                // by createSharedFile decides how receivers see the file.
                intent.setType(URLConnection.guessContentTypeFromName(content_uri.toString()));
                if (ShareManager.isFacebookMessenger(targetPackage)) {
                    ShareManager.this.shareToMessenger(content_uri, content);
                } else {
                    // For this app's own package the package is cleared, so startChooser wraps the
                    // intent in a system chooser rather than sending it to itself.
                    if (targetPackage.equals(DeviceUtils.getPackageName2(ShareManager.this.context))) {
                        intent.setPackage(null);
                    }
                    // Fall back to sharing the link when no share target accepts the file
                    if (!resolvesToPackage(intent)) {
                        // In the fallback, the content URL followed by a newline becomes the text.
                        // The file URI is dropped and the format becomes LINK, so analytics record
                        // a link share. Content with no URL keeps its file and goes to the chooser.
                        intent.setPackage(null);
                        if (content.url != null) {
                            intent.putExtra("android.intent.extra.TEXT", content.url + "\n");
                            content_uri = null;
                            content.format = ContentFormat.LINK;
                        }
                    }
                    // startChooser fills in the typed or promo text when no text extra is set, and
                    // attaches the URI as the stream when it is non-null.
                    ShareManager.this.startChooser(intent, content_uri, content);
                }
                // Reached after either send path, so the listener hears success whether the intent
                // went to Messenger or through startChooser.
                if (listener != null) {
                    listener.onShareSuccess();
                    return;
                }
                return;
            }
            if (listener != null) {
                listener.onShareFailed();
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            return prepareContent();
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            finishShare(result);
        }
    }

    /**
     * Packages a saved user theme for sharing: the keyboard view is captured on the main thread,
     * the theme JSON and a cropped screenshot are written in the background, and the callback
     * receives both on the main thread.
     */
    private final class ThemeShareTask extends AsyncTask<Void, Void, File> {
        private Bitmap screenshot;
        private ShareResultCallback callback;
        private File themeFile;
        private String themeKey;

        ThemeShareTask(String themeKey, ShareResultCallback shareResultCallback) {
            callback = shareResultCallback;
            this.themeKey = themeKey;
        }

        @Override
        protected final void onPreExecute() {
            // The drawing cache is enabled and read here on the main thread and stays enabled
            // until onPostExecute turns it off; with no Fleksy or extension bar, screenshot stays
            // null and no image is written.
            if (ShareManager.this.fleksy != null && ShareManager.this.fleksy.getExtensionBar() != null) {
                View view = ShareManager.this.fleksy.getExtensionBar().getKeyboardView();
                view.setDrawingCacheEnabled(true);
                screenshot = view.getDrawingCache();
            }
        }

        @Override
        protected final File doInBackground(Void... params) {
            // Returns the JSON file, or null when the key is not among the user themes or any step
            // throws.
            Thread.currentThread().setName("PrepareThemeForShareTask");
            File file = null;
            FileOutputStream fileOutputStream = null;
            FileWriter fileWriter = null;
            try {
                JSONObject userThemes = ThemeManager.getInstance(ShareManager.this.context).getUserThemes();
                if (userThemes.has(themeKey)) {
                    // Round-tripping through a string makes a separate object, so adding
                    // image-data below does not change the object held by userThemes.
                    JSONObject jSONObject = new JSONObject(userThemes.getJSONObject(themeKey).toString());
                    ThemeManager.getInstance(ShareManager.this.context);
                    if (ThemeManager.hasBackgroundImage(jSONObject)) {
                        // Embed the background image so the shared theme is self-contained
                        JSONObject background = jSONObject.getJSONObject("background");
                        // The image field is a file name inside the user image directory; a
                        // missing file just leaves the theme without embedded data.
                        File file2 = new File(ThemeManager.getInstance(ShareManager.this.context).getUserImageDir(), background.getString("image"));
                        if (file2.exists() && file2.isFile()) {
                            // encodeImage returns null on failure, and org.json's put with a null
                            // value removes the key, so the JSON then carries no image-data.
                            background.put("image-data", encodeImage(new File(ThemeManager.getInstance(ShareManager.this.context).getUserImageDir(), background.getString("image"))));
                        }
                    }
                    // The written JSON holds only the shared theme under its own key, in the same
                    // shape as the full user themes object.
                    userThemes = new JSONObject();
                    userThemes.put(themeKey, jSONObject);
                    // A fixed file name next to the image directory; any earlier copy is deleted
                    // before writing.
                    File themeJson = new File(ThemeManager.getInstance(ShareManager.this.context).getUserImageDir().getParent(), "sharedTheme.json");
                    if (themeJson.exists()) {
                        themeJson.delete();
                    }
                    fileWriter = new FileWriter(themeJson);
                    fileWriter.write(userThemes.toString());
                    // The screenshot goes through createSharedFile, so it sits in the same folder
                    // as content shares and the next shared file removes it.
                    if (screenshot != null) {
                        themeFile = ShareManager.this.createSharedFile(ContentFormat.PNG);
                        fileOutputStream = new FileOutputStream(themeFile);
                        // Crop the top padding and extension bar off the keyboard screenshot
                        Bitmap bitmap = screenshot;
                        // Example: a 900 pixel high capture with 100 pixels of top padding and a
                        // 60 pixel extension bar keeps rows 160 to 899, a 740 pixel high image. If
                        // the capture is not taller than the sum, createBitmap throws and the
                        // catch below leaves the result null.
                        int topPadding = FLVars.getTopPadding(ShareManager.this.context, false) + FLVars.getExtensionbarHeight();
                        int height = bitmap.getHeight() - topPadding;
                        screenshot = Bitmap.createBitmap(bitmap, 0, topPadding, bitmap.getWidth(), height);
                        // The source bitmap is recycled once the crop exists; the crop itself is
                        // recycled right after it is compressed.
                        bitmap.recycle();
                        screenshot.compress(CompressFormat.PNG, 100, fileOutputStream);
                        screenshot.recycle();
                    }
                    file = themeJson;
                }
            } catch (Exception e3) {
                EventTracker.getInstance(ShareManager.this.context);
                EventTracker.logException(e3);
            } finally {
                // Closing in finally writes the JSON out even when a later screenshot step threw,
                // though file then stays null and the callback treats it as failure.
                if (fileWriter != null) {
                    try {
                        fileWriter.flush();
                        fileWriter.close();
                    } catch (IOException e) {
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (IOException e2) {
                    }
                }
            }
            return file;
        }

        /**
         * Only the screenshot becomes a URI; toContentUri gets no package, so receivers rely on
         * the grant flag added by addShareFlags for read access.
         */
        @Override
        protected final void onPostExecute(File file) {
            Uri uri = null;
            if (!(themeFile == null || !themeFile.exists())) {
                uri = ShareManager.this.toContentUri(themeFile, null);
            }
            if (!(ShareManager.this.fleksy == null || ShareManager.this.fleksy.getExtensionBar() == null)) {
                // Turns off the drawing cache that onPreExecute enabled, whether or not the
                // background work succeeded.
                ShareManager.this.fleksy.getExtensionBar().getKeyboardView().setDrawingCacheEnabled(false);
            }
            callback.onThemeReady(file, uri);
        }

        /**
         * Decodes the file and re-encodes it as PNG before Base64, so any format BitmapFactory can
         * read is embedded as PNG; Base64.DEFAULT wraps the output with line breaks. An
         * undecodable file gives a null bitmap, whose compress call throws into the catch, so the
         * result is null.
         */
        private String encodeImage(File file) {
            InputStream inputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            String encoded = null;
            try {
                inputStream = new FileInputStream(file);
                Bitmap decodeStream = BitmapFactory.decodeStream(inputStream);
                byteArrayOutputStream = new ByteArrayOutputStream();
                decodeStream.compress(CompressFormat.PNG, 100, byteArrayOutputStream);
                decodeStream.recycle();
                encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
            } catch (Exception e3) {
                EventTracker.getInstance(ShareManager.this.context);
                EventTracker.logException(e3);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException e2) {
                    }
                }
            }
            return encoded;
        }
    }

    /**
     * Replaces any earlier pending share; the text is typed later by commitPendingShare when a
     * matching editor opens.
     */
    public static void setPendingShare(String packageName, String text) {
        pendingShare = new PendingShare(packageName, text);
    }

    /**
     * Called with the editor being opened. With no pending share, a null editorInfo, or a
     * non-Facebook editor it returns early, clearing the pending share only for a non-null
     * non-Facebook editor. In a Facebook editor it types the text into an empty field of the
     * matching package, and clears the pending share once the text is present or the field already
     * holds other text.
     */
    public static void commitPendingShare(Fleksy fleksy, EditorInfo editorInfo) {
        if (pendingShare == null || editorInfo == null || !isFacebookPackage(editorInfo.packageName)) {
            // A null editorInfo keeps the pending share for a later call.
            if (!(editorInfo == null || isFacebookPackage(editorInfo.packageName))) {
                pendingShare = null;
            }
            return;
        }
        String fieldText = fleksy.getText();
        // Example: text pending for Messenger and the Facebook app opens with an empty field:
        // neither branch runs and the share keeps waiting for Messenger.
        if (pendingShare.packageName.equals(editorInfo.packageName) && fieldText.isEmpty()) {
            InputConnection inputConnection = fleksy.getInputConnection();
            if (inputConnection != null) {
                // The batch edit makes finishing the composition and committing the text reach the
                // editor as one change.
                inputConnection.beginBatchEdit();
                inputConnection.finishComposingText();
                inputConnection.commitText(pendingShare.text, 1);
                inputConnection.endBatchEdit();
                fieldText = fleksy.getText();
            }
            // If the editor did not take the text, or there was no input connection, the share
            // stays pending and the hint toast appears once; an empty pending text always counts
            // as present and is cleared.
            if (fieldText.contains(pendingShare.text)) {
                pendingShare = null;
            } else {
                pendingShare.showTapHint(fleksy);
            }
        } else if (!fieldText.isEmpty()) {
            pendingShare = null;
        }
    }

    /**
     * The context kept is the application context, and fleksy is the instance given, which
     * shareWithListener requires.
     */
    public ShareManager(Fleksy fleksy) {
        context = fleksy.getApplicationContext();
        this.fleksy = fleksy;
    }

    /**
     * If Fleksy.getInstance() returns null, shareWithListener throws, while shareTheme still runs
     * because ThemeShareTask checks fleksy and skips the screenshot.
     */
    public ShareManager(Context context) {
        this.context = context;
        this.fleksy = Fleksy.getInstance();
    }

    public final void share(MediaContent mediaContent) {
        shareWithListener(mediaContent, null);
    }

    /**
     * Shows a progress dialog on the activity, builds the theme files in the background, uploads
     * the JSON, and on success opens a chooser for the screenshot with the theme key and uploaded
     * URL as extras. Failure at either stage dismisses the dialog and shows an error toast.
     */
    public final void shareTheme(final String themeKey, Activity activity) {
        this.progressDialog = DialogUtils.showProgressDialogWithText(activity, R.string.preparing_theme);
        new ThemeShareTask(themeKey, new ShareResultCallback() {
            public final void onThemeReady(File file, final Uri uri) {
                if (file != null) {
                    // The upload callback dismisses the dialog on both outcomes.
                    LanguagePackTransfer.upload(context, file, new LanguagePackTransfer.DownloadCallback() {
                        public final void onResult(String url, boolean success) {
                            hideProgress();
                            if (success) {
                                MediaContent content = new MediaContent(MediaContent.ContentSource.FLEKSY, ContentFormat.LINK);
                                content.url = url;
                                Intent intent = new Intent("android.intent.action.SEND");
                                intent.setPackage(null);
                                // image/png matches the screenshot; with no screenshot the chooser
                                // is sent without a stream.
                                intent.setType("image/png");
                                if (uri != null) {
                                    intent.putExtra("android.intent.extra.STREAM", uri);
                                }
                                intent = NotificationIntents.createChooserIntent(context, intent);
                                // The theme extras go on the intent returned by
                                // createChooserIntent, not on the inner SEND intent.
                                intent.putExtra("com.sylato.fleksy.utils.notifications.theme_bundle_identifier", true);
                                intent.putExtra("com.sylato.fleksy.utils.notifications.theme_key_identifier", themeKey);
                                intent.putExtra("com.sylato.fleksy.utils.notifications.theme_url_identifier", url);
                                ShareManager.addShareFlags(intent);
                                context.startActivity(intent);
                                return;
                            }
                            FleksyUtils.showToastFromResource(R.string.something_went_wrong_toast, context);
                        }
                    });
                    return;
                }
                hideProgress();
                FleksyUtils.showToastFromResource(R.string.something_went_wrong_toast, context);
            }
        }).execute(new Void[0]);
    }

    /**
     * Does nothing when no dialog was shown or it is already dismissed.
     */
    final void hideProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    public final void dismissProgress() {
        hideProgress();
    }

    /**
     * The branches are exclusive: a suppressed keyboard only hides the extension bar actions; URX
     * content passes its URL to the extension bar and is logged without sending anything; GIFs for
     * a listed messaging app are sent directly; other content with a known package goes through
     * ContentShareTask; no package reports failure.
     */
    public final void shareWithListener(MediaContent mediaContent, ShareListener shareListener) {
        if (this.fleksy == null) {
            throw new RuntimeException("Can't share this content using ShareManager constructed with ShareManager(Context context). Use ShareManager(Fleksy fleksy) constructor");
        }
        String packageName = fleksy.currentPackage;
        if (fleksy.isSuppressed()) {
            fleksy.getExtensionBar().toggleActions(false, new ActionTypes.ActionType[0]);
        } else if (mediaContent.source == ContentSource.URX) {
            fleksy.getExtensionBar().notifyKey(mediaContent.url);
            // A null text means no promo link property is logged.
            logShare(null, mediaContent);
        } else if (packageName != null) {
            // The GIF URL itself becomes the stream URI, with no download and no local file.
            if (mediaContent.format == ContentFormat.GIF && messagingPackages.contains(packageName.toLowerCase())) {
                if (shareListener != null) {
                    shareListener.onShareStart();
                }
                new StringBuilder("Sharing with package: ").append(packageName);
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setPackage(packageName);
                intent.setType("image/*");
                // With the package set, startChooser sends the intent straight to that app rather
                // than through a chooser.
                startChooser(intent, Uri.parse(mediaContent.url), mediaContent);
                if (shareListener != null) {
                    shareListener.onShareSuccess();
                }
            } else {
                new ContentShareTask(mediaContent, shareListener).execute(new Void[0]);
            }
        } else if (shareListener != null) {
            shareListener.onShareFailed();
        }
        // Reached on every branch, including the suppressed and failed ones; source GIF unlocks
        // three achievements, IMOJI and FLEKSY three others.
        if (mediaContent.source.equals(ContentSource.GIF)) {
            AchievementUtils.showUnlock(context, Achievement.MOVIEMAKER, 1, true);
            AchievementUtils.showUnlock(context, Achievement.GIFBROTHERS, 1, true);
            AchievementUtils.showUnlock(context, Achievement.TWENTIETHTHCENTURYGIF, 1, true);
        } else if (mediaContent.source.equals(ContentSource.IMOJI) || mediaContent.source.equals(ContentSource.FLEKSY)) {
            AchievementUtils.showUnlock(context, Achievement.STICKERLOVE, 1, true);
            AchievementUtils.showUnlock(context, Achievement.STICKERSEVERYWHERE, 1, true);
            AchievementUtils.showUnlock(context, Achievement.GOTGOTNEED, 1, true);
        }
    }

    // Uses the typed text; when empty, the promo link is sent roughly one time in ten
    private String getShareText() {
        String text = fleksy.getInput((InputConnection) null).getText();
        // nextInt(100) yields 0 to 99, and only 0 through 9 pick the promo link, 10 chances in
        // 100; non-empty typed text is always used as is.
        return (text.isEmpty() && new Random().nextInt(100) <= 9) ? this.context.getString(R.string.gif_promo_link) : text;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets context, often the application context, start an activity
     * outside an activity task; the read grant lets the receiver open content URIs carried by the
     * intent.
     */
    private static void addShareFlags(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Sends the intent to its set package, or through a titled system chooser when none is set,
     * then logs the share. Launch failures are logged and not rethrown, so logShare still runs.
     */
    private void startChooser(Intent intent, Uri uri, MediaContent mediaContent) {
        Intent sentIntent;
        String stringExtra = intent.getStringExtra("android.intent.extra.TEXT");
        // Existing text, such as the content URL from ContentShareTask's fallback, is kept; only a
        // missing or empty text gets the typed text or the promo link.
        if (stringExtra == null || (stringExtra != null && stringExtra.isEmpty())) {
            intent.putExtra("android.intent.extra.TEXT", getShareText());
        }
        if (uri != null) {
            intent.putExtra("android.intent.extra.STREAM", uri);
        }
        try {
            sentIntent = intent.getPackage() == null ? Intent.createChooser(intent, this.context.getString(R.string.share_with)) : intent;
            try {
                addShareFlags(sentIntent);
                this.context.startActivity(sentIntent);
            } catch (Exception e) {
                EventTracker.getInstance(this.context);
                EventTracker.logException(e);
            }
        } catch (Exception e2) {
            // If building the chooser fails, the plain intent is kept only so the share can still
            // be logged.
            sentIntent = intent;
            EventTracker.getInstance(this.context);
            EventTracker.logException(e2);
        }
        logShare(sentIntent.getStringExtra("android.intent.extra.TEXT"), mediaContent);
    }

    // Returns a fresh file for shared content, removing files left over from earlier shares
    private File createSharedFile(ContentFormat contentFormat) {
        // The current time in milliseconds keeps names apart between calls, and the format's
        // extension later drives the MIME type guessed in finishShare.
        String fileName = "sharedContent" + String.valueOf(System.currentTimeMillis()) + "." + contentFormat.getExtension();
        // On API 23 only, with write permission granted and storage mounted, files go to a
        // Fleksy folder on external storage. Otherwise they go to the app's files directory, the
        // only place toContentUri serves through FileProvider.
        String folderPath = (DeviceUtils.isSdkAbove(22) && !DeviceUtils.isSdkAbove(23) && ContextCompat.checkSelfPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && "mounted".equals(Environment.getExternalStorageState())) ? Environment.getExternalStorageDirectory() + "/Fleksy" : this.context.getFilesDir() + "/SharedContent";
        // The folder named .nomedia under the chosen path holds every shared file; files directly
        // inside it are deleted on each call, so only the newest shared file remains.
        File file = new File(folderPath, ".nomedia");
        file.mkdirs();
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File delete : listFiles) {
                delete.delete();
            }
        }
        return new File(file, fileName);
    }

    private Uri toContentUri(File file, String packageName) {
        Uri fromFile;
        if (file.getPath().contains(this.context.getFilesDir().toString())) {
            fromFile = FileProvider.getUriForFile(this.context, DeviceUtils.getPackageName2(this.context) + ".fileprovider", file);
            if (packageName != null) {
                this.context.grantUriPermission(packageName, fromFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            fromFile = Uri.parse("file://" + file.getPath());
        }
        return fromFile;
    }

    /**
     * Sends the file straight to Messenger with its protocol version and app id extras and the
     * typed or promo text, bypassing resolvesToPackage and the chooser, then logs the share.
     */
    private void shareToMessenger(Uri uri, MediaContent mediaContent) {
        Intent intent = new Intent("android.intent.action.SEND");
        String shareText = getShareText();
        Context context = this.context;
        intent.setPackage(messengerPackage);
        intent.setType("image/*");
        if (uri != null) {
            intent.putExtra("android.intent.extra.STREAM", uri);
        }
        if (shareText != null) {
            intent.putExtra("android.intent.extra.TEXT", shareText);
        }
        intent.setPackage(messengerPackage);
        intent.putExtra(protocolVersionKey, 20150314);
        intent.putExtra(applicationIdKey, context.getString(R.string.facebook_app_id));
        addShareFlags(intent);
        this.context.startActivity(intent);
        logShare(intent.getStringExtra("android.intent.extra.TEXT"), mediaContent);
    }

    public static boolean isFacebookMessenger(String packageName) {
        return messengerPackage.equals(packageName);
    }

    private static boolean isFacebookKatana(String packageName) {
        return facebookPackage.equals(packageName);
    }

    /**
     * Decides, for commitPendingShare, which editors may receive pending text: only Facebook or
     * Messenger.
     */
    public static boolean isFacebookPackage(String packageName) {
        return facebookPackage.equals(packageName) || messengerPackage.equals(packageName);
    }

    /**
     * Sets up the same Messenger intent as shareToMessenger and returns it without adding flags or
     * starting it.
     */
    private static Intent configureMessengerIntent(Intent intent, String text, Uri uri, Context context) {
        intent.setPackage(messengerPackage);
        intent.setType("image/*");
        if (uri != null) {
            intent.putExtra("android.intent.extra.STREAM", uri);
        }
        if (text != null) {
            intent.putExtra("android.intent.extra.TEXT", text);
        }
        intent.setPackage(messengerPackage);
        intent.putExtra(protocolVersionKey, 20150314);
        intent.putExtra(applicationIdKey, context.getString(R.string.facebook_app_id));
        return intent;
    }

    /**
     * Builds one analytics event from the content's fields and bumps the rich-content share
     * counter. The promo link property is set only when the sent text equals the promo link string
     * exactly, and tags become a JSON array when present. A JSONException skips both the event and
     * the counter and is logged.
     */
    private void logShare(String sharedText, MediaContent mediaContent) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(this.context.getString(R.string.analytics_event_prop_asset), mediaContent.caption);
            jSONObject.put(this.context.getString(R.string.analytics_event_prop_type), mediaContent.getFormatLabel(this.context));
            jSONObject.put(this.context.getString(R.string.analytics_event_prop_search_term), mediaContent.identifier);
            if (!(sharedText == null || !sharedText.equals(this.context.getString(R.string.gif_promo_link)))) {
                jSONObject.put(this.context.getString(R.string.analytics_event_prop_promo_link), sharedText);
            }
            jSONObject.put(this.context.getString(R.string.analytics_event_prop_source), mediaContent.source.getLabel());
            if (mediaContent.tags != null) {
                jSONObject.put(this.context.getString(R.string.analytics_event_prop_campaign), new JSONArray(Arrays.asList(mediaContent.tags)));
            }
            jSONObject.put(this.context.getString(R.string.analytics_event_prop_is_promoted), mediaContent.pending);
            jSONObject.put(this.context.getString(R.string.analytics_event_prop_label_view), mediaContent.title);
            EventTracker.getInstance(this.context).trackEventWithProperties(this.context.getString(R.string.analytics_event_copied_rich_content), jSONObject);
            EventTracker.getInstance(this.context).incrementSuperPropertyCounter(R.string.analytics_super_prop_rich_contnet_shares, 1);
        } catch (JSONException e) {
            EventTracker.getInstance(this.context);
            EventTracker.logException(e);
        }
    }
}
