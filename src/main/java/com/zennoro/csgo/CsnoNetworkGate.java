/*
 * Holds a static NetworkStateCallback lease and forwards invalidate to native code.
 */
package com.zennoro.csgo;

abstract class CsnoNetworkGate {
    public static NetworkStateCallback lease;

    private static native void invalidateNativeLease();

    public static void invalidate() {
        invalidateNativeLease();
    }

}
