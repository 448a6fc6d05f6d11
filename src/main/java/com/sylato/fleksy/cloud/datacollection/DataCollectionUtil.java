package com.sylato.fleksy.cloud.datacollection;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Class which deals with persisting and retrieving information to/from this local SQLite DB.
 */
public final class DataCollectionUtil
{

	/*
	 * This value tells us if there is no current stream id.
	 */
	private static final int NO_STREAM_ID = -1;

	// minimum number of completed streams required before uploading.
	private static final int MIN_STREAMS_FOR_UPLOAD = 5;

	private static String BUCKET_NAME = "data.collection.raw";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long ONE_DAY_MILLIS = 86400000l;

	public final static class NoActiveStreamException extends Exception
	{
		public NoActiveStreamException(String msg)
		{
			super(msg);
		}
	}

	/**
	 * data is null for a stream that never had anything appended, because of the BLOB default.
	 */
	public final static class StreamData
	{
		private byte[] data;
		private String language;
		private String sha1;
		private String version;

		public StreamData(byte[] data, String language, String sha1, String version)
		{
			this.data = data;
			this.language = language;
			this.sha1 = sha1;
			this.version = version;
		}

		public final byte[] getData()
		{
			return data;
		}

		public final String getLanguage()
		{
			return language;
		}

		public final String getSha1()
		{
			return sha1;
		}

		public final String getVersion()
		{
			return version;
		}
	}

	/**
	 * Same insert as the start action in DataCollectionService, including the version placeholder
	 * replacement.
	 */
	public static void insertStream(Context context, SQLiteDatabase db, String language)
	{
		ContentValues values = new ContentValues();
		values.put("language", language);

		String ver = DeviceUtils.getVersionName(context);
		if (ver.equalsIgnoreCase("n/a"))
			ver = "not_available";
		values.put("version", ver);

		db.insert("streams", null, values);
	}

	/**
	 * Writes (appends) the given binary data at the end of the database's current stream.
	 * If there is no active stream, nothing is written.
	 * @param db
	 * @param data
	 * @throws IOException
	 */
	public static void appendData(SQLiteDatabase db, byte[] data) throws IOException
	{
		int streamId = getActiveStreamId(db);
		if (streamId != NO_STREAM_ID)
		{
			// stream exists
			appendDataToStream(db, streamId, data);
		}
	}

	/**
	 * Ends the current stream.
	 * If there is a current stream: It will be marked as completed with the given sha1,
	 * 		or it will be deleted from the data base if an error was indicated.
	 * @param db
	 * @param discard if true, the stream will be discarded.
	 * @param sha1 the sha1 of the completed stream.
	 */
	public static void endStream(Context context, SQLiteDatabase db, boolean discard, String sha1) throws NoActiveStreamException
	{
		// end current active stream
		int streamId = getActiveStreamId(db);
		if (streamId == NO_STREAM_ID)
		{
			throw new NoActiveStreamException("No active stream found.Was ending active stream.");
		}
		if (discard)
		{
			deleteStream(db, streamId);
		}
		else
		{
			closeStream(db, streamId, sha1);
		}
		// Recorded for both a discarded and a completed stream, so the rotation timer resets
		// either way.
		recordStreamEnd(context);
	}

	/**
	 * Gets information about a stream.
	 * @param db
	 * @param streamId the id of the stream whose information we want to get.
	 * @return
	 */
	public static StreamData readStream(SQLiteDatabase db, int streamId)
	{
		StreamData ret = null;
		Cursor streamCursor = null;
		try
		{
			streamCursor = db.query("streams", new String[]
					{
						"data"
							, "language"
							, "sha1"
							, "version"
					}, "stream_id = ?", new String[]
					{
						String.valueOf(streamId)
					}, null, null, null);
			streamCursor.moveToFirst();
			ret = new StreamData(streamCursor.getBlob(0), streamCursor.getString(1)
					, streamCursor.getString(2) , streamCursor.getString(3));
		}
		finally
		{
			// The cursor is closed even when reading the row throws.
			if (streamCursor != null)
			{
				streamCursor.close();
			}
		}
		return ret;
	}

