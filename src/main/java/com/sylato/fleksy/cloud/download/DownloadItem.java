/*
 * Holds the state of one archive download: the remote file name, language code, version being
 * fetched, percentage progress, transfer state, an int slot and a set of folder marks gathered
 * while listing. The folder is worked out on demand. When both marks "A" and "B" have been added,
 * or the settings-side manager allows an update for this file and version, a separator and a mark
 * are appended to the remote path. Mark "R" picks either slot at random.
 */
package com.sylato.fleksy.cloud.download;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.File;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public final class DownloadItem {

    private Set<String> languages;
    private String fileName;
    private String version;
    private String code;
    private double progress;
    private TransferState state;
    private int attempts;

    /**
     * Every item starts with no marks, UNKNOWN state, zero progress and zero attempts.
     */
    public DownloadItem(String fileName, String code, String version) {
        this.fileName = fileName;
        this.code = code;
        this.version = version;
        languages = new HashSet<>();
        state = TransferState.UNKNOWN;
        progress = 0.0;
        attempts = 0;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFileName() {
        return fileName;
    }

    public String getCode() {
        return code;
    }

    /**
     * The type comes only from the file name, so a name holding both markers answers true to both;
     * the manager tests resource before highlights.
     */
    public boolean isResource() {
        return fileName.contains("resourceArchive");
    }

    public boolean isHighlights() {
        return fileName.contains("highlightsArchive");
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public double getProgress() {
        return progress;
    }

    public void setState(TransferState state) {
        this.state = state;
    }

    public TransferState getState() {
        return state;
    }

    /**
     * finishLanguageTransfer stores a string resource id here to show which failure happened.
     */
    public void setAttempts(int message) {
        this.attempts = message;
    }

    public int getAttempts() {
        return attempts;
    }

    private boolean isBilingual() {
        return languages.contains("A") && languages.contains("B");
    }

    /**
     * Returns an empty string when neither condition holds, so the remote path ends at the
     * version.
     */
    public String getFolder(Context context) {
        String folder = "";
        if (isBilingual() || com.sylato.fleksy.settings.languages.LanguagePackManager.getInstance(context).canUpdate(fileName, version)) {
            String mark = com.sylato.fleksy.settings.languages.LanguagePackManager.getInstance(context).getMark();
            if (mark.equals("R")) {
                folder = File.separator + randomSlot();
            } else {
                folder = File.separator + mark;
            }
        }
        return folder;
    }

    private static String randomSlot() {
        // nextInt(100) yields 0 to 99, so 0–49 gives "B" and 50–99 gives "A", an even split.
        return new Random().nextInt(100) <= 49 ? "B" : "A";
    }

    public void clearLanguages() {
        languages.clear();
    }

    public void addLanguage(String language) {
        languages.add(language);
    }

    @Override
    public String toString() {
        return fileName + " version: " + version;
    }

}
