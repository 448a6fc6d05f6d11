package com.sylato.fleksy.cloud.download;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.crashlytics.android.Crashlytics;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.languages.LanguagePack;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class queries the whole languagepacks s3 bucket for available versions;
 * Then it sets the resulting LanguagePackIndex data structure on the LanguagePackManager.
 * Note that this full doInBackground is run on a thread.
 */
public final class UpdateAvailableLanguagePacksTask extends AsyncTask<Void, Void, Void>
{
	public interface UpdateListener
	{
		void onFinished();
	}

	private Context context;
	private LanguagePackManager settings;
	private LanguagePackIndex languageIndex;

	public UpdateAvailableLanguagePacksTask(Context context, LanguagePackManager settings)
	{
		this.context = context;
		this.settings = settings;
	}

	/**
	 * Runs on a worker thread. languageIndex was already created by onPreExecute on the UI thread.
	 */
	@Override
	protected Void doInBackground(Void... params)
	{
		Thread.currentThread().setName("UpdateAvailabeLanguagePacksTask");
		try
		{
			Crashlytics.log("Getting list of items in languagepacks bucket...");
			AmazonS3Client mS3Client = com.sylato.fleksy.cloud.download.LanguagePackManager.getInstance(context).getS3Client();
			if (mS3Client != null && DeviceUtils.checkNetworkConnected(false, context))
			{
				// only the packs of the current engine major version are listed
				String currentVersion = "4013.0".split("\\.")[0];
				ListObjectsRequest list = new ListObjectsRequest();
				list.withBucketName("languagepacks");
				list.setPrefix(currentVersion);
				// Listings come in pages. The marker from each page starts the next request, and
				// the loop ends when a listing is not truncated.
				do // do while loop we will keep listing through all to find all bucket objects
				{
					ObjectListing result = mS3Client.listObjects(list);
					for (S3ObjectSummary summary : result.getObjectSummaries())
					{
						// A key "4013/A/name" splits into 3 parts and "4013/name" into 2. Keys of
						// any other shape are skipped.
						List<String> ls = new ArrayList<String>(Arrays.asList(summary.getKey().split("/")));
						if (ls.size() == 3 && (ls.get(1).equals("A") || ls.get(1).equals("B")))
						{
							String languageVersion = ls.get(0);
							String languageFolder = ls.get(1);
							String languageName = ls.get(2);

							if (languageName != null && languageVersion != null && languageName.contains(".jet") && languageName.contains("resourceArchive"))
							{
								languageIndex.addFolder(languageName, languageVersion, languageFolder);
								// For a name present in both A and B, this runs once per folder.
								refreshLanguagePack(languageName, summary.getETag(), languageVersion);
							}
						}
						else if (ls.size() == 2)
						{
							String languageName = ls.get(1);
							String languageVersion = ls.get(0);
							if (languageName != null && languageVersion != null && languageName.contains(".jet") && languageName.contains("resourceArchive"))
							{
								languageIndex.addVersion(languageName, languageVersion);
								refreshLanguagePack(languageName, summary.getETag(), languageVersion);
							}
						}
					}
					list.setMarker(result.getNextMarker());
					if (result.isTruncated() == false)
					{
						break;
					}
				}
				while (true);

			}
			else
			{
				// With no client or no network the index stays empty, and an empty index is still
				// handed over in onPostExecute.
				FleksyUtils.showToast(context.getString(R.string.noInternet), context);
			}
		}
		catch (AmazonS3Exception e)
		{
			// S3 errors are logged and the partial index is dropped, so the manager keeps its current index
			EventTracker.getInstance(context);
			EventTracker.logException(e);
			languageIndex = null;
		}
		catch (Exception e)
		{
			// Other failures are logged. The entries listed before the failure are still passed
			// on.
			EventTracker.getInstance(context);
			EventTracker.logException(e);
		}

		return null;
	}

	@Override
	protected void onPreExecute()
	{
		// Each run starts from a new, empty index, so packs that are no longer listed drop out.
		languageIndex = new LanguagePackIndex();
	}

	@Override
	protected void onPostExecute(Void v)
	{
		// Runs on the UI thread after doInBackground returns. When an S3 error dropped the index,
		// the manager keeps its current one and only its listeners are told the check ended.
		if (languageIndex != null)
		{
			notifyListener();
		}
		else
		{
			settings.notifyListeners();
		}
	}

	private void notifyListener()
	{
		settings.setCloudIndex(languageIndex);
	}

	/**
	 * Only packs already known to the manager are touched. The version is raised only when the
	 * remote ETag equals the MD5 of the local copy and newVersion is newer than the current one.
	 */
	private void refreshLanguagePack(String languageName, String eTag, String newVersion)
	{
		LanguagePack existingLanguagePack = settings.findByName(languageName);
		if (existingLanguagePack == null)
			return;

		String storageFileEtag = "";
		String etag = eTag;
		// When ensurePack returns true, the MD5 is taken from the asset; otherwise it is taken
		// from the file in the resources directory.
		if(settings.ensurePack(existingLanguagePack.getLanguageCode()))
		{
			storageFileEtag = DeviceUtils.getAssetMd5(languageName, context);
		}
		else
		{
			storageFileEtag = DeviceUtils.getFileMd5(settings.getResourcesDir() + languageName);
		}

		if (!etag.equals(storageFileEtag))
		{
			return;
		}

		if (LanguagePackManager.isNewerVersion(existingLanguagePack.getCurrentVersion(), newVersion))
		{
			settings.updateVersion(languageName, newVersion);
		}
	}

}
