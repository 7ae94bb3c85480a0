/*
 * A volatile field makes a timestamp written on one thread visible to readers on other threads.
 */
package com.zennoro.csgo;

public final class TimestampHolder {
    public volatile long lastTimestamp;
}
