/*
 * Answers connectivity questions from Unity by reading the active network of the current Unity
 * activity on every call. Each public check first runs CommonInit, which refreshes the shared
 * static fields. It then sorts the active network by its type. The String argument is never read.
 */
package com.sytelix.calminternet;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

public class CalmInternetActivity extends Activity {
    static Context context;
    static ConnectivityManager manager;
    static NetworkInfo networkInfo;
    /**
     * Returns true for mobile, Wi-Fi or WiMAX. Any other type, such as Ethernet, gives false.
     */
    public static boolean IsNetwork(String args) {
        CommonInit();
        boolean isAvailable = false;
        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    isAvailable = true;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    isAvailable = true;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    isAvailable = true;
                    break;
            }
        }
        return isAvailable;
    }

    public static boolean IsCarrierNetwork(String args) {
        CommonInit();
        boolean isAvailable = false;
        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    isAvailable = true;
                    break;
            }
        }
        return isAvailable;
    }

    /**
     * WiMAX falls through into the Wi-Fi case and counts as Wi-Fi, while mobile breaks out and
     * stays false.
     */
    public static boolean IsWifiNetwork(String args) {
        CommonInit();
        boolean isAvailable = false;
        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    isAvailable = true;
                    break;
            }
        }
        return isAvailable;
    }

    /**
     * Overwrites all three static fields, so each check reflects the network state at its own call
     * and not an earlier one.
     */
    private static void CommonInit() {
        context = UnityPlayer.currentActivity;
        manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // This is null when no network is active or connected, which every check reports as false.
        networkInfo = manager.getActiveNetworkInfo();
        // A network that exists but is still connecting or has disconnected is cleared, so every
        // check treats it as offline.
        if (networkInfo != null && !networkInfo.isConnected()) {
            networkInfo = null;
        }
    }
}
