/*
 * Runs on the owner's main-thread handler to react to connectivity events. Mode 0 reports the
 * state directly, and mode 1 reports only when internet is present. Any other mode either reports
 * or retries the owner's mode-0 check after 750 ms.
 */
package com.zennoro.csgo;

public final class NetworkCheckTask implements Runnable {
    public final int mode;
    public final NetworkStateCallback owner;

    public NetworkCheckTask(NetworkStateCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.onNetworkChanged();
                return;
            case 1:
                if (owner.hasInternetCapability()) {
                    owner.handler.removeCallbacks(owner.checkTask);
                    owner.onNetworkChanged();
                }
                return;
            default:
                if (owner.hasInternetCapability()) {
                    owner.handler.removeCallbacks(owner.checkTask);
                    owner.onNetworkChanged();
                } else {
                    // Removing the callback first keeps at most one delayed check queued.
                    owner.handler.removeCallbacks(owner.checkTask);
                    owner.handler.postDelayed(owner.checkTask, 750L);
                }
        }
    }
}
