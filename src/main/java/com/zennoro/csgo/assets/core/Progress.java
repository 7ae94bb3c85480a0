/*
 * Describes a download run's progress as a mutable Snapshot of phase, wire and disk byte counters,
 * file counts, speed and current file, which an implementation receives through onProgress, with
 * log as a separate free-text channel. Snapshot.copy builds a new object field by field, so a
 * listener can keep a state that later updates to the original do not change. fraction and
 * etaSeconds work only from the wire counters and speed.
 */
package com.zennoro.csgo.assets.core;

/**
 * Progress events for a download run.
 */
public interface Progress {

    enum Phase {
        CONNECTING("Connecting to Steam"),
        MANIFEST("Fetching file manifest"),
        CHECKING("Checking existing files"),
        DOWNLOADING("Downloading game files"),
        VERIFYING("Verifying files"),
        UNPACKING("Unpacking interface files"),
        DONE("Download complete");

        public final String label;

        Phase(String label) {
            this.label = label;
        }
    }

    final class Snapshot {
        public Phase phase = Phase.CONNECTING;
        public long wireDone;     // bytes received over the wire
        public long wireTotal;
        public long diskDone;     // bytes on disk
        public long diskTotal;
        public int filesDone;
        public int filesTotal;
        public double speed;      // wire bytes/sec
        public String currentFile = "";
        public String server = "";
        /** Free-form status hint. */
        public String note = "";

        public Snapshot copy() {
            Snapshot s = new Snapshot();
            s.phase = phase;
            s.wireDone = wireDone;
            s.wireTotal = wireTotal;
            s.diskDone = diskDone;
            s.diskTotal = diskTotal;
            s.filesDone = filesDone;
            s.filesTotal = filesTotal;
            s.speed = speed;
            s.currentFile = currentFile;
            s.server = server;
            s.note = note;
            return s;
        }

        /** Fraction in [0,1] of wireDone over wireTotal. */
        public float fraction() {
            // An unknown or zero total yields 0 instead of dividing by zero; the min clamps
            // overshoot, so 120 of 100 gives 1.0.
            if (wireTotal <= 0) return 0f;
            return (float) Math.min(1.0, (double) wireDone / (double) wireTotal);
        }

        public long etaSeconds() {
            // -1 means unknown: either there is no total or speed is under 1 byte/sec. Otherwise,
            // for example, 1000 bytes left at 250 B/s gives 4 seconds, truncated toward zero.
            if (speed < 1.0 || wireTotal <= 0) return -1;
            return (long) ((wireTotal - wireDone) / speed);
        }
    }

    void onProgress(Snapshot snapshot);

    void log(String line);
}
