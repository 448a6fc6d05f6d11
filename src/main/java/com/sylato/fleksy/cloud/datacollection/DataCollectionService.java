package com.sylato.fleksy.cloud.datacollection;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.crashlytics.android.Crashlytics;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.cloud.cognito.CognitoCredentialsManager;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.io.ByteArrayInputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Service for handling data collection binary stream record functionality using an SQLite DB.
 * This service is driven by the Android message passing mechanism using an Intent object as the
 * message container. All data is passed as extra field data in the Intent. The major actions are:
 *
 * ACTION_START_STREAM: Starts a stream of binary data. The stream in the database is IN_PROGRESS
 * ACTION_APPEND_DATA: Appends data to the current IN_PROGRESS binary stream.
 * ACTION_END_STREAM: Ends the binary stream. The stream in the database is marked as COMPLETE
 * ACTION_UPLOAD: Uploads completed streams to the s3 cloud service and clears all related data from sqlite db.
 */
public class DataCollectionService extends IntentService
{

	// action types
	@Retention(RetentionPolicy.SOURCE)
	public @interface ActionType { }
	/**
	 * The switch in onHandleIntent uses the literals 0 to 3, not these fields, so the values here
	 * and the cases must stay in step.
	 */
	private static int ACTION_START_STREAM = 0;
	private static int ACTION_APPEND_DATA = 1;
	private static int ACTION_END_STREAM = 2;
	private static int ACTION_UPLOAD = 3;

	// intent extra data values
	private static String EXTRA_STREAM_DATA = "com.sylato.fleksy.datacollection.intent.stream.key";
	private static String EXTRA_LANGUAGE = "com.sylato.fleksy.datacollection.intent.language.key";
	private static String EXTRA_ERROR = "com.sylato.fleksy.datacollection.intent.error.key";
	private static String EXTRA_END_TRIGGER = "com.sylato.fleksy.datacollection.intent.end.trigger.key";
	private static String EXTRA_SHA1 = "com.sylato.fleksy.datacollection.intent.sha1.key";

	/**
	 * Intents without this extra are ignored.
	 */
	private static final String EXTRA_ACTION = "com.sylato.fleksy.datacollection.intent.action.key";

