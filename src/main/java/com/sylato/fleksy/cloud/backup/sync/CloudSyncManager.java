/*
 * Synchronizes backup documents with Amazon S3, one object per account and file name. downloadFile
 * starts a DownloadTask that fetches the object in the background, compares it with the local
 * backup through CloudMerger and applies the merged result through BackupSerializer. On the main
 * thread it then schedules a dictionary reload and starts an UploadTask that writes the merged
 * document back. When the object does not exist yet, the local backup becomes the first copy
 * uploaded. deleteFiles removes several objects in one batch request, and all tasks share this
 * manager's context, S3 client, merger and serializer.
 */
package com.sylato.fleksy.cloud.backup.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.sylato.fleksy.cloud.sync.AmazonClientManager;
import com.sylato.fleksy.keyboard.WordStore;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudSyncManager {
  private static final String bucketName = "myfleksy";
  Context context;

  private AmazonClientManager cloudClient;
  private CloudMerger syncDiffer;
  private BackupSerializer backupSerializer;

  public CloudSyncManager(Context context, AmazonClientManager cloudClient) {
    this.context = context;
    this.cloudClient = cloudClient;

    syncDiffer = new CloudMerger(context);
    backupSerializer = new BackupSerializer(context);
  }

  public final void downloadFile(String fileName, String accountId) {
    new DownloadTask(fileName).execute(new String[]{accountId});
  }

  public final void deleteFiles(String accountId, String... fileNames) {
    new DeleteTask(fileNames).execute(new String[]{accountId});
  }

  /**
   * Reads 32 KB chunks until read returns 0 or -1. The finally block closes the stream even if a
   * read throws. The bytes are decoded with the platform default charset through
   * ByteArrayOutputStream.toString().
   */
  private static String readStream(InputStream instream) throws IOException {
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream(8196);
    try {
      byte[] bytes = new byte[32768];
      do {
        int k = instream.read(bytes);
        if (k > 0) {
          buffer.write(bytes, 0, k);
        } else {
          break;
        }
      } while (true);
    } finally {
      if (instream != null) {
        instream.close();
      }
    }
    return buffer.toString();
  }

  /**
   * For example, account "abc" and file "achievements.json" give
   * "google/abc/phone/achievements.json"; download, upload and delete all build keys this way, so
   * the three agree.
   */
  public static String buildObjectKey(String accountId, String fileName) {
    return "google/" + accountId + "/phone/" + fileName;
  }

  /**
   * doInBackground sets accountId and selfJson and onPostExecute reads them; AsyncTask runs the
   * two steps in order, and each instance executes only once.
   */
  final class DownloadTask extends AsyncTask {
    protected String fileName;
    private String accountId;
    private JSONObject cloudJson = null;
    private JSONObject selfJson = null;

    protected DownloadTask(String fileName) {
      this.fileName = fileName;
    }

    @Override
    protected final Object doInBackground(Object[] args) {
      return downloadAndMerge((String[]) args);
    }

    @Override
    protected final void onPostExecute(Object result) {
      finishDownload((Boolean) result);
    }

    /**
     * Returns true when local and cloud data differed and the merge was applied, or when there is
     * no cloud copy yet, so that the local data is uploaded as the first one. Any other error
     * returns false, so nothing is uploaded.
     */
    private Boolean downloadAndMerge(String... args) {
      accountId = args[0];
      String objectKey = buildObjectKey(accountId, fileName);
      try {
        cloudJson = new JSONObject(
            readStream(cloudClient.getS3Client().getObject(bucketName, objectKey).getObjectContent()));
        JSONObject localJson = backupSerializer.createBackup(fileName, context);

        // store.json is never merged or uploaded: only a non-empty free theme id is copied into
        // local preferences, selfJson stays null, and the method falls through to return false.
        if (fileName.equalsIgnoreCase("store.json")) {
          try {
            String freeThemeId = cloudJson.getString("free_theme_key");
            if (!freeThemeId.isEmpty()) {
              context.getSharedPreferences("storePreferences", Context.MODE_PRIVATE)
                  .edit()
                  .putString(context.getString(R.string.free_theme_key), freeThemeId)
                  .apply();
              AchievementUtils.showUnlock(context, Achievement.ANNIVERSARY, 1, true);
            }
          } catch (JSONException ignored) {
          }
        } else {
          // When CloudMerger reports no difference, the branch ends without returning, so false is
          // returned and no upload follows.
          if (syncDiffer.hasChanges(fileName, localJson, cloudJson)) {
            selfJson = syncDiffer.merge(fileName, localJson, cloudJson);
            backupSerializer.applyBackup(fileName, context, selfJson);
            // After restored achievements, the inventory listeners are notified; the
            // inventory-JSON notification goes out only when EXECUTIVE_PRODUCER is unlocked.
            if ("achievements.json".equalsIgnoreCase(this.fileName)) {
              InventoryManager inventoryManager = InventoryManager.getInstance(context);
              if (AchievementUtils.isUnlocked(context, Achievement.EXECUTIVE_PRODUCER)) {
                inventoryManager.notifyInventoryJsonUpdated();
              }

              inventoryManager.notifyFreeInventoryFinished();
              inventoryManager.notifyInventoryFinished();
            }
            return true;
          } else {
            getClass();
            new StringBuilder().append(fileName).append(" HAS NOT CHANGED SINCE LAST SYNC, SKIPPING...");
          }
        }
      } catch (AmazonS3Exception e) {
        // Only a missing object counts as a first sync. Other S3 errors and any other exception
        // fall through to false.
        if (e.getStatusCode() == 404 && e.getErrorCode().equals("NoSuchKey")) {
          selfJson = backupSerializer.createBackup(fileName, context);
          return selfJson != null;
        }
      } catch (Exception ignored) {
      }
      return false;
    }

    // Reloads the dictionary on the main thread and uploads the merged data
    private void finishDownload(Boolean downloadSuccess) {
      // The reload is posted to the main looper and so runs after this method returns. The upload
      // runs in its own background task, and the two are not ordered relative to each other.
      if (downloadSuccess && selfJson != null) {
        Runnable process = new Runnable() {
          public final void run() {
            if (fileName.equalsIgnoreCase("user_dictionary.json") ||
                fileName.equalsIgnoreCase("auto_learned.json")) {
              WordStore.getInstance(context).updateDictionary();
            }
          }
        };
        new Handler(context.getMainLooper()).post(process);
        // Reuses the account id saved in downloadAndMerge, so the merged document goes back to the
        // same object key it came from.
        new UploadTask(fileName, selfJson).execute(new String[]{accountId});
      }
    }
  }

  private final class UploadTask extends AsyncTask {
    private JSONObject json;
    private String fileName;

    @Override
    protected final Object doInBackground(Object[] args) {
      return uploadJson((String[]) args);
    }

    protected UploadTask(String fileName, JSONObject json) {
      this.fileName = fileName;
      this.json = json;
    }

    /**
     * The content length is taken from the same default-charset encoding as the stream, so the
     * declared length matches the bytes sent. Server-side AES-256 encryption is requested. Any
     * exception yields false, and UploadTask defines no onPostExecute, so the result is not acted
     * on.
     */
    private Boolean uploadJson(String... args) {
      try {
        String objectKey = buildObjectKey(args[0], fileName);
        String jsonString = json.toString();
        InputStream inputStream = new ByteArrayInputStream(jsonString.getBytes());
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(jsonString.getBytes().length);
        metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        cloudClient.getS3Client().putObject(bucketName, objectKey, inputStream, metadata);
      } catch (Exception e) {
        return false;
      }
      return true;
    }
  }

  private final class DeleteTask extends AsyncTask {
    private String[] fileNames;

    @Override
    protected final Object doInBackground(Object[] args) {
      return deleteObjects2((String[]) args);
    }

    protected DeleteTask(String... fileNames) {
      this.fileNames = fileNames;
    }

    /**
     * args[0] is the account id; every file name becomes a key in one DeleteObjectsRequest, so all
     * objects go in a single call. Any exception returns false, and the task handles no result.
     */
    private Boolean deleteObjects2(String... args) {
      try {
        Thread.currentThread().setName("DeleteItemsTask");
        DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(bucketName);
        List<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<>();
        for (String fileName : fileNames) {
          keys.add(new DeleteObjectsRequest.KeyVersion(buildObjectKey(args[0], fileName)));
        }
        deleteObjectsRequest.setKeys(keys);
        cloudClient.getS3Client().deleteObjects(deleteObjectsRequest);
        return true;
      } catch (Exception e) {
      }
      return false;
    }
  }
}
