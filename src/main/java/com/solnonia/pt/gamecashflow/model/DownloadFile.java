/*
 * Keeps the state of the partner-app download: the DownloadManager id and the downloaded,
 * installed and ignored flags. It round-trips through a Bundle, with DownloadFileCachingOperator
 * handling each key. The tests show the id and flags surviving the construction of a new
 * TWMGameCash.
 */
package com.solnonia.pt.gamecashflow.model;

import android.os.Bundle;

import com.solnonia.pt.gamecashflow.operator.DownloadFileCachingOperator;

/**
 * 下載程式: its DownloadManager id (-1 when there is none) and whether it was downloaded,
 * installed or ignored.
 */
public class DownloadFile {

    /**
     * A value of -1 means no download has been enqueued; every flag starts false.
     */
    private Long fileId = -1L;
    private Boolean downloaded = false;
    private Boolean hasInstalled = false;
    private Boolean ignored = false;

    public static DownloadFile createEmptyDownloadFile() {
        return new DownloadFile();
    }

    /**
     * Each of the four fields is read back through the same operator that toCacheBundle writes
     * with.
     */
    public static DownloadFile createFromCache(Bundle bundle) {
        DownloadFile file = new DownloadFile();
        file.fileId = DownloadFileCachingOperator.getFileId(bundle);
        file.downloaded = DownloadFileCachingOperator.getDownloaded(bundle);
        file.hasInstalled = DownloadFileCachingOperator.getHasInstalled(bundle);
        file.ignored = DownloadFileCachingOperator.getIgnored(bundle);
        return file;
    }

    /**
     * Writes all four fields, including defaults, so a bundle from an empty file still carries -1
     * and three falses.
     */
    public Bundle toCacheBundle() {
        Bundle bundle = new Bundle();
        DownloadFileCachingOperator.putFileId(bundle, fileId);
        DownloadFileCachingOperator.putDownloaded(bundle, downloaded);
        DownloadFileCachingOperator.putHasInstalled(bundle, hasInstalled);
        DownloadFileCachingOperator.putIgnored(bundle, ignored);
        return bundle;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public Boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Boolean getHasInstalled() {
        return hasInstalled;
    }

    public void setHasInstalled(Boolean hasInstalled) {
        this.hasInstalled = hasInstalled;
    }

    public Boolean getIgnored() {
        return ignored;
    }

    public void setIgnored(Boolean ignored) {
        this.ignored = ignored;
    }

    @Override
    public String toString() {
        return "DownloadFile{fileId=" + fileId + ", downloaded=" + downloaded
                + ", hasInstalled=" + hasInstalled + ", ignored=" + ignored + "}";
    }
}
