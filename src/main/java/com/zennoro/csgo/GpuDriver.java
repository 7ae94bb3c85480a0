/*
 * Immutable description of one GPU driver: id, label, library file, expected hash, minimum Android
 * API, 16K-page support and the ids it supports. The methods answer per-id questions. The varargs
 * array is stored as passed.
 */
package com.zennoro.csgo;

public final class GpuDriver {
    public final String id;
    public final String displayName;
    public final String libraryName;
    public final String sha256;
    public final int baseAndroidApi;
    public final boolean supports16kPages;
    public final int[] supportedGpuIds;

    public GpuDriver(String id, String displayName, String libraryName, String sha256, int baseAndroidApi, boolean supports16kPages, int... supportedGpuIds) {
        this.id = id;
        this.displayName = displayName;
        this.libraryName = libraryName;
        this.sha256 = sha256;
        this.baseAndroidApi = baseAndroidApi;
        this.supports16kPages = supports16kPages;
        this.supportedGpuIds = supportedGpuIds;
    }

    public final int getRequiredAndroidApi(int socId) {
        // For example, "generic" with socId 720 needs API 34, while with socId 640 it needs its
        // base of 26 (as constructed in SettingsManager).
        return (this.id.equals("generic") && (socId == 710 || socId == 720)) ? 34 : this.baseAndroidApi;
    }

    public final boolean isTunedFor(int socId) {
        // "banner_r4" counts as tuned for every socId; "t19" counts for the inclusive range 605 to
        // 619.
        return (id.equals("t19") && socId >= 605 && socId <= 619) || ((id.equals("vauzi613") && (socId == 613 || socId == 710 || socId == 720 || socId == 722)) || id.equals("banner_r4") || (id.equals("combined722") && socId == 722));
    }

    /**
     * Linear scan over supportedGpuIds; a driver built with no ids, such as the system driver,
     * returns false for every socId.
     */
    public final boolean supportsGpu(int socId) {
        int[] ids = this.supportedGpuIds;
        int length = ids.length;
        for (int index = 0; index < length; index++) {
            if (ids[index] == socId) {
                return true;
            }
        }
        return false;
    }
}
