/*
 * Tracks which keyboard language archives are on the device, which newer versions the cloud
 * offers, and which bundled assets the user has disabled. Each of these lives in its own private
 * SharedPreferences file, keyed by archive file name with a version string as the value. A
 * process-wide singleton builds itself once: it reads the bundled index, drops downloaded packs
 * whose versions no longer fit the bundled base version, registers the bundled archives and adds
 * placeholder future languages. The cloud update task hands back an index through setCloudIndex,
 * which refreshes the available versions and wakes registered listeners; collectPacks then merges
 * the stores into LanguagePack lists. A nested cache tracks highlight archives in the same way.
 */
package com.sylato.fleksy.settings.languages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.api.ResourceArchives;
import com.sylato.fleksy.cloud.download.LanguagePackIndex;
import com.sylato.fleksy.cloud.download.UpdateAvailableLanguagePacksTask;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.LanguagesActivity;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.LocaleUtils;
import com.sylato.fleksy.utils.notifications.NotificationHelper;
import com.sylato.fleksy.utils.notifications.NotificationIntents;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class LanguagePackManager {
    /**
     * Created lazily by getInstance; it stays null until the first call, and getExistingInstance
     * returns it as it is.
     */
    private static LanguagePackManager instance;
    /**
     * The version stored under this name in packsOnDevice is what checkMajorVersion compares with
     * BASE_VERSION to decide whether every pack must go.
     */
    private static final String DEFAULT_ARCHIVE_NAME = "resourceArchive-en-US.jet";
    /**
     * Version given to bundled archives, disabled assets and the seeded en-US highlights;
     * checkMajorVersion takes 4013.0 / 1000 = 4 as its major part, while isCurrentMajor compares
     * the text before the dot, 4013.
     */
    private static String BASE_VERSION = "4013.0";

    /**
     * Display toggles read from the default preferences in init and reloadPreferences; being
     * static, they are shared by every user of the class.
     */
    public static boolean showVersions = false;
    public static boolean showLangCodes = false;

    private Context context;
    /**
     * Archive file name to installed version string; setVersion only stages changes on
     * packsOnDeviceEditor, so a commit on that same editor must follow.
     */
    private SharedPreferences packsOnDevice;
    private SharedPreferences.Editor packsOnDeviceEditor;
    /**
     * Archive file name to the highest version of the current major that the last cloud index
     * offered.
     */
    private SharedPreferences availablePacks;
    private SharedPreferences.Editor availablePacksEditor;

    /**
     * Names of bundled archives the user turned off, each mapped to BASE_VERSION.
     */
    private SharedPreferences disabledAssets;
    /**
     * Names of deleted downloaded files with empty values; finishDownload removes a name again and
     * cancels the update notice once none remain.
     */
    private SharedPreferences deletedPacks;

    private String resourcesDir;
    private UpdateAvailableLanguagePacksTask downloadTask;
    /**
     * Last index from the cloud; null until setCloudIndex runs and again after deleteAllPacks, and
     * while null canUpdate and hasCloudLanguages report false.
     */
    private LanguagePackIndex cloudIndex;
    private Set<UpdateAvailableLanguagePacksTask.UpdateListener> listeners;
    /**
     * Lines of the bundled encrypted index; isSupported, registerBundledArchives and
     * collectVersions look archive names up here.
     */
    private List<String> indexEntries;

	private HighlightsCache highlightsCache;

	private String mark;

    /**
     * Placeholder packs for future languages with version -1.0, filled once by loadFutureLanguages
     * and sorted by native name.
     */
    private List<LanguagePack> languagePacks = new ArrayList<>();

    /**
     * Locking on the class makes concurrent first calls build a single instance; the context
     * passed on any later call is ignored.
     */
    public static LanguagePackManager getInstance(Context context) {
        synchronized (LanguagePackManager.class) {
            if (instance == null) {
                instance = new LanguagePackManager(context);
            }

            return instance;
        }
    }

    public static LanguagePackManager getExistingInstance() {
        return instance;
    }

	/**
	 * Same test as isArchiveName, used to list downloaded archives in the resources directory.
	 */
	private FilenameFilter archiveFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".jet") && name.contains("resourceArchive");
		}
	};

	private LanguagePackManager(Context context) {
		init(context);
	}

	private void init(Context context) {
		// Keeping the application context means the long-lived singleton holds no Activity.
		this.context = context.getApplicationContext();
		this.highlightsCache = new HighlightsCache(this.context);

		mark = "R";

		// The current static value is the default, so an absent preference leaves the toggle
		// unchanged.
		showVersions = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.showVersions_key), showVersions);
		showLangCodes = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.showLangCodes_key), showLangCodes);
		resourcesDir = this.context.getFilesDir().toString() + "/Resources/";
		packsOnDevice = this.context.getSharedPreferences("languagePacksOnDevice", Context.MODE_PRIVATE);
		packsOnDeviceEditor = packsOnDevice.edit();
		availablePacks = this.context.getSharedPreferences("availableLanguagePacks", Context.MODE_PRIVATE);
		availablePacksEditor = availablePacks.edit();
		disabledAssets = this.context.getSharedPreferences("disabledAssetsLanguagePacks", Context.MODE_PRIVATE);

		// deletedPacks must exist before checkMajorVersion, which records the names of deleted
		// files in it.
		deletedPacks = this.context.getSharedPreferences("deletedLanguagePacks", Context.MODE_PRIVATE);
		// The index has to be loaded before checkMajorVersion, because deleteAllPacks re-registers
		// bundled archives from it and skips that step while indexEntries is null. Splitting on
		// \r?\n accepts both line-ending styles.
		String indexFileString = FleksyUtils.readAssetOrFile(this.context, "encrypted/encrypted.index");
		indexEntries = Arrays.asList(indexFileString.split("\\r?\\n"));
		listeners = Collections.synchronizedSet(new HashSet<UpdateAvailableLanguagePacksTask.UpdateListener>());


		// Runs before registration so that, after a major change has cleared the stores, bundled
		// archives are registered afresh at BASE_VERSION.
		checkMajorVersion();

		registerBundledArchives();
        loadFutureLanguages();
        // registerBundledArchives and loadFutureLanguages leave writes staged on
        // packsOnDeviceEditor; this commit persists them.
        packsOnDeviceEditor.commit();

	}

	//*****************************************************************************************
	// AUXILIARY FUNCTIONS
	//*****************************************************************************************

	public final String getMark() {
		return mark;
	}

	public final void setMark(String mark) {
		this.mark = mark;
	}

	public final boolean markAssetDisabled(String assetName) {
		// The stored BASE_VERSION is what collectPacks later shows as both the current and the
		// latest version of a disabled pack.
		return disabledAssets.edit().putString(assetName, BASE_VERSION).commit();
	}

	public final boolean reenableAsset(String assetName) {
		// Forced so the entry returns to BASE_VERSION even when a higher version was recorded; the
		// commit persists that staged write before the disabled mark is dropped.
		setVersion(assetName, BASE_VERSION, true);
		packsOnDeviceEditor.commit();
		return disabledAssets.edit().remove(assetName).commit();
	}

    private static boolean isArchiveName(String fileName) {
        return fileName != null && fileName.contains("resourceArchive") && fileName.endsWith(".jet");
    }

	/**
	 * Adds each archive named in the bundled index at BASE_VERSION unless the user disabled it.
	 * The write is not forced, so an entry already at a higher version, such as 4015.0, is kept.
	 */
	private void registerBundledArchives() {
		if (context != null && indexEntries != null) {
			for (String archiveName : indexEntries) {
                if (isArchiveName(archiveName) && !disabledAssets.contains(archiveName)) {
                    setVersion(archiveName, BASE_VERSION, false);
                }
			}
		}
	}

    /**
     * True only for exactly one installed archive with this language code; zero matches or more
     * than one give false.
     */
    public final boolean isInstalled(String language) {
        int count = countMatches(language);
        return count == 1;
    }

	private int countMatches(String language) {
		return countVersionMatches(language);
	}

	/**
	 * The requested language and each installed archive's code both pass through
	 * LocaleUtils.getLanguageCode before comparing. Counting stops at 2, since callers only need
	 * to tell one match from several.
	 */
	private int countVersionMatches(String language) {

		int result = 0;
		String langCode = LocaleUtils.getLanguageCode(language);
		if (langCode != null) {
			for (String packName : packsOnDevice.getAll().keySet()) {
				String packLang = ResourceArchives.extractLanguageCode(packName);
				boolean matches = packLang != null && langCode.equals(LocaleUtils.getLanguageCode(packLang));
				if (matches) {
					result++;
					if (result > 1) {
						return result;
					}
				}
			}
		}
		return result;
	}

	public final boolean isDisabled(String assetName) {
		// The disabled mark only counts while no installed entry exists under the same name; an
		// installed entry overrides it.
		return disabledAssets.contains(assetName) && !packsOnDevice.contains(assetName);
	}

	public final boolean isSupported(String language) {
		// en-US is always supported; any other language needs its archive name in the bundled
		// index, and a name that cannot be built gives false.
		if (language.equals("en-US")) {
			return true;
		}
		String archiveName = null;
		try {
			archiveName = ResourceArchives.buildArchiveName(language);
		} catch (Exception ex) {
		}

		boolean supported = archiveName != null && indexEntries != null && !indexEntries.isEmpty() && indexEntries.contains(archiveName);
		return supported;
	}

    private void loadFutureLanguages(){
        // Codes whose archive name cannot be built are skipped; the rest become placeholders that
        // collectPacks adds only for getAllPacks.
        for(String langCode : FLVars.futureLanguages){
            try {
                String name = ResourceArchives.buildArchiveName(langCode);
                languagePacks.add(new LanguagePack(name, "-1.0", "-1.0"));
            } catch(Exception exception){
				new StringBuilder("Problem adding future language: ").append(exception.getMessage());
            }
        }

        Collections.sort(languagePacks, new LanguageComparator());
    }

	public final int getInstalledCount() {
		// Bundled archives registered at BASE_VERSION are entries too, so they are counted here.
		return packsOnDevice == null ? 0 : packsOnDevice.getAll().size();
	}

	public final boolean hasMultipleInstalled() {
		return packsOnDevice.getAll().size() > 1;
	}

	public final void addListener(final UpdateAvailableLanguagePacksTask.UpdateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public final void removeListener(final UpdateAvailableLanguagePacksTask.UpdateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * The stored en-US version (BASE_VERSION when none) is cut to a major number and compared with
	 * BASE_VERSION's. Example: stored 5002.0 gives 5 against 4, so all packs are deleted. With
	 * equal majors, each installed pack whose integer part exceeds 4013, such as 4020.0, loses its
	 * file and entry, the language returns to en-US and the user is notified.
	 */
	public final void checkMajorVersion() {
		packsOnDevice = context.getSharedPreferences("languagePacksOnDevice", Context.MODE_PRIVATE);
		packsOnDeviceEditor = packsOnDevice.edit();

		availablePacksEditor = context.getSharedPreferences("availableLanguagePacks", Context.MODE_PRIVATE).edit();

		resourcesDir = context.getFilesDir().toString() + "/Resources/";


		String currBCVStr = packsOnDevice.getString(DEFAULT_ARCHIVE_NAME, BASE_VERSION);
		// Dividing by 1000 and truncating gives the major version part.
		int currBCV = (int)(Float.valueOf(currBCVStr) / 1000);
		float origVal = Float.valueOf(BASE_VERSION);
		int origBCV = (int)(origVal / 1000);

		new StringBuilder("checkForMajorVersionCompatability(). CurrBCV: ").append(currBCV).append(" OrigBCV: ").append(origBCV);


		// A difference in either direction counts as incompatible.
		if (Math.abs(currBCV - origBCV) > 0) {
			if(deleteAllPacks())
				notifyUser(context.getString(R.string.app_update_notification_title), context.getString(R.string.app_update_notification_text));
		} else {
			int origBaseVal = (int)origVal;
			boolean shouldReset = false;

			for (LanguagePack pack : getInstalled()) {

				// Only the integer part is compared, so 4013.7 is kept while 4014.0 is removed.
				float minorVersion = Float.valueOf(pack.getCurrentVersion());
				int oldMinVersion = (int)minorVersion;

				new StringBuilder().append(pack).append(" Base: ").append(origBaseVal).append(" Current: ").append(oldMinVersion);
				if (origBaseVal < oldMinVersion) {
					File f = new File(resourcesDir + pack.getFileName());
					if (f.exists() && f.isFile()) {
						new StringBuilder("Deleting file: ").append(f.getName());
						f.delete();
						// Recording the name lets getDeletedLanguages report the pack and lets
						// finishDownload cancel the notice once it is downloaded again.
						deletedPacks.edit().putString(f.getName(), "").commit();
					}
					removeInstalled(pack.getFileName());
					shouldReset = true;
				}
			}

			if (shouldReset) {
				resetLanguageToDefault();
				notifyUser(context.getString(R.string.app_update_notification_title), context.getString(R.string.app_update_notification_text));

			}
		}
	}

    private void resetLanguageToDefault(){
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString(context.getString(R.string.languageCode_key), "en-US").commit();
    }

	/**
	 * Deletes the file under resourcesDir, drops its installed entry and always sets the language
	 * back to en-US, even if no file existed.
	 */
	public final void deleteLanguage(String fileName) {
		File f = new File(resourcesDir + fileName);
		f.delete();
		if (packsOnDevice.contains(fileName)) {
			packsOnDeviceEditor.remove(fileName).commit();
		}

		resetLanguageToDefault();
	}

	/**
	 * Clears both version stores, deletes every file in the resources directory and logs each name
	 * in deletedPacks, then re-registers the archives from the bundled index and notifies
	 * listeners. Returns true only if some file was found there, which is what makes
	 * checkMajorVersion notify the user; a missing context or directory also gives false.
	 */
	private boolean deleteAllPacks() {
		if (context != null && resourcesDir != null) {
			resetLanguageToDefault();

			availablePacksEditor.clear().commit();
			packsOnDeviceEditor.clear().commit();
			File rDir = new File(resourcesDir);

			boolean found = false;
			if (rDir.exists() && rDir.isDirectory()) {
				for (File f : rDir.listFiles()) {
					new StringBuilder("Deleting file: ").append(f.getName());
					f.delete();
					deletedPacks.edit().putString(f.getName(), "").commit();
					found = true;
				}
			}
			cloudIndex = null;
			registerBundledArchives();
			packsOnDeviceEditor.commit();

			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.languageCode_key), "en-US").commit();
			notifyListeners();
			return found;
		}
		return false;
	}

	public final List<String> getDeletedLanguages() {
		return new ArrayList<>(deletedPacks.getAll().keySet());
	}

    //*****************************************************************************************
	// PACKS INFO
	//*****************************************************************************************

    public final boolean removeInstalled(String fileName) {
        // Gives false when no entry exists for the name as well as when the commit fails.
        if (packsOnDevice.contains(fileName)) {
            return packsOnDevice.edit().remove(fileName).commit();
        }
        return false;
    }

    private boolean removeByName(String language) {
        boolean removed = false;

        try {
            removed = removeInstalled(ResourceArchives.buildArchiveName(language));
        } catch (Exception ex) {
        }
        return removed;
    }

    /**
     * With a downloaded file present, the pack passes only if the bundled encrypted asset exists
     * and the recorded version is not above BASE_VERSION: 4010.0 passes, 4020.0 fails. Without a
     * downloaded file the result is always true, but a language lacking a bundled asset is first
     * reset to en-US and its installed entry dropped.
     */
    private boolean checkPack(String language) {
        String path = resourcesDir;
        String localResourceFileName = "";
        try {
            localResourceFileName = ResourceArchives.buildArchiveName(language);
            path = path + localResourceFileName;
        } catch (Exception ex) {
        }

        File rawResFile = new File(path);
        // A missing entry defaults to BASE_VERSION, which passes the version check.
        String version = packsOnDevice.getString(localResourceFileName, BASE_VERSION);

        boolean result = true;
        if (rawResFile.exists() && rawResFile.isFile()) {
            result = checkAsset(language, true) && isNewerOrSameVersion(version, BASE_VERSION);
        } else {
            boolean asset = checkAsset(language, true);

            if (!asset) {
                resetLanguageToDefault();
                removeByName(language);
            }

            result = true;
        }
        return result;
    }

    /**
     * @param language preferred locale code (en-US)
     * @return for supported languages, the result of checking the pack; otherwise true when no downloaded pack exists, in which case the language is reset to English (US).
     */
    public final boolean ensurePack(String language) {
        boolean result = false;
        if (isSupported(language)) {
            result = checkPack(language);
        } else {
            // check for a downloaded copy of the pack
            boolean asset = checkAsset(language, false);

            if (!asset) {
                removeByName(language);
                resetLanguageToDefault();
            }
            result = !asset;
        }

        return result;
    }

    public final boolean hasEncryptedAsset(String language) {
        return checkAsset(language, true);
    }

    public final boolean hasLocalAsset(String language) {
        return checkAsset(language, false);
    }

	/**
	 * With encrypted set, looks for the archive among the bundled assets under encrypted/, where
	 * openFd throwing for an absent asset yields false. Otherwise tests whether a downloaded file
	 * of that name exists in resourcesDir.
	 */
	private boolean checkAsset(String language, boolean encrypted) {
		boolean result = false;
        if (encrypted) {
            AssetManager am = context.getAssets();

            AssetFileDescriptor aFd = null;
			try {
				aFd = am.openFd("encrypted/" + ResourceArchives.buildArchiveName(language));
				result = aFd.getFileDescriptor().valid();
			} catch (IOException ex) {
			} catch (Exception ex) {
			} finally {
				if (aFd != null) {
					try {
						aFd.close();
					} catch (IOException e) {
					}
				}
			}
        } else {
			String path = resourcesDir; try {
				path = path + ResourceArchives.buildArchiveName(language);
			} catch (Exception ex) {
				new StringBuilder("Error getting jet file name: ").append(ex.getMessage());
			} finally {
				File file = new File(path);
				result = file.exists();
				path = resourcesDir;
			}
        }

		return result;
	}

	//*****************************************************************************************
	// FILE ACCESS
	//*****************************************************************************************

	public final String getResourcesDir() {
		return resourcesDir;
	}

    /**
     * Forces the version write, so a reinstall at a lower version still replaces the entry. The
     * name then leaves deletedPacks, and once that store is empty the notice posted by notifyUser,
     * which uses the same id, is cancelled.
     */
    public final boolean finishDownload(String fileName, String version) {
		boolean result = setVersion(fileName, version, true);

        if (deletedPacks.edit().remove(fileName).commit() && deletedPacks.getAll().isEmpty()) {
            NotificationHelper.cancelNotification(context, 546347);
        }
        // Persists the write that setVersion only staged.
        packsOnDeviceEditor.commit();
        return result;
    }

    /**
     * Only changes a version already recorded; unknown names are ignored.
     */
    public final void updateVersion(String fileName, String version) {

        if (packsOnDevice.contains(fileName)) {
            SharedPreferences.Editor editor = packsOnDeviceEditor;
            editor.putString(fileName, version).commit();
            new StringBuilder("Updated language pack version for ").append(fileName).append(" to: ").append(version);
        }
    }

    /**
     * Stages without committing. A new name is always written; an existing one only when the new
     * version is higher or force is set. Example: stored 4013.0, offered 4012.0, not forced,
     * returns false and stages nothing.
     */
    private boolean setVersion(String fileName, String version, boolean force) {

        boolean result = true;
        if (packsOnDevice.contains(fileName)) {
            String currentVersion = packsOnDevice.getString(fileName, BASE_VERSION);
            if (!isNewerVersion(currentVersion, version) && !force) {
                result = false;
            } else {
                packsOnDeviceEditor.putString(fileName, version);
            }
        } else {
            packsOnDeviceEditor.putString(fileName, version);
        }

        return result;
    }

	/**
	 * This keeps the highest version seen per file. Each write is applied at once, so a later
	 * version of the same file is compared against it.
	 */
	private synchronized void storeAvailableVersion(String fileName, String version) {
		if (availablePacks.contains(fileName)) {
			String currentVersion = availablePacks.getString(fileName, BASE_VERSION);
			if (isNewerVersion(currentVersion, version)) {
				availablePacksEditor.putString(fileName, version).apply();
			}
		} else {
			availablePacksEditor.putString(fileName, version).apply();
		}
	}

	public final void checkForUpdates() {
		// A new task starts only when none exists or the last one has finished, so overlapping
		// requests share one running task; the timestamp is written either way.
		if (downloadTask == null || downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
			downloadTask = new UpdateAvailableLanguagePacksTask(context, this);
			downloadTask.execute();
		}

		// Remember when the last check happened
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(context.getString(R.string.lastLangUpdateCheck_key), System.currentTimeMillis()).commit();
	}

	/**
	 * @param language locale code of the language pack to download.
	 */
	public final void  downloadForLocale(final String language) {
		if (DeviceUtils.isNetworkAvailable(true, context, false)) {
			final LanguagePackManager manager = this;
			this.addListener(new UpdateAvailableLanguagePacksTask.UpdateListener() {
				@Override
				public void onFinished() {
					LanguagePack pack = null;
					for (LanguagePack p : getDownloadable()) {
						if (p.getLanguageCode().equals(language)) {
							if (p.isNewVersionAvailable()) {
								pack = p;
								break;
							}
						}
					}
					// Download the matching pack, if any
					if (pack != null) {
                        new StringBuilder("Downloading locale based language pack: ").append(pack.getLanguageCode());
						com.sylato.fleksy.cloud.download.LanguagePackManager.getInstance(manager.context).downloadLanguage(pack.getLanguageCode(), pack.getLatestVersion());
					}
					removeListener(this);
				}
			});

			checkForUpdates();
		}
	}

	private boolean removeInstalledPack(String packName) {
		boolean removed = false;
		if (packsOnDevice.contains(packName)) {
			removed = packsOnDeviceEditor.remove(packName).commit();
		}
		return removed;
	}

	//*****************************************************************************************
	// VERSION CHECKERS
	//*****************************************************************************************

	//returns true if newVersion is newer than currentVersion
	public static boolean isNewerVersion(String currentVersion, String newVersion) {
		// Parses both strings as floats, so 4013.10 reads as 4013.1 and counts as older than
		// 4013.9; text that is not a number throws NumberFormatException.
		float currentVersionNumber = Float.valueOf(currentVersion);
		float newVersionNumber = Float.valueOf(newVersion);
        return newVersionNumber > currentVersionNumber;

}

	/**
	 * True when newVersion is at least currentVersion.
	 */
	private static boolean isNewerOrSameVersion(String currentVersion, String newVersion) {
		return isNewerVersion(currentVersion, newVersion) || isSameVersion(currentVersion, newVersion);
	}

	/**
	 * Float equality, so 4013.0 and 4013 count as the same version.
	 */
	public static boolean isSameVersion(String versionA, String versionB) {
		float versionANumber = Float.valueOf(versionA);
		float versionBNumber = Float.valueOf(versionB);
		return versionBNumber == versionANumber;
	}

	//checks for major versions, which determines if it is compatible.
	private static boolean isCurrentMajor(String version) {
		if (version != null && version.length() > 0) {
			String[] split = version.split("\\.");
			if (split.length == 2) {
				String curlMaj = split[0];
				String origMaj = BASE_VERSION.split("\\.")[0];
				if (curlMaj != null && origMaj != null) {
					return curlMaj.equals(origMaj);
				}
			}
		}
		return false;
	}

    //*****************************************************************************************
	// LANGUAGE PACK COLLECTIONS
	//*****************************************************************************************

	private boolean hasUpdates() {
		// True when some installed pack reports a newer version that the cloud index can also
		// serve; with no cloud index canUpdate is false, so the result is false.
		for (LanguagePack p : collectPacks(true, false, false)) {
			if (!p.isNewVersionAvailable() || !canUpdate(p.getFileName(), p.getLatestVersion())) {
				continue;
			}
			return true;
		}

		return false;
	}

	/**
	 * Searches installed packs only, including the en-US placeholder when nothing is installed;
	 * null when no file name matches.
	 */
	public final LanguagePack findByName(String fileName) {
		for (LanguagePack p : collectPacks(true, false, false)) {
			if (p.getFileName().equals(fileName)) {
				return p;
			}
		}
		return null;
	}

	public final List<LanguagePack> getAllPacks() {
		return collectPacks(true, true, true);
	}

	public final List<LanguagePack> getDownloadable() {
		return collectPacks(false, true, false);
	}

	public final List<LanguagePack> getInstalled() {
		return collectPacks(true, false, false);
	}

	/**
	 * Merges up to four sources in a fixed order: installed entries, cloud-offered packs not
	 * installed, disabled assets not yet listed, and future placeholders. getInstalled uses the
	 * first, getDownloadable the second and third, getAllPacks all four.
	 */
	private List<LanguagePack> collectPacks(boolean installed, boolean available, boolean future) {

		List<LanguagePack> installedPacks = new ArrayList<LanguagePack>();
		if (installed) {
			// Create the installed packs list
			for (Map.Entry<String, ?> entry : packsOnDevice.getAll().entrySet()) {
				String fileName = entry.getKey();
				String currentVersion = (String) entry.getValue();

				// Installed packs absent from availablePacks get 0.0 as their latest version.
				String latestVersion = "0.0";
				if (availablePacks.contains(fileName)) {
					latestVersion = availablePacks.getString(fileName, latestVersion);
				}

				LanguagePack pack = new LanguagePack(fileName, currentVersion, latestVersion);
				installedPacks.add(pack);
			}

			// If there are no installed (resource) packs, just add "en-US"
			if (installedPacks.isEmpty()) {
				// The placeholder is never written to packsOnDevice; it exists only in the
				// returned list.
				LanguagePack pack = new LanguagePack("resourceArchive-en-US.jet", BASE_VERSION, "0.0");
				installedPacks.add(pack);
			}
		}

		List<LanguagePack> availablePacksList = new ArrayList<LanguagePack>();
		if (available) {
			// Collect the available packs from the cloud that are not already installed
			for (Map.Entry<String, ?> entry : availablePacks.getAll().entrySet()) {
				String fileName = entry.getKey();
				String latestVersion = (String) entry.getValue();

				// Ignore already installed packs
				if (packsOnDevice.contains(fileName)) {
					continue;
				}

				// Default version is zero
				String currentVersion = "0";

				// If it is disabled - mark it the same version as the asset
				if (disabledAssets.contains(fileName)) {
					currentVersion = BASE_VERSION;
				}

				LanguagePack pack = new LanguagePack(fileName, currentVersion, latestVersion);
				availablePacksList.add(pack);
			}
		}

		List<LanguagePack> uniquePacks = new ArrayList<LanguagePack>();
		uniquePacks.addAll(installedPacks);
		uniquePacks.addAll(availablePacksList);

		// Disabled assets the cloud did not offer still appear, with their stored version as both
		// current and latest; names already listed are skipped.
		if (available) {
			for (Map.Entry<String, ?> entry : disabledAssets.getAll().entrySet()) {
				String fileName = entry.getKey();
				String currentVersion = (String) entry.getValue();

				boolean usedUp = false;
				for (LanguagePack pack : uniquePacks) {
					if (pack.getFileName().equals(fileName)) {
						usedUp = true;
						break;
					}
				}

				new StringBuilder("DISABLED: ResourceFileName: ").append(fileName).append(" version: ").append(currentVersion);

				if (!usedUp) {
					LanguagePack pack = new LanguagePack(fileName, currentVersion, currentVersion);
					uniquePacks.add(pack);
				}
			}
		}
        if(future){
            for(LanguagePack futureLang : languagePacks) {
                // A placeholder disappears once the cloud offers its archive name or the device
                // holds it.
                if(!availablePacks.contains(futureLang.getFileName())
                && !packsOnDevice.contains(futureLang.getFileName())) {
                    uniquePacks.add(futureLang);
                }
            }
        }

		return uniquePacks;
	}

    /**
     * Returns three packs from the installed list sorted by native name: the one before the
     * current language, the current one and the one after, wrapping at both ends; a language not
     * found falls back to index 0. Example: sorted [A, B, C] with A current gives [C, A, B]; one
     * pack gives [A, A, A].
     */
    public final ArrayList<LanguagePack> getNeighbourLanguages(){
        ArrayList<LanguagePack> result = new ArrayList<>();
        List<LanguagePack> packs = getInstalled();
        Collections.sort(packs, new LanguageComparator());

        String current = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.languageCode_key), "en-US");
        int currentPack = 0;
        for(int i = 0; i < packs.size(); i++) {
            if(current.equals(packs.get(i).getLanguageCode())){
                currentPack = i;
                break;
            }
        }

        if(packs.size() > 0) {
            if (currentPack - 1 >= 0)
                result.add(packs.get(currentPack - 1));
            else
                result.add(packs.get(packs.size() - 1));

            result.add(packs.get(currentPack));

            if(currentPack + 1 < packs.size())
                result.add(packs.get(currentPack + 1));
            else
                result.add(packs.get(0));
        } else {
            LanguagePack lang = packs.get(currentPack);
            result.add(lang);
            result.add(lang);
            result.add(lang);
        }

        return result;
    }

    public final void setCurrentLanguage(LanguagePack lang){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.languageCode_key), lang.getLanguageCode()).commit();
    }

    /**
     * Compares native names with String.compareTo, so the order is case-sensitive and not
     * locale-aware.
     */
    private final class LanguageComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            LanguagePack pack1 = (LanguagePack)object1;
            LanguagePack pack2 = (LanguagePack)object2;

            return pack1.getNativeName().compareTo(pack2.getNativeName());
        }
    }
	/**
	 * Synchronized like setCloudIndex, so the check waits while a new index is being applied.
	 */
	public final synchronized boolean canUpdate(String fileName, String currentVersion) {
		if (cloudIndex == null) {
			return false;
		}
		return cloudIndex.hasAbFolders(fileName, currentVersion);
	}

	public final synchronized boolean hasCloudLanguages() {
		return cloudIndex != null && !cloudIndex.getLanguages().isEmpty();
	}

	/**
	 * Clears and commits availablePacks, then offers every listed version whose text before the
	 * dot matches BASE_VERSION's to storeAvailableVersion, which keeps the highest per file; other
	 * majors are ignored. Listeners are notified only after the final commit, so they read the
	 * rebuilt store.
	 */
	public final synchronized void setCloudIndex(final LanguagePackIndex packIndex) {
	cloudIndex = packIndex;

	List<String> installed = new ArrayList<>(this.availablePacks.getAll().keySet());
	this.availablePacksEditor.clear().commit();

    List<String> availableLanguages = new ArrayList<>();
	for (Map.Entry<String, LanguagePackIndex.LanguagePackEntry> entry : packIndex.getLanguages().entrySet()) {
		String fileName = entry.getKey();

		List<String> versions = entry.getValue().getVersions();
		for (String version : versions) {

			// Add it as an available pack if it is a major version of the current
			boolean isCurrentMajor = isCurrentMajor(version);
			if (isCurrentMajor) {

				// Add as an available version for download if not already on current
				if (!packsOnDevice.contains(fileName)
						&& !installed.contains(fileName)) {
					LanguagePack p = new LanguagePack(fileName, "0.0", version);
                    if(!availableLanguages.contains(p.getLanguageName()))
                        availableLanguages.add(p.getLanguageName());
				}
				storeAvailableVersion(fileName, version);
			}
		}
	}
	this.availablePacksEditor.commit();
	notifyListeners();
    }

	private void notifyUser(String title, String text) {
		// Every notice uses id 546347, so a new one replaces the last and finishDownload can
		// cancel it; the random request code keeps each PendingIntent distinct, and FLAG_ONE_SHOT
		// lets it open LanguagesActivity once.
		NotificationHelper.showNotification(context, 546347, title, text, title, R.mipmap.fleksy_icon,
				PendingIntent.getActivity(context, new Random().nextInt(),
						NotificationIntents.createMainIntent(context, LanguagesActivity.class), PendingIntent.FLAG_ONE_SHOT));
	}

	public final void notifyListeners() {
		synchronized (listeners) {
			// Iterating over a copy lets a listener remove itself in onFinished without a
			// ConcurrentModificationException; null entries are skipped.
			for (UpdateAvailableLanguagePacksTask.UpdateListener listener : new HashSet<>(listeners)) {
				if (listener != null) {
					listener.onFinished();
				}
			}
		}
	}

    public final void reloadPreferences() {
        showVersions = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(context.getString(R.string.showVersions_key), showVersions);
        showLangCodes = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(context.getString(R.string.showLangCodes_key), showLangCodes);
    }

	//*****************************************************************************************
	// DEBUGGING REGION
	//*****************************************************************************************
	public final List<String> getLanguagePackVersions() {
		return collectVersions(null);
	}

	public final List<String> listAvailableVersions(String language) {
		return collectVersions(language);
	}

	/**
	 * Lists code-version strings, downloaded archives first and bundled ones after; a null
	 * language lists all, otherwise only matching codes. A version that cannot be read, because
	 * the asset will not open or the native library is not loaded, shows as n/a.
	 */
	private List<String> collectVersions(String language) {
		List<String> result = new ArrayList<>();

		result.addAll(collectDirectoryVersions(resourcesDir, language));

		FleksyAPI fapi = new FleksyAPI();

		if (indexEntries != null) {
			for (String s : indexEntries) {
                if (!isArchiveName(s) || (language != null && !ResourceArchives.extractLanguageCode(s).equals(language))) {
                    continue;
                }
				String version = "n/a";
				AssetFileDescriptor aFd = null;
				try {
					aFd = context.getAssets().openFd("encrypted/" + s);
					// Offset and length are passed because the asset's bytes sit inside the
					// application package rather than in a file of their own.
					version = fapi.getLanguagePackVersionFD(aFd.getFileDescriptor(), aFd.getStartOffset(), aFd.getLength());
				} catch (IOException e) {
				} catch (UnsatisfiedLinkError e) {
				} finally {
					if (aFd != null) {
						try {
							aFd.close();
						} catch (IOException e) {
						}
					}
				}
				result.add(ResourceArchives.extractLanguageCode(s) + "-" + version);
			}
		}

		return result;
	}

	/**
	 * Checks each downloaded archive with the native API; one it reports invalid is deleted
	 * through deleteLanguage, which also resets the language to en-US, and is still listed as n/a.
	 */
	private List<String> collectDirectoryVersions(String directory, String language) {
		List<String> result = new ArrayList<>();

		FleksyAPI fapi = new FleksyAPI();

		File rawResFile = new File(directory);
		if (rawResFile.exists() && rawResFile.isDirectory()) {
			File[] files = rawResFile.listFiles(archiveFilter);
			for (File f : files) {
				String lang = ResourceArchives.extractLanguageCode(f.getName());
				if ((language != null && lang.equals(language)) || language == null) {
					String version = "n/a";
					try {
						if (fapi.isValidLanguagePack(f.getPath())) {
							version = fapi.getLanguagePackVersion(f.getPath());
						} else {
							// deleteLanguage resolves the name against the resources directory
							deleteLanguage(f.getName());
						}
					} catch (UnsatisfiedLinkError e) {
					}
					result.add(lang + "-" + version);
				}
			}
		}
		return result;
	}

	public final HighlightsCache getHighlightsCache() {
		return highlightsCache;
	}

	/**
	 * Highlight versions live in the highlightsOnDevice preferences and downloaded files in the
	 * Highlights directory.
	 */
	public final class HighlightsCache {
		private SharedPreferences preferences;
		private String directory;
		private String highlightName;
		private FilenameFilter highlightFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jet") && name.contains("highlightsArchive");
			}
		};


		private LanguagePackManager manager = LanguagePackManager.this;


		public HighlightsCache(Context context) {

			preferences = context.getSharedPreferences("highlightsOnDevice", Context.MODE_PRIVATE);
			directory = context.getFilesDir().toString() + "/Highlights/";
			// Seeds the en-US highlights at BASE_VERSION; storeVersion writes only when that is
			// newer than the stored value, so a higher recorded version survives.
			storeVersion("highlightsArchive-en-US.jet", LanguagePackManager.BASE_VERSION);



		}

		public final String getDirectory() {
			return directory;
		}

		/**
		 * Returns false when nothing was written; example: stored 4013.0, offered 4013.0, gives
		 * false.
		 */
		public final boolean storeVersion(String name, String version) {
			boolean result = false;
			String currentVersion = getVersion(name);

			if (isNewerVersion(currentVersion, version)) {
				result = preferences.edit().putString(name, version).commit();
			}
			return result;
		}

		/**
		 * Takes a language code. Paths containing encrypted are never deleted, and the preference
		 * entry goes only if deleting the file succeeded.
		 */
		public final boolean deleteHighlights(String archive) {

			boolean result = false;
			String path = getPath(archive);
			if (path != null) {
				if (!path.contains("encrypted")) {
					File f = new File(path);
					if (f.delete()) {
						result = preferences.edit().remove(archiveName(archive)).commit();
					}
				}
			}

			return result;
		}

		/**
		 * Unknown names read as 0.0, so any real version counts as newer.
		 */
		public final String getVersion(String name) {
			return preferences.getString(name, "0.0");
		}

		public final String getVersionOf(String language) {
			String archiveName = archiveName(language);
			return preferences.getString(archiveName, "0.0");
		}

		private String archiveName(String language) {
			String result = "highlightsArchive" + "-" + language + ".jet";
			return result;
		}

		public final String getPath(String language) {
			return resolvePath(archiveName(language));
		}

		/**
		 * For the en-US name, while its recorded version is not above BASE_VERSION, returns the
		 * bundled asset path under encrypted/. With a higher recorded version, or another name,
		 * returns the downloaded file's path if it exists, else null.
		 */
		public final String resolvePath(String archiveName) {


			File file = new File(directory + archiveName);
			String target = null;

			if ("highlightsArchive-en-US.jet".contains(archiveName) && LanguagePackManager.isNewerOrSameVersion(getVersion("highlightsArchive-en-US.jet"), BASE_VERSION)) {
				target = new StringBuilder().append("encrypted/").append(archiveName).toString();
			} else if (file.exists() && file.isFile()) {
				target = file.getPath();
			}
			return target;

		}

		public final Collection<String> getAllNames() {
			return preferences.getAll().keySet();
		}
	}

}
