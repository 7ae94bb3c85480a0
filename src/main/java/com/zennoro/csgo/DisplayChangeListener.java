/*
 * Whenever a display is added, removed or changed, calls TouchLookSettings.refreshRotation(0,
 * true), but only while TouchLookSettings.gyroAllowed is set; the display id is ignored.
 */
package com.zennoro.csgo;

import android.hardware.display.DisplayManager;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {

    @Override
    public final void onDisplayAdded(int id) {
        if (TouchLookSettings.gyroAllowed) {
            TouchLookSettings.refreshRotation(0,true);
        }
    }

    @Override
    public final void onDisplayRemoved(int id) {
        if (TouchLookSettings.gyroAllowed) {
            TouchLookSettings.refreshRotation(0,true);
        }
    }

    @Override
    public final void onDisplayChanged(int id) {
        if (TouchLookSettings.gyroAllowed) {
            TouchLookSettings.refreshRotation(0,true);
        }
    }

}
