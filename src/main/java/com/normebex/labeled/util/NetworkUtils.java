/*
 * Maps the device's active network, as ConnectivityManager reports it, to a small integer code
 * that callers compare against.
 */
package com.normebex.labeled.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * Kind of the active connection: 0 = offline, 1 = wifi, 2 = mobile or any other network.
     */
    public static int getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Both cases give 0: there is no active network, or there is one but it is not connected.
        if(info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
