/*
 * Describes one language pack, built from its pack file name plus its current and latest version
 * strings. The constructor derives the language code and locale from the file name and notes
 * whether an update exists. loadPackVersion and loadKeyboardNames then fill in the pack version
 * and layout names through FleksyAPI. Depending on ensurePack, they read either a bundled asset or
 * a file in the LanguagePackManager resources directory. getDisplayName builds the user-facing
 * label from the native locale name, the country and the debug flags on LanguagePackManager.
 */
package com.sylato.fleksy.settings.languages;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;

import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.api.ResourceArchives;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.LocaleUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class LanguagePack {
	private String languageCode;
	private String nativeName;
	private String currentVersion;
	private String packVersion;
	private String latestVersion;
	private String fileName;
	private Locale locale;
	/**
	 * Recomputed on every setCurrentVersion call, so it always reflects the latest pair of version
	 * strings.
	 */
	private boolean newVersionAvailable;
	private FleksyAPI api;
    private KeyboardNames keyboardNames = new KeyboardNames();

	private String rawName;

	/**
	 * names holds the layout names with the trailing '*' entry removed; both fields are reset by
	 * loadKeyboardNames.
	 */
	public final class KeyboardNames {
		public List<String> names = new ArrayList<>();
		// Taken from the trailing entry marked with '*'
		public String suffix = "";
	}

	/**
	 * @param jetFile
	 *            name of the language pack file
	 * @param currentVersion
	 *            current version of the pack
	 * @param latestVersion
	 *            latest version of the pack
	 */
	public LanguagePack(String jetFile, String currentVersion, String latestVersion) {
		this.fileName = jetFile;
		// If the code cannot be extracted, languageCode and locale stay null and the nativeName
		// below is computed from a null locale.
		try {
			this.languageCode = ResourceArchives.extractLanguageCode(jetFile);
			locale = LocaleUtils.parseLocale(getLanguageCode());
		} catch (Exception e) {
			new StringBuilder("Can't get Language for jet file name: ").append(jetFile).append("\n").append(e.getMessage());
		}
		this.latestVersion = latestVersion;
		// Must come after latestVersion is assigned, because setCurrentVersion compares against
		// it.
		setCurrentVersion(currentVersion);
		// Stays "n/a" until loadPackVersion reads a real value, or if that read fails.
		this.packVersion = "n/a";
		this.api = new FleksyAPI();
		this.nativeName = LocaleUtils.getLocaleDisplayName(locale);
	}

	public final String getCurrentVersion() {
		return currentVersion;
	}

	public final void setCurrentVersion(String version) {
		this.currentVersion = version;
		newVersionAvailable = LanguagePackManager.isNewerVersion(currentVersion, latestVersion);
	}

	private String getPackVersion() {
		return packVersion;
	}

	public final void loadPackVersion(Context context) {
		// When ensurePack returns true the pack is read from the bundled asset
		// encrypted/<fileName>, otherwise from the file in the resources directory.
		if (LanguagePackManager.getInstance(context).ensurePack(languageCode)) {
			AssetFileDescriptor afd = null;
			try {
				afd = context.getAssets().openFd("encrypted/" + fileName);
				// openFd returns a descriptor into the packaged asset file, so the start offset
				// and length are needed to locate this asset within it.
				packVersion = api.getLanguagePackVersionFD(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getLength());
			} catch (IOException ex) {
				String.format("Unable to get asset file descriptor for %s", languageCode);
			} catch (UnsatisfiedLinkError e) {
				// Native library unavailable. Ignore.
			} finally {
				if (afd != null) {
					try {
						afd.close();
					} catch (IOException e) {
						// Best effort. Ignore.
					}
				}
			}
		} else {
			try {
				String resources = LanguagePackManager.getInstance(context).getResourcesDir();
				String jetName = fileName;
				// The path is plain concatenation, so getResourcesDir must end with a separator.
				packVersion = api.getLanguagePackVersion(resources + jetName);
			} catch (UnsatisfiedLinkError e) {
				// Native library unavailable. Ignore.
			}
		}
	}

	public final String getLatestVersion() {
		return latestVersion;
	}

	private void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	public final String getFileName() {
		return fileName;
	}

	private void setFileName(String fileName) {
		this.fileName = fileName;
		try {
			this.languageCode = ResourceArchives.extractLanguageCode(fileName);
			locale = LocaleUtils.parseLocale(getLanguageCode());
		} catch (Exception e) {
			new StringBuilder("Can't get Language for jet file name: ").append(fileName).append("\n").append(e.getMessage());
		}
	}

	public final boolean isNotInstalled() {
		// Both versions must be exactly "-1.0"; any other pair counts as installed.
		return currentVersion.equals("-1.0") && latestVersion.equals("-1.0");
	}

	public final boolean isRightToLeft() {
		// Only these two codes are treated as right-to-left.
		return languageCode.equals("he-IL") || languageCode.equals("ar-AR");
	}
	
	public final String getLanguageName() {
		// Returns the country code derived from the language code, not a language name.
		return LocaleUtils.getCountryCode(getLanguageCode());
	}

    public final String getNativeName() {
        return nativeName;
    }

    /**
     * Example: for es-LA the label becomes nativeName + " (América Latina)"; for en-IN it becomes
     * "Hinglish (" + countryCode + ")"; with no country code the native name is used alone.
     */
    public final String getDisplayName() {
        String result = nativeName;
        String localeString = getLanguageCode();
        String countryCode = LocaleUtils.getCountryCode(localeString);
        if (countryCode != null) {
            if (localeString.equals("es-LA")) {
                countryCode = "Am\u00e9rica Latina";
            } else if (localeString.equals("en-IN")) {
                result = "Hinglish";
            }
            result += " (" + countryCode + ")";
        }
        return decorateName(result);
    }

	private String decorateName(String result) {
		// Debug text: packVersion "n/a", current "2.0" and latest "2.1" give "-n/a (2.0-->2.1)".
		if (LanguagePackManager.showVersions) {
			result += "-" + packVersion + " (" + currentVersion + "-->" + latestVersion + ")";

			// Checking for present, encrypted asset, and if present, highlight status
			LanguagePackManager pm = LanguagePackManager.getExistingInstance();
			if (pm != null) {
				if (!currentVersion.equals("0")) {
					if (pm.findByName(fileName) != null) {
						// [A] marks a pack ensurePack reports as bundled and [R] one in the
						// resources directory; the H tag does the same for the cached highlights
						// path and adds its version.
						result += pm.ensurePack(languageCode) ? "[A]" : "[R]";

						String prescanned = pm.getHighlightsCache().getPath(languageCode);
						if (prescanned != null) {
							result += " [H" + (prescanned.contains("encrypted") ? "A" : "R") + ": "
									+ pm.getHighlightsCache().getVersionOf(languageCode) + "]";
						}
					}
				}
			}
		}
		if (LanguagePackManager.showLangCodes)
			result += " " + getLanguageCode();
		// The leading U+200E left-to-right mark keeps the appended suffixes in order when the name
		// is right-to-left text. " - Beta" is added unless the pack is not installed or its code
		// is listed in FLVars.outOFbetaLanguages.
		return "\u200e" + (isNotInstalled() || Arrays.asList(FLVars.outOFbetaLanguages).contains(getLanguageCode()) ? result : result + " - Beta");
	}

	public final boolean isNewVersionAvailable() {
		return newVersionAvailable;
	}

	public final String getLanguageCode() {
		return languageCode;
	}

	private void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

    public final KeyboardNames getKeyboardNames() {
        return keyboardNames;
    }

    public final void loadKeyboardNames(Context context, SharedPreferences prefs) {
        AssetFileDescriptor afd = null;
        new StringBuilder("setKeyboardNames with context ").append(languageCode);
        String jetName = null;
        try {
            jetName = ResourceArchives.buildArchiveName(languageCode);
        } catch (Exception e) {
            String.format("Unable to get jet resource file name for %s", languageCode);
        }
        // Passed to both native readers; the layout list depends on this preference, which
        // defaults to true.
        boolean legacyLayout = prefs.getBoolean(context.getString(R.string.legacy_layout_key), true);
        if (LanguagePackManager.getInstance(context).ensurePack(languageCode)) {
            try {
                afd = context.getAssets().openFd("encrypted/" + jetName);
                keyboardNames.names = Arrays.asList(api.getKeyboardNamesFD(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), legacyLayout));
            } catch (IOException e) {
                String.format("Unable to get asset file descriptor for %s", languageCode);
            } catch (UnsatisfiedLinkError e) {
                // Native library unavailable. Ignore.
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                        // Best effort. Ignore.
                    }
                }
            }
        } else {
            try {
                String resources = LanguagePackManager.getInstance(context).getResourcesDir();
                // A pack file that fails validation is deleted, and names keep their previous
                // value before the normalisation below.
                if (api.isValidLanguagePack(resources + jetName)) {
                    keyboardNames.names = Arrays.asList(api.getKeyboardNamesPath(resources + jetName, legacyLayout));
                } else {
                    LanguagePackManager.getInstance(context).deleteLanguage(jetName);
                }
            } catch (UnsatisfiedLinkError e) {
                // Native library unavailable. Ignore.
            }
        }
        // The list is kept only if it has at least two entries and the last begins with '*'.
        // Example: ["QWERTY", "AZERTY", "*Latin"] becomes names ["QWERTY", "AZERTY"] with suffix
        // "Latin"; ["QWERTY"] clears both fields.
        if (keyboardNames.names.size() < 2 || keyboardNames.names.get(keyboardNames.names.size() - 1).charAt(0) != '*') {
            keyboardNames.names = new ArrayList<>();
            keyboardNames.suffix = "";
        } else {
            int len = keyboardNames.names.size() - 1;
            keyboardNames.suffix = keyboardNames.names.get(len).substring(1); // removing the * char
            // Copying into an ArrayList detaches the result from the fixed-size Arrays.asList list
            // and its subList view.
            keyboardNames.names = new ArrayList<>(keyboardNames.names.subList(0, len));

        }
    }

	@Override
	public final String toString() {
		// Goes through getDisplayName, so the debug decorations appear here too.
		return "LanguagePack: [" + languageCode + "] " + getDisplayName();
	}

}
