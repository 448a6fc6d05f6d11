/*
 * On each referrer broadcast, onReceive stores the context and calls processReferrer, which
 * URL-decodes the "referrer" extra, pulls up to five utm values out of it through extractParam,
 * and saves them with the full referrer as analytics super properties before delayed events are
 * flushed. The campaign and content values also drive side effects: a campaign containing
 * "freefleksy" shows an unlock and sets a preference, a "themebuilder" campaign hands the content
 * to LanguagePackTransfer.download, and any other content is parsed as JSON by handleUtmContent.
 * The context field is shared by all methods, so onReceive must set it before anything else runs.
 */
package com.sylato.fleksy.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.languages.LanguagePack;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.settings.languages.LanguagePackTransfer;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.InstallDate;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives install referrer broadcasts and stores
 * the referrer and its utm parameters.
 */
public class InstallTrackersReceiver extends BroadcastReceiver {

    /**
     * Set on each onReceive and read by processReferrer, handleUtmContent, extractParam and the
     * delayed Runnable, so it always holds the context of the latest broadcast.
     */
    private Context context;

    /**
     * Matches the key at the start or after '&' and captures its value in group 2 up to the next
     * '&', '#' or the end; for "utm_source=a%20b&utm_medium=x" group 2 is "a%20b", while a value
     * that holds '=' does not match at all.
     */
    private final Pattern utmSourcePattern = Pattern.compile(
            "(^|&)utm_source=([^&#=]*)([#&]|$)");
    private final Pattern utmMediumPattern = Pattern.compile(
            "(^|&)utm_medium=([^&#=]*)([#&]|$)");
    /**
     * The campaign value also selects the freefleksy unlock and the themebuilder branch for the
     * content value.
     */
    private final Pattern utmCampaignPattern = Pattern.compile(
            "(^|&)utm_campaign=([^&#=]*)([#&]|$)");
    /**
     * The content value is either theme builder content or a JSON object for handleUtmContent.
     */
    private final Pattern utmContentPattern = Pattern.compile(
            "(^|&)utm_content=([^&#=]*)([#&]|$)");
    private final Pattern utmTermPattern = Pattern.compile(
            "(^|&)utm_term=([^&#=]*)([#&]|$)");

    /** The settings that a migration link carries (FleksyUtils.buildReferralLink); no other key is taken */
    private static final int[] MIGRATED_SETTINGS = {R.string.themes_key, R.string.sizes_key_port,
            R.string.autocorrect_key, R.string.autoCapsBox_key, R.string.autoCaseBox_key, R.string.homerow_key,
            R.string.magicButton_key, R.string.legacy_layout_key, R.string.swapEnterDel_key,
            R.string.showedTutorial_key, R.string.active_extensions_key, R.string.wasInCloud_key,
            R.string.dismissed_extensions_tutor_key};

    /**
     * Called whenever the receiver receives a message,
     * it then calls the processReferrer() method.
     * @param context of where the method was called from
     * @param intent that called the method
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The helpers read this field instead of taking a context parameter, so it must be set
        // before processReferrer.
        this.context = context;

        processReferrer(intent);
    }

    /**
     * Method to process the referrer messages
     * @param intent is the message to be processed
     */
    private void processReferrer (Intent intent) {
        // An intent without extras yields null here, and then nothing is recorded or flushed.
        Bundle b = intent.getExtras();
        if (b != null) {
            String referrer = b.getString("referrer");

            if (referrer != null) {
                try {
                    // First decode of the whole referrer; if the charset is refused the exception
                    // is logged and the raw string is used.
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    EventTracker.getInstance(context).logException(e);
                }
            }

            if (referrer != null) {
                try {
                    // Collects the decoded referrer plus each utm value that was found; keys with
                    // no match are left out.
                    JSONObject props = new JSONObject();
                    props.put("referrer", referrer);

                    String utmSource = extractParam(utmSourcePattern.matcher(
                            referrer));
                    if( utmSource != null) props.put("utm_source", utmSource);

                    String utmMedium = extractParam(utmMediumPattern.matcher(
                            referrer));
                    if( utmMedium != null) props.put("utm_medium", utmMedium);

                    String utmCampaign = extractParam(utmCampaignPattern.matcher(
                            referrer));
                    if( utmCampaign != null) {
                        props.put("utm_campaign", utmCampaign);

                        // A substring test, so any campaign name that contains "freefleksy"
                        // triggers the unlock.
                        if (utmCampaign.contains("freefleksy")) {
                            AchievementUtils.showUnlock(context, Achievement.FREE_FLEKSY);

                            // Recorded right after the unlock is shown; commit writes
                            // synchronously.
                            PreferenceManager.getDefaultSharedPreferences(context)
                                    .edit()
                                    .putBoolean(context.getString(R.string.free_fleksy_unlock_dialog_shown_key), true)
                                    .commit();
                        }
                    }

                    String utmContent = extractParam(utmContentPattern.matcher(
                            referrer));
                    if( utmContent != null) {

                        // Content can arrive without a campaign, hence the null check; theme
                        // builder content is neither added to props nor parsed as JSON.
                        if (utmCampaign != null && utmCampaign.contains("themebuilder")) {
                            // Theme builder content

                            LanguagePackTransfer.download(context, utmContent);
                        }
                        else {
                            // Only non-theme-builder content is recorded as a super property.
                            props.put("utm_content", utmContent);

                            // Store as flag
                            PreferenceManager.getDefaultSharedPreferences(context)
                                    .edit()
                                    .putBoolean(context.getString(R.string.is_fleksy_referred), true)
                                    .commit();

                            // The flag above is already committed, so it stays set even when the
                            // content is not valid JSON; catching here lets utm_term and the super
                            // properties still be saved.
                            try {
                                handleUtmContent(utmContent);
                            } catch (JSONException e) {
                                EventTracker.getInstance(context).logException(e);
                            }
                        }
                    }

                    // An empty value such as "utm_term=&x" gives "" rather than null, so the key
                    // is stored with an empty string.
                    String utmTerm = extractParam(utmTermPattern.matcher(
                            referrer));
                    if( utmTerm != null) props.put("utm_term", utmTerm);

                    //Store superproperties for future use
                    EventTracker.getInstance(context).persistSuperProperties(props);
                    //Send any delayed events
                    EventTracker.getInstance(context).flushDelayedEvents();

                } catch (JSONException e) {
                    // If any put fails, neither persistSuperProperties nor flushDelayedEvents
                    // runs; the raw referrer is attached to the logged exception.
                    EventTracker.getInstance(context).logException(new Exception("Referrer failure: \n" + referrer, e));
                }
            }
        }
    }

