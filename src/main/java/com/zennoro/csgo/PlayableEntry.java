/*
 * Holds one row of a playable catalog parsed from at least eight string fields. Fields 0 and 5
 * must parse as integers, field 1 is true only when it is exactly "1", and field 7 is searched for
 * a "csno_verified_playable": true entry. matchesDevice compares a normalized model against the
 * name and both device lists.
 */
package com.zennoro.csgo;

import java.util.regex.Pattern;

public final class PlayableEntry {
    public final int appId;
    public final boolean enabled;
    public final String name;
    public final String[] supportedDevices;
    public final String[] blockedDevices;
    public final int buildId;
    public final String notes;
    public final boolean verifiedPlayable;

    public PlayableEntry(String[] f) {
        this.appId = Integer.parseInt(f[0]);
        this.enabled = f[1].equals("1");
        this.name = f[2];
        // A limit of -1 keeps empty segments, so "a;;b" gives three entries; the empty ones are
        // skipped in matchesDevice.
        this.supportedDevices = f[3].split(";", -1);
        this.blockedDevices = f[4].split(";", -1);
        this.buildId = Integer.parseInt(f[5]);
        this.notes = f[6];
        this.verifiedPlayable = Pattern.compile("\"csno_verified_playable\"\\s*:\\s*true")
                .matcher(f[7]).find();
    }

    /** Matches the given model against this entry's name or any listed alias. */
    public final boolean matchesDevice(String model) {
        String target = SelfTestHelper.normalizeKey(model);
        if (target.isEmpty() || target.equals("UNKNOWN")) return false;
        if (SelfTestHelper.normalizeKey(name).equals(target)) return true;
        /** Blocked aliases match too. */
        for (String d : blockedDevices) if (!d.isEmpty()
                && SelfTestHelper.normalizeKey(d).equals(target)) return true;
        for (String d : supportedDevices) if (!d.isEmpty()
                && SelfTestHelper.normalizeKey(d).equals(target)) return true;
        return false;
    }
}
