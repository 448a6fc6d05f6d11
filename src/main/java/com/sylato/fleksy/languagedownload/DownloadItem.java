package com.sylato.fleksy.languagedownload;

/**
 * One file for DiagnosticService: a language pack to fetch, or a local data file to upload.
 */
public class DownloadItem {
    private String archiveName;
    private String remoteFolder;
    private String remoteName;
    private String version;
    private String localPath;
    private String appVersion;

    public DownloadItem() {
    }

    public DownloadItem(String archiveName, String remoteFolder, String version, String localDir) {
        this.archiveName = archiveName;
        this.remoteFolder = remoteFolder;
        this.remoteName = archiveName;
        this.version = version;
        this.localPath = localDir + "/" + archiveName;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public String getVersion() {
        return version;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public String getRemoteFolder() {
        return remoteFolder;
    }

    public void setRemoteFolder(String remoteFolder) {
        this.remoteFolder = remoteFolder;
    }
}
