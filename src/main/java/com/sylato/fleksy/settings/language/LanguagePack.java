package com.sylato.fleksy.settings.language;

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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Class representing a Language Pack and its attributes
 *
 */
public final class LanguagePack {

    private FleksyAPI api;

    private String languageCode;
    private String fileName;
    private String version;
    private String baseVersion;
    private boolean compatible;
    private LanguagePackLayouts layouts;
    private Locale locale;
    private String packVersion;

    public LanguagePack(String fName, String v, String bV) {
        layouts = new LanguagePackLayouts(this);

        fileName = fName;
        try {
            languageCode = ResourceArchives.extractLanguageCode(fName);
            locale = LocaleUtils.parseLocale(languageCode);
        } catch (Exception e) {
            // Can't get the language for this file name
        }
        baseVersion = bV;
        setVersion(v);
        packVersion = "";
        api = new FleksyAPI();
    }

    public final String getVersion() {
        return version;
    }

    public final void setVersion(String v) {
        version = v;
        compatible = LanguagePackManager.isNewerVersion(v, baseVersion);
    }

    /**
     * Reads the language pack version from file and stores it in packVersion
     */
    public final void loadPackVersion(Context context) {
        if (LanguagePackManager.getInstance(context).checkPackNeedsUpdate(languageCode)) {
            // Pack needs update, so read the version from the bundled asset through its file
            // descriptor
            AssetFileDescriptor afd = null;
            try {
                afd = context.getAssets().openFd("encrypted/" + fileName);
                packVersion = api.getLanguagePackVersionFD(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
            } catch (IOException e) {
                // Unable to get the asset file descriptor
            } catch (UnsatisfiedLinkError error) {
                // The native library wasn't able to read the archive. Finish here
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            try {
                // This pack is already updated, we can read the file
                String jetPath = LanguagePackManager.getInstance(context).getResourcesDir() +
                        fileName;
                packVersion = api.getLanguagePackVersion(jetPath);
            } catch (UnsatisfiedLinkError e) {
                // Couldn't read the language pack version. Finish
            }
        }
    }

    public final String getBaseVersion() {
        return baseVersion;
    }

    public final String getFileName() {
        return fileName;
    }

    public final boolean isPlaceholder() {
        return (version.equals("-1.0") &&
                baseVersion.equals("-1.0"));
    }

    public final boolean isEmptyCode() {
        return (languageCode.equals("") || languageCode.equals(""));
    }

    public final String getLanguageName() {
        return LocaleUtils.getCountryCode(languageCode);
    }

    public final String getDisplayTitle() {
        String name = LocaleUtils.getDisplayNameOf(locale);
        String nativeName = name;
        String cat = LocaleUtils.getCountryCode(languageCode);
        // Set the Category name
        if (cat != null) {
            if (languageCode.equals("")) {
                cat = "Am\u00e9rica Latina";
            } else if (languageCode.equals("")) {
                nativeName = "Hinglish";
            }
            nativeName += " (" + cat + ")";
        }

        // Show versions diff
        if (LanguagePackManager.showVersions) {
            nativeName += "-" + packVersion + " (" + version + "-->" + baseVersion + ")";
        }

        // Show full Language Code
        if (LanguagePackManager.showLangCodes) {
            nativeName += " " + languageCode;
        }

        // Set the Testing sign
        if (!isPlaceholder() && !Arrays.asList(FLVars.outOFbetaLanguages).contains(languageCode)) {
            nativeName += " - Beta";
        }

        return nativeName;
    }

    public final boolean isCompatible() {
        return compatible;
    }

    public final String getLanguageCode() {
        return languageCode;
    }

    public final LanguagePackLayouts getLayouts() {
        return layouts;
    }

    /**
     * Stores the list of layouts available for this pack. If it has fewer than two entries,
     * then calls loadKeyboardNames
     */
    public final void loadLayouts(Set<String> layoutsList, Context context,
            SharedPreferences p) {
        layouts = new LanguagePackLayouts(this);
        layouts.names = Arrays.asList(layoutsList.toArray(new String[layoutsList.size()]));
        if (layouts.names.size() < 2) {
            loadKeyboardNames(context, p);
        }
    }

    /**
     * Retrieves the available layouts names from the language pack and stores it
     */
    public final void loadKeyboardNames(Context context, SharedPreferences p) {
        // Get File name
        String jetPackName = null;
        try {
            jetPackName = ResourceArchives.buildArchiveName(languageCode);
        } catch (Exception e) {
            // Unable to get the jet resource file name
        }

        if (LanguagePackManager.getInstance(context).isBundled(languageCode)) {
            AssetFileDescriptor afd = null;
            try {
                afd = context.getAssets().openFd("encrypted/" + jetPackName);
                layouts.names = Arrays.asList(
                        api.getKeyboardNamesFD(afd.getFileDescriptor(), afd.getStartOffset(),
                                afd.getLength())
                );
            } catch (IOException e) {
                // Unable to get the asset file descriptor
            } catch (UnsatisfiedLinkError u) {
                // The native library wasn't able to read the archive. Finish here
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            try {
                // The pack is not bundled in the APK
                String jetPath = LanguagePackManager.getInstance(context).getResourcesDir() +
                        jetPackName;
                layouts.names = Arrays.asList(api.getKeyboardNamesPath(jetPath));
            } catch (UnsatisfiedLinkError u) {
                // Couldn't read keyboard names. Finish
            }
        }

        if (layouts.names.size() >= 2 &&
                (layouts.names.get(layouts.names.size() - 1)).charAt(0) == '*') { // There is a
            // locked variant flag at the end
            // get the variant name
            // Remove the * flag, and convert to original
            // list

            String lockStatus =
                    layouts.names.get(layouts.names.size() - 1);
            layouts.variant = lockStatus.substring(1);

            //Remove the extra flag entry
            layouts.names =
                    new ArrayList<String>(
                            layouts.names.subList(0, layouts.names.size() - 1));

        } else { //No variant flag: clear names and variant
            layouts.names = new ArrayList<String>();
            layouts.variant = "";
        }

        //Cache KB Names
        Set<String> cachedKBS = new HashSet<String>();

        cachedKBS.addAll(layouts.names);
        p.edit().putStringSet(context.getString(R.string.kb_layouts) +
                languageCode, cachedKBS).apply();
    }

    @Override
    public final String toString() {
        return "LanguagePack: [" + languageCode + "] " + getDisplayTitle();
    }

}
