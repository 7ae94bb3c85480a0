package com.zennoro.csgo;

/** A driver option: the driver, why it is unavailable (empty if selectable) and its earlier failure. */
public final class ManifestEntry {
    public final String identifier; public final GpuDriver source; public final String reason; public final String failure;
    public ManifestEntry(GpuDriver source, String reason, String failure) {
        // The source must not be null, because its id is read at construction.
        this.identifier = source.id; this.source = source; this.reason = reason; this.failure = failure;
    }
}
