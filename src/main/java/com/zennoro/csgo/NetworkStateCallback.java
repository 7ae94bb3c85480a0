/*
 * Listens for Android network callbacks and turns each one into a NetworkCheckTask posted to a
 * main-looper handler, so every check runs on one thread and reads and writes networkLost there. A
 * lost network is reported only after a 750 ms delay. onNetworkChanged sends an engine command
 * only when the internet state flips.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivityManager;
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final NetworkCheckTask checkTask = new NetworkCheckTask(this, 0);
    /**
     * True after a loss has been reported; it makes each transition send exactly one command.
     */
    public boolean networkLost;

    public NetworkStateCallback(ConnectivityManager connectivityManager, Context context) {
        this.connectivityManager = connectivityManager;
        this.context = context;
    }

    @Override
    public final void onAvailable(Network network) {
        handler.post(new NetworkCheckTask(this, 1));
    }

    @Override
    public final void onLost(Network network) {
        // Re-posting restarts the 750 ms timer; if internet is back before it fires, the mode-1 or
        // mode-2 task cancels the pending check.
        handler.removeCallbacks(checkTask);
        handler.postDelayed(checkTask, 750);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        handler.post(new NetworkCheckTask(this, 2));
    }

    /**
     * On the change to no internet it marks access as required, invalidates the native gate and
     * sends csno_auth_network_lost. When internet returns it sends csno_auth_retry. Each is sent
     * once per change.
     */
    public final void onNetworkChanged() {
        if (hasInternetCapability()) {
            if (networkLost) {
                networkLost = false;
                ReportBridge.sendEngineCommand("csno_auth_retry", context);
            }
        } else if (!networkLost) {
            networkLost = true;
            ReportBridge.accessRequired = true;
            try {
                CsnoNetworkGate.invalidate();
            } catch (LinkageError ignored) {
                Log.w("CsnoNetworkGate", "Native state unavailable during startup");
            }
            ReportBridge.sendEngineCommand("csno_auth_network_lost", context);
        }
    }

    public final boolean hasInternetCapability() {
        try {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = activeNetwork == null
                    ? null : connectivityManager.getNetworkCapabilities(activeNetwork);
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException e) {
            Log.w("CsnoNetworkGate", "Network state unavailable", e);
            // If the state cannot be read, the network is treated as available, so no loss is
            // reported.
            return true;
        }
    }
}
