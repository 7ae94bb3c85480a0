package com.zennoro.csgo;

/** Record of a path and hash taken from a source driver. */
public final class ManifestEntry {
    public final String identifier; public final GpuDriver source; public final String path; public final String hash;
    public ManifestEntry(GpuDriver source, String path, String hash) {
        // The source must not be null, because its id is read at construction.
        this.identifier = source.id; this.source = source; this.path = path; this.hash = hash;
    }
}