	/**
	 * Gets the complete or incomplete stream ids in descending order by date of creation.
	 * @param db
	 * @param active whether we want ACTIVE streams (true) or COMPLETED streams (false)
	 * @return a List containg the stream ids that match the given search criteria.
	 */
	public static List<Integer> getStreamIds(SQLiteDatabase db, boolean active)
	{
		List<Integer> ret = new ArrayList<Integer>();
		Cursor c = null;
		try
		{
			// Newest first by created. created has one-second resolution, so streams created in
			// the same second have no fixed order.
			c = queryStreams(db, active, false);
			while (c.moveToNext())
			{
				ret.add(c.getInt(0));
			}
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return ret;
	}

	/**
	 * Deletes a specific stream.
	 * @param db
	 * @param streamId the id of the stream to delete.
	 */
	public static void deleteStream(SQLiteDatabase db, int streamId)
	{
		db.delete("streams", "stream_id = ?", new String[]
				{
					String.valueOf(streamId)
				});
	}

	/**
	 * Gets the list of ids of stale streams, i.e. completed streams which were created
	 * more than 2 weeks ago.
	 * @param db
	 * @return a list of stale streams ids.
	 * 		If there are no completed stale streams, then an empty list is returned.
	 */
	public static List<Integer> getStaleStreamIds(SQLiteDatabase db)
	{
		// Local time in "yyyy-MM-dd HH:mm:ss" matches datetime(created, 'localtime'), so the text
		// comparison orders correctly.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();

		// desired date "weeks earlier"
		cal.add(Calendar.WEEK_OF_YEAR, -2);

		List<Integer> ret = new ArrayList<Integer>();

		Cursor staleStreamCursor = null;
		try
		{
			String selectedColumns[] =
					{
						"stream_id"
					};

			// Only completed streams (active = 0) can be stale. An active stream is never purged
			// here, however old.
			staleStreamCursor = db.query("streams", selectedColumns
					, "datetime(created, 'localtime') < ? AND active = 0", new String[]
					{
						formatter.format(cal.getTime())}, null, null, null);
			while (staleStreamCursor.moveToNext())
			{
				ret.add(staleStreamCursor.getInt(0));
			}
		}
		finally
		{
			if (staleStreamCursor != null)
				staleStreamCursor.close();
		}
		return ret;
	}

	/**
	 * Read-modify-write: the whole blob is read and written back on each append, so the cost grows
	 * with the stream size. Null data leaves the stored bytes unchanged.
	 */
	private static void appendDataToStream(SQLiteDatabase db, int streamId, byte[] data) throws IOException
	{
		ByteArrayOutputStream wrBuffer = new ByteArrayOutputStream();
		byte[] currentData = readStream(db, streamId).getData();
		if (currentData != null)
		{
			wrBuffer.write(currentData);
		}
		if (data != null)
			wrBuffer.write(data);
		ContentValues values = new ContentValues();
		values.put("data", wrBuffer.toByteArray());
		db.update("streams", values, "stream_id = ?", new String[]{String.valueOf(streamId)});
	}

	private static Cursor queryStreams(SQLiteDatabase db, boolean active, boolean justLast)
	{
		// "1" and "0" match the INTEGER column through SQLite type affinity.
		String activePredicate = "active = ?";
		String args[] = new String[]
				{
					(active ? "1" : "0")
				};
		// the limit is appended to the sort order
		String sortOrderLast = "created DESC " + (justLast ? " LIMIT 1" : "");
		// With justLast the sort order becomes "created DESC  LIMIT 1", because the query builder
		// places the order string as-is.
		return db.query("streams", new String[]
				{
					"stream_id"
				}, activePredicate, args, null, null, sortOrderLast);
	}

	/**
	 * Gets the ID of the current data stream.
	 * The ID is defined as the ID of the most recently created stream which is marked as active (ACTIVE=1)
	 * Only one stream should be marked as active, but to be more tolerant, we use the stream most recently
	 * created in case of there are multiple active streams.
	 * @param db
	 * @return the ID of the latest active data stream or -1 if there is none.
	 */
	private static int getActiveStreamId(SQLiteDatabase db)
	{
		int ret = NO_STREAM_ID;
		Cursor c = null;
		try
		{
			c = queryStreams(db, true, true);
			// LIMIT 1 caps the count at 1, so this is 0 when no stream is active.
			if (c.getCount() == 1)
			{
				c.moveToFirst();
				ret = c.getInt(0);
			}
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return ret;
	}

	private static void closeStream(SQLiteDatabase db, int streamId, String sha1)
	{
		ContentValues values = new ContentValues();
		// Stored as text "0", which INTEGER affinity turns into 0, so queries with active = 0 find
		// the row.
		values.put("active", "0");
		values.put("sha1", sha1);
		db.update("streams", values , "stream_id = ?", new String[]{String.valueOf(streamId)});
	}

	/**
	 * Gets whether or not the user has agreed to enable data collection.
	 * @param context
	 * @return true if the user has agreed to participate in data collection, false otherwise.
	 */
	private static boolean isDataCollectionEnabled(Context context) {
		// Defaults to false: collection stays off until the user opts in.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.dataCollect_key), false);
	}

	public static void setDataCollectionEnabled(Context context, boolean enable)
	{
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean(context.getString(R.string.dataCollect_key), enable)
				.commit();
	}

	/**
	 * Gets whether the current stream should have rotation because it has been more than 24
	 * hours since the last time it was rotated.
	 * By default, 0 is set on that value, so if it doesn't exist, it will tell the current stream needs rotation.
	 * @param context
	 * @return true if the current stream needs rotation, false otherwise.
	 */
	public static boolean isStreamRotationDue(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long lastEndStamp = prefs.getLong(context.getString(R.string.data_collection_last_end_stream_timestamp), 0);
		// With no stored stamp (0) rotation is always due. E.g. a last end 25 h ago gives
		// 90,000,000 ms > 86,400,000, so it is due. A clock set back gives a negative difference
		// and it is not due.
		return (System.currentTimeMillis() - lastEndStamp) > ONE_DAY_MILLIS;
	}

	private static void recordStreamEnd(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit()
				.putLong(context.getString(R.string.data_collection_last_end_stream_timestamp), System.currentTimeMillis())
				.commit();
	}

	/**
	 * Builds the S3 object key (version/language/sha1) under which a stream is stored.
	 */
	public static String buildStoragePath(StreamData d)
	{
		StringBuilder ret = new StringBuilder();
		ret.append(d.getVersion() + "/");
		ret.append(d.getLanguage() + "/");
		ret.append(d.getSha1());
		return ret.toString();
	}

	/**
	 * More than MIN_STREAMS_FOR_UPLOAD completed streams means at least 6.
	 */
	public static boolean canUpload(Context context, SQLiteDatabase db)
	{
		if (!isDataCollectionEnabled(context)
			// internet is available
				|| !DeviceUtils.isNetworkAvailable(true, context, true))
			return false;
		// count of all completed streams has reached the limit.
		Cursor c = queryStreams(db, false, false);
		try
		{
			return c.getCount() > MIN_STREAMS_FOR_UPLOAD;
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * Integer division: 716,799 bytes gives 699 and passes; 716,800 gives 700 and is rejected. 16
	 * bytes or fewer is also rejected.
	 */
	public static boolean isUploadable(byte[] data)
	{
		return data != null
				// more than 16 bytes of data
				&& data.length > 16
				// less than 700 KB of data
				&& (data.length/1024) < 700 ;
	}


	/**
	 * Builds a string with the current device's characteristics (e.g. reference density, screen size).
	 *
	 * @param context
	 * @param fleksy
	 * @param lang
	 * @return
	 */
	public static String buildDiagnostics(Context context, FleksyAPI fleksy, String lang)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("Device", Build.DEVICE);
			json.put("Model", Build.MODEL);
			json.put("Product", Build.PRODUCT);
			json.put("Manufacturer", Build.MANUFACTURER);

			json.put("API Level", Build.VERSION.SDK_INT);
			json.put("Release", Build.VERSION.RELEASE);

			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			json.put("Density", dm.density);
			json.put("FLVars.dpi", dm.densityDpi);
			json.put("Width", dm.widthPixels);
			json.put("Height", dm.heightPixels);
			json.put("Fleksy", fleksy.getBuildTag());
			json.put("DeviceLocale", context.getResources().getConfiguration().locale.toString());
			json.put("LanguageCode", lang);
			json.put("ApplicationName", DeviceUtils.getVersionName(context));
			json.put("ApplicationVersionCode", DeviceUtils.getVersionCode(context));

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The layout preference is stored per language under kb_layout + lang. It is "" when
			// unset.
			String kbLayout = prefs.getString(context.getString(R.string.kb_layout) + lang, "");
			json.put("KeyboardName", kbLayout);

			json.put("TutorialProgress", EventTracker.getInstance(context).getTutorialProgressName());
		}
		catch (Exception e)
		{
			// diagnostics are best effort; whatever was collected is returned
		}
		return json.toString();
	}
}
