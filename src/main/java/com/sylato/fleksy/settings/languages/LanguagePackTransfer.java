/*
 * Uploads a file's bytes to an S3 bucket under a key equal to the lowercase SHA-256 hex of the
 * content. It also fetches an object by such a key and parses it as JSON only if the fetched bytes
 * hash back to that key. Each direction runs as an AsyncTask that builds its own S3 client from
 * Cognito credentials and the cloud_endpoint string resource. An upload reports to a
 * DownloadCallback on the main thread. A download shows a progress dialog when given an Activity,
 * then passes the JSON and key to UserThemeManager.importThemes or shows an error toast.
 */
package com.sylato.fleksy.settings.languages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.sylato.fleksy.cloud.cognito.CognitoCredentialsManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.FleksyUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

public class LanguagePackTransfer {

    private final static String BUCKET_NAME = "sharedthemevault";
    private final static String DOWNLOAD_URL_PREFIX = "https://share.example/download?link=";


    /**
     * Receives the outcome of an upload: url is non-null only when result is true.
     */
    public interface DownloadCallback {

        void onResult(String url, boolean result);
    }

    /**
     * Returns at once; the callback runs later on the main thread from UploadTask.onPostExecute.
     */
    public static void upload(Context context, File file, DownloadCallback callback) {

        AsyncTask<File, ?, String> uploadTask = new UploadTask(context, callback);
        uploadTask.execute(file);
    }

    /**
     * Returns the running task so the caller can later call dismissDialog on it.
     */
    public static DownloadJsonTask download(Context context, String hash) {

        return (DownloadJsonTask) new DownloadJsonTask(context).execute(hash);
    }

    /**
     * A SHA-256 digest is 32 bytes, so the result is always 64 hex characters, which Hex.encodeHex
     * writes in lowercase.
     */
    private static final String sha256Hex(final byte[] input) throws NoSuchAlgorithmException {

        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        final byte[] messageDigest = md.digest(input);
        return String.valueOf(Hex.encodeHex(messageDigest));
    }

    /**
     * The buffer is sized from file.length() cast to int, and a single read fills it. The stream
     * is closed in finally even when the read throws.
     */
    private static final byte[] readFileBytes(final File file) throws IOException {

        final byte[] data = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(data);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return data;
    }

    /**
     * The result is the object key on success, or null on failure.
     */
    private final static class UploadTask extends AsyncTask<File, Object, String> {

        private DownloadCallback callback;
        private Context context;


        public UploadTask(final Context context, final DownloadCallback callback) {

            super();
            this.callback = callback;
            this.context = context;
        }

        @Override
        protected final String doInBackground(final File... file) {

            String objectKey = null;
            try {
                final byte[] bytes = readFileBytes(file[0]);
                AmazonS3Client s3Client = new AmazonS3Client(CognitoCredentialsManager.getInstance(context).getCredentials());
                s3Client.setEndpoint(context.getString(R.string.cloud_endpoint));

                final ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentLength(bytes.length);
                // Requests server-side AES-256 encryption for the stored object.
                metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
                // The object is stored under the SHA-256 hex of its content
                objectKey = sha256Hex(bytes);
                s3Client.putObject(BUCKET_NAME, objectKey, new ByteArrayInputStream(bytes), metadata);
            }
            catch (Exception e) {
                LanguagePackTransfer.class.getName();
                // Any exception, whether from reading, hashing or the put, turns into a null
                // result, which onPostExecute reports as failure.
                objectKey = null;
            }
            return objectKey;
        }

        @Override
        protected final void onPostExecute(String url) {

            super.onPostExecute(url);
            final boolean success = (url != null);
            // On success the callback gets the prefix followed by the 64-character key. On failure
            // it gets null and false. The callback must not be null.
            callback.onResult(success ? DOWNLOAD_URL_PREFIX + url : null, success);
        }
    }

    public final static class DownloadJsonTask extends AsyncTask<String, Object, JSONObject> {

        private ProgressDialog progressDialog;
        private String key;
        private Context context;

        @Override
        protected final JSONObject doInBackground(String... strings) {

            return fetchJson(strings);
        }

        private JSONObject fetchJson(String ... strings) {
            final String hash = strings[0];
            JSONObject json = null;

            // The key is kept before any network work so that onPostExecute can pass it to
            // importThemes.
            this.key = hash;
            // A null hash skips the fetch, so the result stays null and the error toast is shown.
            if (hash != null) {
                try {
                    AmazonS3Client s3Client = new AmazonS3Client(CognitoCredentialsManager.getInstance(context).getCredentials());
                    s3Client.setEndpoint(context.getString(R.string.cloud_endpoint));
                    S3Object s3Obj = s3Client.getObject(BUCKET_NAME, hash);
                    S3ObjectInputStream s3ObjectStream = s3Obj.getObjectContent();
                    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digest.reset();
                    final int bufferSize = 8196;
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
                    try {
                        final byte buffer[] = new byte[32768];
                        int read;
                        // Each chunk goes to both the digest and the buffer, so the checked hash
                        // covers exactly the bytes that are parsed.
                        while ((read = s3ObjectStream.read(buffer)) > 0) {
                            digest.update(buffer, 0, read);
                            baos.write(buffer, 0, read);
                        }
                    } finally {
                        if (s3ObjectStream != null) {
                            s3ObjectStream.close();
                        }
                    }

                    final String value = String.valueOf(Hex.encodeHex(digest.digest()));

                    // Only accept content whose hash matches the requested key
                    if (value.equalsIgnoreCase(hash)) {
                        json = new JSONObject(baos.toString());
                    } else {
                        json = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return json;
        }

        @Override
        protected final void onPreExecute() {

            // With a non-Activity context no dialog is created, progressDialog stays null, and
            // dismissDialog does nothing.
            if (context instanceof Activity)
                progressDialog = DialogUtils.showProgressDialogWithText((Activity) context, R.string.unpacking_theme);
        }

        @Override
        protected final void onPostExecute(JSONObject json) {

            super.onPostExecute(json);
            // The dialog is closed before either the toast or the import runs.
            dismissDialog();
            if (json == null) {
                FleksyUtils.showToastFromResource(R.string.something_went_wrong_toast, context);
            }
            else {
                UserThemeManager.getInstance(context).importThemes(json, key);
            }
        }

        public DownloadJsonTask(Context context) {
            super();
            this.context = context;
        }

        /**
         * Clearing the field after dismissing makes repeated calls do nothing.
         */
        public final void dismissDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}