	public DataCollectionService()
	{
		super("DataCollectionService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Crashlytics.log("DataCollectionService/onHandleIntent");

		if (intent != null && intent.hasExtra(EXTRA_ACTION))
		{
			// A missing or unknown action (-1 or anything above 3) matches no case and changes
			// nothing.
			int action = intent.getIntExtra(EXTRA_ACTION, -1);
			DataCollectionDbHelper dbHelper = null;
			SQLiteDatabase db = null;
			try
			{
				dbHelper = new DataCollectionDbHelper(this);
				db = dbHelper.getWritableDatabase();

				switch (action)
				{
					case 0: // start
					{
						// a new stream is only started after purging any incomplete previous stream.
						for (int streamId : DataCollectionUtil.getStreamIds(db, true))
						{
							DataCollectionUtil.deleteStream(db, streamId);
						}
						// The language column is NOT NULL, so starting without EXTRA_LANGUAGE
						// inserts no row, and later appends find no active stream.
						String language = intent.getStringExtra(EXTRA_LANGUAGE);

						ContentValues values = new ContentValues();
						values.put("language", language);

						String ver = DeviceUtils.getVersionName(this);
						// The version becomes the first segment of the S3 key on upload, so this
						// placeholder value is replaced.
						if (ver.equalsIgnoreCase("n/a"))
							ver = "not_available";
						values.put("version", ver);

						// The new row gets active = 1, created = now and null data from the column
						// defaults, which makes it the active stream.
						db.insert("streams", null, values);

						break;
					}
					case 1: // append data
					{
						// An append without the data extra does nothing.
						if (intent.hasExtra(EXTRA_STREAM_DATA))
						{
							DataCollectionUtil.appendData(db, intent.getByteArrayExtra(EXTRA_STREAM_DATA));
						}
						break;
					}
					case 2: // end stream
					{
						// When error is true the stream is deleted rather than marked complete.
						boolean error = intent.getBooleanExtra(EXTRA_ERROR, false);
						String sha1 = intent.getStringExtra(EXTRA_SHA1);
						// Throws when there is no active stream. Stale streams are then not purged
						// on this call.
						DataCollectionUtil.endStream(this, db, error, sha1);
						List<Integer> ids = DataCollectionUtil.getStaleStreamIds(db);
						for (int streamId : ids)
						{
							DataCollectionUtil.deleteStream(db, streamId);
						}
						break;
					}
					case 3: // upload
					{
						// Requires the opt-in, network access, and more than 5 completed streams,
						// i.e. at least 6.
						if (DataCollectionUtil.canUpload(this, db))
						{
							List<Integer> ids = DataCollectionUtil.getStreamIds(db, false);
							uploadDataToCloud(this, ids, db);
						}
						break;
					}
				}
			}
			catch (DataCollectionUtil.NoActiveStreamException e)
			{
				EventTracker.getInstance(this);
				EventTracker.logException(e);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (db != null)
					db.close();
				if (dbHelper != null)
					dbHelper.close();
			}
		}
	}

	/**
	 * Each stream is deleted once handled, whether it was uploaded or dropped by isUploadable. If
	 * putObject throws, the loop stops, and that stream and the later ones stay in the database
	 * for the next upload.
	 */
	private static void uploadDataToCloud(Context context, List<Integer> ids, SQLiteDatabase db)
	{
		Crashlytics.log("DataCollectionService/uploadDataToCloud");
		AmazonS3Client s3 = new AmazonS3Client(CognitoCredentialsManager.getInstance(context).getCredentials());
		s3.setEndpoint(context.getString(R.string.cloud_endpoint));

		for (int streamId : ids)
		{
			// upload data to s3 for the given stream
			ObjectMetadata metadata = new ObjectMetadata();
			DataCollectionUtil.StreamData s = DataCollectionUtil.readStream(db, streamId);
			byte[] data = s.getData();
			// discard all non-interesting/non-uploadable data
			if (DataCollectionUtil.isUploadable(data))
			{
				metadata.setContentLength(data.length);
				// use 256-bit AES server-side encryption
				metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
				// Key layout version/language/sha1, the same as buildStoragePath builds.
				StringBuilder path = new StringBuilder();
				path.append(s.getVersion() + "/");
				path.append(s.getLanguage() + "/");
				path.append(s.getSha1());
				s3.putObject("data.collection.raw", path.toString(), new ByteArrayInputStream(data), metadata);
			}
			DataCollectionUtil.deleteStream(db, streamId);
		}
	}

	/**
	 * Builds an intent that can be thrown with the relevant extra fields for the action type.
	 * @param context
	 * @param action The action type of this intent.
	 * @param extras Name-value pair arguments. The names for this argument can not come from somewhere else,
	 *               they must be defined in this class. The currently supported names for extras are:
	 *               EXTRA_LANGUAGE : current language for the current stream.
	 *               	Use only when ACTION_START_STREAM.
	 *               EXTRA_STREAM_DATA : binary stream data to be appended to the current stream.
	 *               	use only when ACTION_APPEND_DATA. The given data will be appended to the current data in the stream.
	 *               EXTRA_ERROR : was ACTION_END_STREAM called because of an error? may be true or false.
	 *               	use only when ACTION_END_STREAM.
	 *               EXTRA_END_TRIGGER : a description of what triggered the ACTION_END_STREAM.
	 *               	use only when ACTION_END_STREAM.
	 *               EXTRA_SHA1 : the SHA-1 of the current stream. Must not be null if ACTION_END_STREAM was called.
	 *               	Use only when ACTION_END_STREAM.
	 */
	public static void startAction(Context context, @ActionType int action, Bundle extras)
	{
		// Extras are added after the action, so a bundle holding the action key would replace it.
		Intent intent = new Intent(context, DataCollectionService.class);
		intent.putExtra(EXTRA_ACTION, action);

		if (extras != null)
			intent.putExtras(extras);

		context.startService(intent);
	}
}
