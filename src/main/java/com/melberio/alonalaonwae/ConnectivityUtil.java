/*
 * Reports whether the device currently has a connected network, using the application context so
 * callers need pass no Context.
 */
package com.melberio.alonalaonwae;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtil {
    private ConnectivityUtil() {
    }

    /** Whether the phone has a connected network. */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AudioPlayerApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active.
        return network != null && network.isConnected();
    }
}