    /**
     * Applies the settings, unlocks and language downloads
     * given in the utm_content JSON
     * @param utmContent is the utm_content that needs to be extracted
     */
    private void handleUtmContent(String utmContent) throws JSONException {

        // Throws JSONException unless the content is a JSON object; processReferrer catches and
        // logs it, and nothing below is applied.
        JSONObject content = new JSONObject(utmContent);

        if (content.has("settings")) {
            // Set settings
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

            JSONObject settings = content.getJSONObject("settings");
            // Resource ids are resolved to the actual preference key strings so they can be
            // compared with the JSON keys.
            Set<String> migrated = new HashSet<>();
            for (int keyId : MIGRATED_SETTINGS) {
                migrated.add(context.getString(keyId));
            }
            Iterator iter = settings.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                // Keys outside the allowed set are skipped.
                if (!migrated.contains(key)) {
                    continue;
                }
                Object value = settings.get(key);

                // Only booleans and strings are written; numbers, arrays, nested objects and null
                // for an allowed key are ignored.
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                }
                else if (value instanceof String) {
                    editor.putString(key, (String) value);
                }
            }
            // All accepted settings are written together in one synchronous commit, before the
            // unlock and language steps.
            editor.commit();

        }

        // A value that is neither a boolean nor the string "true" or "false" makes getBoolean
        // throw, ending the method before the languages step while the settings stay committed.
        if (content.has("canUnlockExecProducer") && content.getBoolean("canUnlockExecProducer")) {
            if (InstallDate.getInstance(context).isNotDefaultPackage()) {
                AchievementUtils.showUnlock(context, Achievement.EXECUTIVE_PRODUCER);
            }
        }

        // The network is checked now and again when the delayed task runs.
        if (content.has("languages") && DeviceUtils.isNetworkAvailable(true, context, false)) {

            final LanguagePackManager manager = LanguagePackManager.getInstance(context);
            // Starts an update check whose results the delayed task reads after 30 seconds.
            manager.checkForUpdates();
            final JSONArray languages = content.getJSONArray("languages");
            // The Handler posts to the looper of the calling thread; onReceive runs on the main
            // thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (manager.hasCloudLanguages() &&
                            DeviceUtils.isNetworkAvailable(true, context, false)) {
                        // For each downloadable pack the requested codes are scanned and the first
                        // match starts a download; with ["de","fr"] and downloadable packs de and
                        // es, only de is fetched.
                        for (LanguagePack pack : manager.getDownloadable()) {
                            for (int i = 0; i < languages.length(); i++) {
                                try {
                                    // An entry that getString cannot read throws, is caught and
                                    // that entry is skipped.
                                    if (pack.getLanguageCode().equals(languages.getString(i))) {
                                        // The download goes through the cloud download
                                        // LanguagePackManager, a different class from the settings
                                        // manager above.
                                        com.sylato.fleksy.cloud.download.LanguagePackManager.getInstance(context).downloadLanguage(pack.getLanguageCode(),
                                                pack.getLatestVersion());
                                        break;
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                }
            }, 30000); // delay to initialize cloud languages
        }
    }

    /**
     * Reads the first match's group 2, which is never null after a match, and URL-decodes it; a
     * malformed escape such as "a%zzb" makes decode throw IllegalArgumentException, so the raw
     * "a%zzb" is returned, while no match gives null.
     */
    private String extractParam(Matcher matcher) {
        String ret = null;
        if (matcher.find()) {
            String s = matcher.group(2);
            if (s != null) {
                try {
                    ret = URLDecoder.decode(s, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    EventTracker.getInstance(context).logException(e);
                } catch (IllegalArgumentException e) {
                    ret = s;
                }
            }
        }
        return ret;
    }
}
