/*
 * Mutable record of download start and update times and status flags.
 */
package com.zennoro.csgo;

public final class DownloadProgress {
    public long startedAt;
    public long updatedAt;
    public boolean active;
    public boolean finished;
    public boolean failed;
}
