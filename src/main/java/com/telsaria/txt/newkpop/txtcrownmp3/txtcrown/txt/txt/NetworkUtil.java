/*
 * Reports whether the device has a connected network, without needing a Context from the caller.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * Whether the device has a connected network. The callers pass no Context, so the process's
     * Application is taken from ActivityThread.currentApplication(), the framework's own no-argument
     * way to it (reached by reflection, as it is not in the SDK).
     */
    public static boolean isAvailable() {
        Context context = null;
        // Any failure of the reflective call leaves context null, so the method returns false
        // rather than throwing.
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
        }
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                // No active network gives null info and false, and a network that is still
                // connecting also reads as false.
                return info != null && info.isConnected();
            }
        }
        return false;
    }
}
