/*
 * Tracks whether the device is online from connectivity broadcasts and notifies the single
 * registered INetworkStateChanged when that state flips; isOnline() falls back to a direct check
 * before any broadcast arrives.
 */
package br.com.obvitro.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import br.com.obvitro.android.data.AppData;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static INetworkStateChanged netCallbackFunction;
    /**
     * Null until the first broadcast or isOnline() call; afterwards holds Boolean.TRUE or
     * Boolean.FALSE, so the != test below compares values.
     */
    private static Boolean isOnline = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Boolean oldIsOnline = isOnline;
        int connType        = NetworkHandler.getActiveNetwork(context);

        // Wi-Fi and mobile types count as online; no active network (-1) or any other type, such
        // as Ethernet, counts as offline.
        if(connType == ConnectivityManager.TYPE_WIFI ||
                connType == ConnectivityManager.TYPE_MOBILE ||
                connType == ConnectivityManager.TYPE_MOBILE_DUN ||
                connType == ConnectivityManager.TYPE_MOBILE_HIPRI ||
                connType == ConnectivityManager.TYPE_MOBILE_SUPL ||
                connType == ConnectivityManager.TYPE_MOBILE_MMS) {

            isOnline = true;
        }
        else {
            isOnline = false;
        }

        // call the callback if there's a change in the network state
        if (((oldIsOnline == null && isOnline != null) || (oldIsOnline != isOnline)) && netCallbackFunction != null) {
            netCallbackFunction.onChange(isOnline);
        }
    }

    public static boolean isOnline() {
        if(isOnline == null) {
            isOnline = NetworkHandler.isNetworkReachable(AppData.getInstance().getAppContext());
        }
        return isOnline;
    }

    /**
     * Holds one callback; a new registration replaces the old one.
     */
    public static void registerNetworkStateCallback(INetworkStateChanged netCallback) {
        netCallbackFunction = netCallback;
    }

    public static void clearNetworkStateCallback() {
        netCallbackFunction = null;
    }
}
