/*
 * Comparator that puts drivers for which isTunedFor(socId) is true before the others and treats
 * all remaining pairs as equal.
 */
package com.zennoro.csgo;

import java.util.Comparator;

// Orders drivers tuned for the given GPU ahead of the others.
public final class DriverPriorityComparator implements Comparator {
    public final int socId;

    public DriverPriorityComparator(int socId) {
        this.socId = socId;
    }

    @Override
    public final int compare(Object first, Object second) {
        GpuDriver firstDriver = (GpuDriver) first;
        GpuDriver secondDriver = (GpuDriver) second;
        int socId = this.socId;
        // The arguments are swapped so that true sorts first: tuned first and untuned second gives
        // Boolean.compare(false, true), which is -1.
        return Boolean.compare(secondDriver.isTunedFor(socId), firstDriver.isTunedFor(socId));
    }
}
