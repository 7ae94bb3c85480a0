/*
 * Relays downloader callbacks: each progress update is copied into DownloadManager.progress, which
 * getStatusJson reads, and text messages go to the log.
 */
package com.zennoro.csgo;

import app.depot.DownloadProgress;
import app.depot.ProgressListener;

/** Propagates downloader progress into the shared status snapshot. */
public final class DownloadListener implements ProgressListener {
    @Override
    public void onProgress(DownloadProgress p) {
        DownloadManager.progress = p.copy();
    }

    @Override
    public void onMessage(String msg) {
        android.util.Log.i("CsnoDownload", msg);
    }
}
